package com.torvozo.slogantag_productscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheScannerWhenAllPermissionsAreGranted() throws Exception {
        Host.phone();
        MainActivity main = Host.main(new Intent());
        System.out.println(Host.screen(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.switch1).getVisibility());
    }
}
