/*
 * Stand-in for the image picker library's LifeCycleCallBackManager (not served by any registry):
 * the screen hands its activity callbacks on to the picker through it.
 */
package com.imagepicker;

import android.content.Intent;

public interface LifeCycleCallBackManager {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
