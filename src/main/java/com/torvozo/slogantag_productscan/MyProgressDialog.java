package com.torvozo.slogantag_productscan;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog {

    /**
     * Each call builds a new dialog and keeps no reference to it; the caller must show and
     * dismiss it. Neither touch nor back can cancel it.
     */
    public static ProgressDialog getPD(Context context,String title,String msg){
        ProgressDialog progress = new ProgressDialog(context);
        progress.setCanceledOnTouchOutside(false);
        progress.setTitle(title);
        progress.setMessage(msg);
        progress.setCancelable(false);
        return progress;
    }

}
