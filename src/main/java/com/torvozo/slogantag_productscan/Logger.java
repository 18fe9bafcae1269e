/*
 * Writes debug logs only when BuildConfig.DEBUG is true, which it is not here.
 */
package com.torvozo.slogantag_productscan;

import android.util.Log;

public class Logger {

    public static void log(String tag,String msg){
        if(BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
