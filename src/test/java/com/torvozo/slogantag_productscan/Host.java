/*
 * Test fixture that plays the device for the Robolectric tests. phone() is called in each @Before:
 * it starts StandInServer, grants permissions, and sets up a back camera with flash and media
 * info. location() injects a fix and the address HostGeocoder returns, either before a screen asks
 * (known) or as a live update to screens already listening. The other helpers build pictures as
 * bitmaps, PNG files or NV21 preview frames, deliver gallery picks, build the activities the app
 * started, and run the main looper, polling until asynchronous answers arrive. screen() keeps a
 * static toast count between calls.
 */
package com.torvozo.slogantag_productscan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The phone's part, done through Robolectric: permissions, a camera, a location and its address,
 * media info, and launching each activity the app starts. The stand-in server answers the app.
 */
public class Host {

    /**
     * These four are granted together here and denied together in the permission test.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** A phone with a camera and flash, the server up, every permission granted. */
    static void phone() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Flash is on by default; the flash test turns it off to check that the button hides.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 faces back.
        ShadowCamera.addCameraInfo(0, info);
        // Every media source reports a 1000 ms duration and no preparation delay, so players can
        // prepare without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The device's fix and its address; known before the app asks, or delivered to its listeners. */
    static void location(double lat, double lon, String city, String country, boolean known) {
        Address address = new Address(Locale.getDefault());
        address.setLocality(city);
        address.setCountryName(country);
        // Static, so every Geocoder the app creates from now on answers with this address, until
        // the next call replaces it.
        HostGeocoder.address = address;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A known fix is stored as GPS's last location and read when LocationUtil is constructed.
        // Otherwise it is delivered only to listeners already registered, so that call must come
        // after the screen is open.
        if (known) {
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        } else {
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Launches MainActivity as the launcher would; Dexter asks through its own screen only when a permission is missing. */
    static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work posted during setup, such as Dexter's permission check, before the test looks
        // at the screen.
        idle();
        return main;
    }

    /** Builds the activity that the app asked to start last, or null when it asked for none. */
    static Activity next(Activity from) throws Exception {
        // Read from the application's shadow, so it picks up a start from any screen, and reading
        // it consumes the intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // Throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } finally {
            // Runs posted work even if building the screen threw.
            idle();
        }
    }

    /** What the camera or a picked file shows: the text drawn black on white, or its QR code. */
    static Bitmap picture(String text, boolean qr, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (qr) {
            // The code is a square of four fifths of the shorter edge, centred on white. For
            // 640×480: side = 384, x offset (640−384)/2 = 128, y offset (480−384)/2 = 48.
            int side = Math.min(width, height) * 4 / 5;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    bitmap.setPixel((width - side) / 2 + x, (height - side) / 2 + y, code.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Sizes follow the width. For 640×480 the text is 64 px high, starts at x = 32, and
            // line i sits at y = 240 + 80·i. An empty string gives one empty line, which is a
            // blank picture.
            paint.setTextSize(width / 10f);
            String[] lines = text.split("\n");
            for (int i = 0; i < lines.length; i++) {
                new Canvas(bitmap).drawText(lines[i], width / 20f, height / 2f + i * width / 8f, paint);
            }
        }
        return bitmap;
    }

    /** The picture as an image file. */
    static File png(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The picture as a camera preview frame (NV21): its grey levels, no colour. */
    static byte[] frame(Bitmap bitmap) {
        int size = bitmap.getWidth() * bitmap.getHeight();
        // NV21 has a luma plane of width×height bytes followed by interleaved chroma of half that
        // size. Filling the chroma with 128 means no colour. For 640×480: 307200 + 153600 = 460800
        // bytes.
        byte[] frame = new byte[size * 3 / 2];
        java.util.Arrays.fill(frame, size, frame.length, (byte) 128);
        for (int i = 0; i < size; i++) {
            int pixel = bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth());
            // Luma from weights 0.299, 0.587 and 0.114 in thousandths, with pixels taken row by
            // row: white gives 255 and black gives 0.
            frame[i] = (byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
        }
        return frame;
    }

    /** Picks the image file in the gallery that the app opened. */
    static void pick(MainActivity main, File image) throws Exception {
        main.findViewById(R.id.open_gallery).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        // The URI ends with the file's name, so each picked file gets its own stream.
        Uri uri = Uri.parse("content://media/picked/" + image.getName());
        shadowOf(main.getContentResolver()).registerInputStream(uri, new FileInputStream(image));
        // The picker intent the app started is answered with RESULT_OK and the URI, as if the user
        // had chosen the file.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Destroys the screen, as a rotation does, while its dialog shows; the dialog must close with it. */
    static void destroyWhileWaiting(ActivityController<?> screen) {
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Requiring a showing dialog first keeps the check after the destroy from passing without
        // any dialog.
        if (!waiting.isShowing()) {
            throw new AssertionError("no dialog is showing");
        }
        // Goes through pause, stop and destroy in lifecycle order.
        screen.pause().stop().destroy();
        if (waiting.isShowing()) {
            throw new AssertionError("the dialog outlived its screen");
        }
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the server and workers answer. */
    static void await(Callable<Boolean> condition) throws Exception {
        // A 30-second wall-clock limit. Each round runs the looper and then sleeps 20 ms so work
        // on other threads can proceed.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown.
        return toast == null ? null : ShadowToast.getTextOfLatestToast();
    }

    /**
     * The toast count at the last screen() call, so a toast is only printed when it is new.
     */
    private static int toasts;

    /** The activity, its title, its visible texts and the latest dialog and any new toast, as a person sees them. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an AlertDialog that is still showing is printed.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), out.append("\n  dialog:"));
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("\n  toast: ").append(toast());
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is hidden, so hidden subtrees are
        // skipped entirely.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first, in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
