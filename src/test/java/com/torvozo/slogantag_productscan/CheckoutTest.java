/*
 * Robolectric tests for the checkout chain: PhoneActivity sends a code, OTPVerifyActivity checks
 * it, and OrderPlacedActivity confirms and returns to MainActivity. Each test starts from
 * Host.phone(). Screens are built with Robolectric, and the helpers fill in a field, press its
 * button, and wait for the next started intent. The code sent is read from what the app prints to
 * System.out. The tests also check that a screen destroyed while its waiting dialog shows closes
 * that dialog, that back leads to MainActivity, and that screens missing their extras close.
 */
package com.torvozo.slogantag_productscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Passed in as an extra and expected unchanged on the verify screen's intent.
     */
    private static final String IMAGE = "https://backend.example/product/files/product.png";

    @Before
    public void setUp() throws Exception {
        Host.phone();
    }

    private static PhoneActivity phone() {
        return Robolectric.buildActivity(PhoneActivity.class,
                new Intent().putExtra("company", "ACME").putExtra("image", IMAGE)).setup().get();
    }

    /** Types the text and submits it; the field's error, if the app refused it. */
    private static CharSequence submit(Activity screen, int field, int button, int layout, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
        // Null means the field accepted the text; otherwise this is the error shown under it.
        return ((TextInputLayout) screen.findViewById(layout)).getError();
    }

    private static Intent next(Activity from) throws Exception {
        // Waits, through Host.await's 30-second limit, because the next screen starts only after
        // asynchronous work. Peeking does not consume the intent, but the get below does, so a
        // later call sees the next start.
        Host.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void sendsTheCodeForATenDigitNumber() throws Exception {
        PhoneActivity phone = phone();
        assertEquals("Number should be of 10 digits", submit(phone, R.id.phone_field, R.id.phone_button, R.id.phone_layout, "98765"));
        // Ten characters pass the field's own check and show no error, yet the number is refused
        // by a toast, which is awaited because it appears only after the looper runs.
        assertNull(submit(phone, R.id.phone_field, R.id.phone_button, R.id.phone_layout, "98765-4321"));
        Host.await(() -> "Invalid phone number".equals(Host.toast()));

        submit(phone, R.id.phone_field, R.id.phone_button, R.id.phone_layout, "9876543210");
        Intent verify = next(phone);
        assertEquals(OTPVerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("ACME", verify.getStringExtra("company"));
        assertEquals(IMAGE, verify.getStringExtra("image"));
        assertEquals("9876543210", verify.getStringExtra("phone"));

        // A second screen built from the same intent. It is destroyed while its waiting dialog
        // shows, and the answer that arrives afterwards must still start the next screen.
        ActivityController<PhoneActivity> rotated = Robolectric.buildActivity(PhoneActivity.class, phone.getIntent()).setup();
        submit(rotated.get(), R.id.phone_field, R.id.phone_button, R.id.phone_layout, "9876543210");
        Host.destroyWhileWaiting(rotated);
        next(rotated.get());
    }

    @Test
    public void placesTheOrderForTheCodeThatWasSent() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        // Output is captured across the submit and the building of the verify screen, and restored
        // in finally so a failure does not leave it redirected.
        System.setOut(new PrintStream(sms, true));
        PhoneActivity phone = phone();
        submit(phone, R.id.phone_field, R.id.phone_button, R.id.phone_layout, "9876543210");
        OTPVerifyActivity verify;
        try {
            verify = Robolectric.buildActivity(OTPVerifyActivity.class, next(phone)).setup().get();
        } finally {
            System.setOut(out);
        }
        // Takes the four digits of the code from the printed message.
        Matcher sent = Pattern.compile("SMS to 9876543210: your OTP for ACME is (\\d{4})").matcher(sms.toString());
        assertTrue(sent.find());
        String code = sent.group(1);

        assertEquals("OTP should be of 4 digits", submit(verify, R.id.otp_field, R.id.otp_button, R.id.otp_layout, "123"));
        // Always a wrong code of four digits: 1234 becomes 1235, and 9999 becomes 10000 % 10000 =
        // 0, printed as 0000.
        submit(verify, R.id.otp_field, R.id.otp_button, R.id.otp_layout, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        Host.await(() -> "Invalid OTP".equals(Host.toast()));

        submit(verify, R.id.otp_field, R.id.otp_button, R.id.otp_layout, code);
        OrderPlacedActivity placed = (OrderPlacedActivity) Robolectric.buildActivity(OrderPlacedActivity.class, next(verify)).setup().get();
        // The latest dialog at this point is the one the order screen opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.screen(placed).contains("Order placed successfully"));
        // The product image loads asynchronously, so the test waits for it.
        Host.await(() -> ((ImageView) placed.findViewById(R.id.order_placed_image)).getDrawable() != null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(placed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(placed.isFinishing());

        ActivityController<OTPVerifyActivity> rotated = Robolectric.buildActivity(OTPVerifyActivity.class, verify.getIntent()).setup();
        submit(rotated.get(), R.id.otp_field, R.id.otp_button, R.id.otp_layout, code);
        // The count is taken after the destroy, so only a toast shown later satisfies the wait.
        Host.destroyWhileWaiting(rotated);
        int toasts = ShadowToast.shownToastCount();
        Host.await(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void backOpensAFreshScannerAndTheBackButtonCloses() throws Exception {
        // Each screen gets just the extras it needs to stay open: PhoneActivity needs company and
        // image, OTPVerifyActivity needs company and phone, ProductDetailActivity needs company.
        Activity[] screens = {phone(),
                Robolectric.buildActivity(OTPVerifyActivity.class, new Intent().putExtra("company", "ACME").putExtra("phone", "9876543210")).setup().get(),
                Robolectric.buildActivity(ProductDetailActivity.class, new Intent().putExtra("company", "ACME")).setup().get()};
        for (Activity screen : screens) {
            screen.onBackPressed();
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
        // WebView here is the app's activity of that name, opened with the weblink extra. Its back
        // button only has to finish it.
        WebView web = Robolectric.buildActivity(WebView.class, new Intent().putExtra("weblink", "https://www.acme.example")).setup().get();
        web.findViewById(R.id.back_btn).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void screensOpenedWithoutTheirExtrasClose() throws Exception {
        Class<?>[] screens = {ProductDetailActivity.class, PhoneActivity.class, OTPVerifyActivity.class, OrderPlacedActivity.class};
        for (Class<?> type : screens) {
            // Every screen gets a null company except OTPVerifyActivity, which gets a company but
            // no phone, so a missing phone alone must close it too.
            Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class), new Intent().putExtra("company", type == OTPVerifyActivity.class ? "ACME" : null)).setup().get();
            assertTrue(type.getSimpleName(), screen.isFinishing());
            assertEquals("Illegal call to activity, exiting", Host.toast());
        }
    }
}
