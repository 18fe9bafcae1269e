/*
 * Stand-in for CameraView 1.x's SizeSelectors (that API is not served by any registry): a selector
 * picks one of the camera's sizes.
 */
package com.otaliastudios.cameraview;

import android.hardware.Camera;

import java.util.List;

public class SizeSelectors {

    public interface SizeSelector {
        Camera.Size select(List<Camera.Size> sizes);
    }

    /** The size with the fewest pixels. */
    public static SizeSelector smallest() {
        return new SizeSelector() {
            @Override
            public Camera.Size select(List<Camera.Size> sizes) {
                Camera.Size smallest = null;
                for (Camera.Size size : sizes) {
                    if (smallest == null || size.width * size.height < smallest.width * smallest.height) {
                        smallest = size;
                    }
                }
                return smallest;
            }
        };
    }
}
