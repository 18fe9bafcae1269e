package com.torvozo.slogantag_productscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.otaliastudios.cameraview.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
    }

    @Test
    public void startsTheScannerWhenAllPermissionsAreGranted() throws Exception {
        MainActivity main = Host.main(new Intent());
        System.out.println(Host.screen(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.switch1).getVisibility());
    }

    @Test
    public void snapshotOfTheCameraGoesThroughVision() throws Exception {
        MainActivity main = Host.main(new Intent());
        Camera camera = ReflectionHelpers.getField(main.getCameraView(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        System.out.println(size.width + "x" + size.height);
        shadowOf(camera).invokePreviewCallback(Host.frame(Host.picture("Buy #AB12 now", false, size.width, size.height)));
        main.findViewById(R.id.click_image).performClick();
        Host.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("AB12", shadowOf(main).getNextStartedActivity().getStringExtra("company"));
    }
}
