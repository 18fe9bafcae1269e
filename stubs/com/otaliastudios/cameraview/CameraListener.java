/* Stand-in for CameraView 1.x's CameraListener (that API is not served by any registry). */
package com.otaliastudios.cameraview;

public abstract class CameraListener {

    /** A snapshot, as JPEG bytes. */
    public void onPictureTaken(byte[] jpeg) {
    }
}
