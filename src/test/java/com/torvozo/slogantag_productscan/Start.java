/*
 * Runs the app once under Robolectric and prints the screens it reaches. It sets up the device and
 * the location fix, builds the launch intent from system properties, and with -Dimage sets the QR
 * switch and feeds the picked file to MainActivity. The loop then follows the chain of started
 * activities. For each one it waits until the activity finishes, starts another or shows the
 * product checkout view, prints it and moves on. It prints at most five screens, stopping when
 * nothing was started or when a later screen is MainActivity again.
 */
package com.torvozo.slogantag_productscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The start (not a test: the test command leaves it out). Robolectric is the phone: it grants the
 * permissions, has a camera and a fix near the Eiffel Tower in Paris, France, launches MainActivity and each
 * activity the app starts, delivers one input and prints each screen the app shows.
 * -Dtag=TEXT: an NFC tag whose record holds TEXT. -Dimage=FILE [-Dswitch=on]: an image picked in the
 * gallery, with the QR switch off (Cloud Vision) or on (barcodes on the device).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.phone();
        Host.location(48.8580, 2.2950, "Paris", "France", true);
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("tag") != null) {
            // With -Dtag the app is launched as an NFC discovery carrying one NDEF message with a
            // single text/plain MIME record that holds the property's UTF-8 bytes.
            launch = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{
                    new NdefMessage(NdefRecord.createMime("text/plain", System.getProperty("tag").getBytes(StandardCharsets.UTF_8)))});
        }
        MainActivity main = Host.main(launch);
        Activity screen = main;
        if (System.getProperty("image") != null) {
            // MainActivity is printed here before the pick, and the first loop pass prints it
            // again once the pick's result has been handled.
            System.out.println(Host.screen(main));
            ((Switch) main.findViewById(R.id.switch1)).setChecked("on".equals(System.getProperty("switch")));
            Host.pick(main, new File(System.getProperty("image")));
        }
        for (int shown = 0; shown < 5; shown++) {
            final Activity current = screen;
            try {
                Host.await(() -> current.isFinishing() || shadowOf(current).peekNextStartedActivity() != null
                        || current.findViewById(R.id.product_checkout) != null);
            } catch (AssertionError stillWaiting) {
                // nothing more happens on this screen
            }
            System.out.println(Host.screen(current));
            if (shadowOf(current).peekNextStartedActivity() == null || (shown > 0 && current instanceof MainActivity)) {
                break;
            }
            screen = Host.next(current);
        }
    }
}
