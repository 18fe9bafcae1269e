/*
 * Robolectric tests for ProductDetailActivity, which loads the product for its company extra from
 * StandInServer once a location is known. The open helper builds the screen and waits until it
 * either shows its checkout button or closes. Host.location sets the fix first, except in the test
 * of a fix that arrives later. The tests cover the image and audio, the area rules each product
 * names, the countdown before checkout, missing data and a stopped server, the audio download and
 * its folder, and the website button.
 */
package com.torvozo.slogantag_productscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
    }

    /** The product screen for the company, once the server answered it. */
    static ProductDetailActivity open(String company) throws Exception {
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("company", company)).setup().get();
        // The checkout button exists only once the product is shown; otherwise the screen has
        // closed.
        Host.await(() -> detail.findViewById(R.id.product_checkout) != null || detail.isFinishing());
        return detail;
    }

    private static String checkout(ProductDetailActivity detail) {
        return ((Button) detail.findViewById(R.id.product_checkout)).getText().toString();
    }

    @Test
    public void showsTheProductWithItsImageAndLoopingAudio() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the first one can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Host.location(48.8580, 2.2950, "Paris", "France", true);
        ProductDetailActivity detail = open("ACME");
        assertEquals("Buy now - 31-12-2027", checkout(detail));
        assertFalse(((TextView) detail.findViewById(R.id.prod_time)).getText().toString().isEmpty());
        Host.await(() -> ((ImageView) detail.findViewById(R.id.product_image)).getDrawable() != null);
        // Host.phone gives every clip a 1000 ms duration, so a player still playing after 3
        // seconds has looped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void loadsOnAFixThatArrivesLater() throws Exception {
        // No fix has been given yet, so this screen is still waiting when it is destroyed.
        Host.destroyWhileWaiting(Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("company", "ACME")).setup());

        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("company", "ACME")).setup().get();
        // Delivered after the screen registered, as a live update.
        Host.location(48.8580, 2.2950, "Paris", "France", false);
        Host.await(() -> detail.findViewById(R.id.product_checkout) != null);
        assertEquals("Buy now - 31-12-2027", checkout(detail));
    }

    @Test
    public void appliesTheAreaRuleThatTheProductNames() throws Exception {
        // ACME: within 1000 m of 48.8584, 2.2945; 0.0081 degrees of latitude are 900 m, 0.0099 are 1100 m
        Host.location(48.8665, 2.2945, "Nowhere", "Nowhere", true);
        // The named city matches nothing, yet the product opens, because the first rule depends on
        // distance.
        assertEquals("https://www.acme.example", open("ACME").weburl);
        Host.location(48.8683, 2.2945, "Paris", "France", true);
        // At about 1100 m the screen closes, even though the city and country are named.
        assertTrue(open("ACME").isFinishing());
        assertEquals("Advertisement not supported on your location", Host.toast());

        // The other products decide by the city and country given. A lowercase city paired with
        // another country turns the results around.
        Host.location(45.76, 4.83, "Lyon", "France", true);
        assertTrue(open("Globex").isFinishing());
        assertEquals("https://initech.example", open("Initech").weburl);
        assertEquals("http://umbrella.example", open("Umbrella").weburl);
        Host.location(52.52, 13.40, "paris", "Germany", true);
        assertEquals("https://www.globex.example", open("Globex").weburl);
        assertTrue(open("Initech").isFinishing());
    }

    @Test
    public void holdsTheCheckoutWhileOtpstatIsOne() throws Exception {
        Host.location(48.85, 2.35, "Paris", "France", true);
        ProductDetailActivity detail = open("Globex");
        // The button counts down and clicking it starts nothing.
        assertEquals("Wait for 15", checkout(detail));
        detail.findViewById(R.id.product_checkout).performClick();
        assertEquals(null, shadowOf(detail).getNextStartedActivity());

        // 16 seconds is one more than the count shown, so the countdown has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("Order - 30-06-2027", checkout(detail));
        detail.findViewById(R.id.product_checkout).performClick();
        Intent phone = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), phone.getComponent().getClassName());
        assertEquals("Globex", phone.getStringExtra("company"));
        assertEquals("https://backend.example/product/files/product.png", phone.getStringExtra("image"));
    }

    @Test
    public void returnsToTheScannerWithoutData() throws Exception {
        Host.location(48.85, 2.35, "Paris", "France", true);
        ProductDetailActivity unknown = open("Nobody");
        // An unknown company gives this toast and a return to the scanner.
        assertEquals("No data found", Host.toast());
        assertEquals(MainActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());

        StandInServer.stop();
        try {
            ProductDetailActivity offline = open("ACME");
            assertEquals("Unable to load data, internet connection error", Host.toast());
            assertEquals(MainActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restarted in finally, so the server is up again even if an assertion failed.
            StandInServer.start();
        }
    }

    @Test
    public void downloadsTheAudioIntoTheFolderOnly() throws Exception {
        Host.location(48.8580, 2.2950, "Paris", "France", true);
        open("ACME").findViewById(R.id.download_audio).performClick();
        Host.await(() -> "Audio Download Finished".equals(Host.toast()));
        File saved = new File(Environment.getExternalStorageDirectory(), "Facelink/ACME.mp3");
        // Compared byte for byte with the jingle file kept under stubs.
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin/jingle.mp3").toPath()), Files.readAllBytes(saved.toPath()));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the finished download.
        assertEquals(1, shadowOf(notifications).size());

        // With "../" in the company, the folder plus the name would resolve to a file at the
        // storage root. That is the path checked below, and it must not exist.
        open("../Hooli").findViewById(R.id.download_audio).performClick();
        assertEquals("Audio Download Failed", Host.toast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Hooli.mp3").exists());
    }

    @Test
    public void websiteButtonOpensTheLinkInTheWebView() throws Exception {
        Host.location(48.8580, 2.2950, "Paris", "France", true);
        ProductDetailActivity detail = open("ACME");
        detail.findViewById(R.id.product_website).performClick();
        WebView web = (WebView) Host.next(detail);
        // mWebView is the view inside the app's WebView activity; it must have loaded the
        // product's web link.
        assertEquals("https://www.acme.example", shadowOf(web.mWebView).getLastLoadedUrl());
    }
}
