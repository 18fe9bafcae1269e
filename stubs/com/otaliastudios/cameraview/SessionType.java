/* Stand-in for CameraView 1.x's SessionType (that API is not served by any registry). */
package com.otaliastudios.cameraview;

public enum SessionType {
    /**
     * CameraView's also has VIDEO.
     */
    PICTURE
}
