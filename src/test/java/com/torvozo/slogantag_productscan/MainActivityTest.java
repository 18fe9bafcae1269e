/*
 * Robolectric tests for MainActivity's ways into a product. These cover permissions through
 * Dexter, live QR scanning, a camera snapshot read as text, gallery pictures, and NFC tags at
 * launch and while in front, plus the flash button. Each path is checked through opened(), which
 * waits for the ProductDetailActivity intent and reads its company extra. The camera objects
 * inside CameraView and ZXingScannerView are reached through ReflectionHelpers by their field
 * names, and pictures come from Host's bitmap, PNG and NV21 helpers.
 */
package com.torvozo.slogantag_productscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.Switch;

import com.karumi.dexter.DexterActivity;
import com.otaliastudios.cameraview.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
    }

    /** The company that the app opened the product screen with, once it did. */
    private static String opened(MainActivity main) throws Exception {
        // Waits because the product screen starts after asynchronous recognition. The get then
        // consumes the intent, so the next call sees the next start.
        Host.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("company");
    }

    private static Camera camera(CameraView view) {
        // Reads the view's field named camera by reflection.
        return ReflectionHelpers.getField(view, "camera");
    }

    @Test
    public void startsTheScannerWhenAllPermissionsAreGranted() throws Exception {
        MainActivity main = Host.main(new Intent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.switch1).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flash).getVisibility());
        assertTrue(main.getCameraView().isStarted());
        // The started camera view must be the first child of content_frame.
        assertEquals(main.getCameraView(), ((android.view.ViewGroup) main.findViewById(R.id.content_frame)).getChildAt(0));
    }

    @Test
    public void closesWhenAPermissionIsDenied() throws Exception {
        // Everything is denied before the screen is built, so Dexter opens its own activity to
        // ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Host.PERMISSIONS);
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        DexterActivity dexter = (DexterActivity) Host.next(main);
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        // Results follow the requested order; -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
        // Refusing only the first request is enough to close the app.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, 0, 0, 0});
        Host.idle();
        assertEquals("Please grant all permissions", Host.toast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void liveScanOfAQrCodeOpensItsProduct() throws Exception {
        MainActivity main = Host.main(new Intent());
        ((Switch) main.findViewById(R.id.switch1)).setChecked(true);
        ZXingScannerView scanner = main.getMScannerView();
        // The scanner opens its camera asynchronously, so the test waits for the wrapper before
        // reaching into it.
        Host.await(() -> ReflectionHelpers.getField(scanner, "mCameraWrapper") != null);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "mCameraWrapper"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is drawn at the camera's preview size, so the byte buffer matches the
        // dimensions the scanner decodes.
        scanner.onPreviewFrame(Host.frame(Host.picture("ACME", true, size.width, size.height)), camera);
        assertEquals("ACME", opened(main));
    }

    @Test
    public void snapshotOfTheCameraGoesThroughVision() throws Exception {
        MainActivity main = Host.main(new Intent());
        Camera camera = camera(main.getCameraView());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The last preview frame is what the snapshot button reads. The code is the word after
        // '#', so "Buy #AB12 now" gives AB12.
        shadowOf(camera).invokePreviewCallback(Host.frame(Host.picture("Buy #AB12 now", false, size.width, size.height)));
        main.findViewById(R.id.click_image).performClick();
        assertEquals("AB12", opened(main));
    }

    @Test
    public void qrCodeInAGalleryImageOpensItsProduct() throws Exception {
        MainActivity main = Host.main(new Intent());
        ((Switch) main.findViewById(R.id.switch1)).setChecked(true);
        Host.pick(main, Host.png(Host.picture("Globex", true, 640, 480)));
        assertEquals("Globex", opened(main));

        // A text file cannot be decoded as an image, so the app shows the picker toast instead.
        Host.pick(main, File.createTempFile("not-an-image", ".txt"));
        assertEquals("Unable to fetch image, please use some other image picker", Host.toast());
    }

    @Test
    public void productCodeIsTakenFromTheDetectedText() throws Exception {
        MainActivity main = Host.main(new Intent());
        // Three text forms: the words between "-(" and ")-" without their spaces, a single word as
        // it stands, and the word after '#' on the first of two lines.
        Host.pick(main, Host.png(Host.picture("Sale -( Initech )- today", false, 640, 480)));
        assertEquals("Initech", opened(main));
        Host.pick(main, Host.png(Host.picture("Umbrella", false, 640, 480)));
        assertEquals("Umbrella", opened(main));
        Host.pick(main, Host.png(Host.picture("Sale #Initech\ntoday", false, 640, 480)));
        assertEquals("Initech", opened(main));

        // An empty string draws a blank picture: the result is a toast and no product screen.
        Host.pick(main, Host.png(Host.picture("", false, 640, 480)));
        Host.await(() -> "No logo detected".equals(Host.toast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void nfcTagOpensItsProductAtLaunchAndInFront() throws Exception {
        // A MIME record whose payload is the bare text.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createMime("text/plain", "ACME".getBytes(StandardCharsets.UTF_8)))});
        MainActivity main = Host.main(tag);
        assertEquals("ACME", opened(main));

        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{
                new NdefMessage(NdefRecord.createMime("text/plain", "Globex".getBytes(StandardCharsets.UTF_8)))});
        // The same intent with its message replaced is delivered to the running screen.
        main.onNewIntent(tag);
        assertEquals("Globex", opened(main));

        // A well-known text record stores a status byte and the language code before the text, so
        // only the word itself must come out.
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", "Initech"))});
        main.onNewIntent(tag);
        assertEquals("Initech", opened(main));
    }

    @Test
    public void flashButtonSwitchesTheTorch() throws Exception {
        MainActivity main = Host.main(new Intent());
        View flash = main.findViewById(R.id.flash);
        flash.performClick();
        // While the torch is on, the button shows the off icon, and the other way round.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(main.getCameraView()).getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_off, shadowOf(((android.widget.ImageView) flash).getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(main.getCameraView()).getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, shadowOf(((android.widget.ImageView) flash).getDrawable()).getCreatedFromResId());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        // A fresh screen reads the feature again and hides the button.
        assertEquals(View.GONE, Host.main(new Intent()).findViewById(R.id.flash).getVisibility());
    }
}
