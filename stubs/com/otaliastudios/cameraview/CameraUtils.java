/* Stand-in for CameraView 1.x's CameraUtils (that API is not served by any registry). */
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CameraUtils {

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public static void decodeBitmap(byte[] source, BitmapCallback callback) {
        // Decodes at once on the calling thread and ignores EXIF orientation; CameraView's decodes
        // in the background and applies it.
        callback.onBitmapReady(BitmapFactory.decodeByteArray(source, 0, source.length));
    }
}
