/*
 * Stand-in for CameraView 1.x's CameraView (that API is not served by any registry): a view over
 * the device camera (android.hardware.Camera) that keeps the last preview frame and turns it into
 * a JPEG snapshot.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    private final List<CameraListener> listeners = new ArrayList<>();
    private Camera camera;
    private byte[] lastFrame;
    private Flash flash = Flash.OFF;
    private SessionType sessionType = SessionType.PICTURE;
    private int jpegQuality = 100;
    private SizeSelectors.SizeSelector pictureSize;

    public CameraView(Context context) {
        super(context);
    }

    /**
     * Opens the camera synchronously, with no permission check; CameraView checks the camera
     * permission and opens the camera on its own worker thread.
     */
    public void start() {
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The selector sets the preview size and is read only when the camera opens; CameraView
        // applies it to the size of taken pictures.
        if (pictureSize != null && parameters.getSupportedPreviewSizes() != null) {
            Camera.Size size = pictureSize.select(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(size.width, size.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        applyFlash();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera source) {
                lastFrame = data;
            }
        });
        camera.startPreview();
    }

    public boolean isStarted() {
        return camera != null;
    }

    public void stop() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        lastFrame = null;
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /** Hands the last preview frame, as a JPEG, to every listener; nothing before the first frame. */
    public void captureSnapshot() {
        // Listeners run synchronously on the calling thread here; CameraView takes the snapshot on
        // its worker thread and delivers it to listeners on the UI thread.
        if (camera == null || lastFrame == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] pixels = new int[size.width * size.height];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // NV21: a full-size Y plane, then V and U interleaved at half resolution
                int luma = lastFrame[y * size.width + x] & 0xff;
                int chroma = size.width * size.height + (y / 2) * size.width + (x & ~1);
                int v = (lastFrame[chroma] & 0xff) - 128;
                int u = (lastFrame[chroma + 1] & 0xff) - 128;
                pixels[y * size.width + x] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpeg);
        byte[] picture = jpeg.toByteArray();
        for (CameraListener listener : new ArrayList<>(listeners)) {
            listener.onPictureTaken(picture);
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
        applyFlash();
    }

    private void applyFlash() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flash == Flash.TORCH ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    /**
     * Only stored here; CameraView sets the camera up for pictures or video by this value.
     */
    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public SizeSelectors.SizeSelector getPictureSize() {
        return pictureSize;
    }

    public void setPictureSize(SizeSelectors.SizeSelector pictureSize) {
        this.pictureSize = pictureSize;
    }
}
