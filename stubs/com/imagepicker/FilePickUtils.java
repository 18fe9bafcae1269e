/*
 * Stand-in for the image picker library's FilePickUtils (not served by any registry): opens the
 * system's image picker for a result and hands the picked image, copied to a cache file, to
 * OnFileChoose.
 */
package com.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePickUtils implements LifeCycleCallBackManager {

    public interface OnFileChoose {
        void onFileChoose(String path, int requestCode);
    }

    private final Activity activity;
    private final OnFileChoose onFileChoose;

    public FilePickUtils(Activity activity, OnFileChoose onFileChoose) {
        this.activity = activity;
        this.onFileChoose = onFileChoose;
    }

    public LifeCycleCallBackManager getCallBackManager() {
        return this;
    }

    /** Cropping is not offered here, so both crop flags are ignored. */
    public void requestImageGallery(int requestCode, boolean allowCrop, boolean fixedCropRatio) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        File file = new File(activity.getCacheDir(), "picked_" + requestCode);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            Log.e("FilePickUtils", "cannot read " + uri, e);
            return;
        }
        onFileChoose.onFileChoose(file.getAbsolutePath(), requestCode);
    }

    /** The picker asks for no permission of its own. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
