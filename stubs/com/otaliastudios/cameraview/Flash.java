/* Stand-in for CameraView 1.x's Flash (that API is not served by any registry). */
package com.otaliastudios.cameraview;

public enum Flash {
    /**
     * CameraView's Flash also has ON and AUTO.
     */
    OFF, TORCH
}
