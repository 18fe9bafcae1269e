/*
 * Second step of the phone check. It takes the company, image and phone extras passed in, lets the
 * user enter a code, and posts company, phone and code to a verify endpoint through
 * VolleySingleton. A success status opens OrderPlacedActivity with the image extra and closes this
 * screen. Any other status shows the server's message and keeps the screen open, and a network
 * error returns to MainActivity. The progress dialog is shown before each request and dismissed on
 * every outcome, and again in onDestroy.
 */
package com.torvozo.slogantag_productscan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OTPVerifyActivity extends BaseActivity {

    private ProgressDialog progress;
    private String companyName, image_link, phone;
    private Intent open_order_placed;
    private TextInputLayout otp_layout;

    private TextInputEditText otp;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFrame(R.layout.activity_otpverify);
        setTitle("Verify OTP");

        // Extras come from the launching intent; image may be null here without tripping the check
        // below.
        companyName = getIntent().getStringExtra("company");
        image_link = getIntent().getStringExtra("image");
        phone = getIntent().getStringExtra("phone");
        progress = MyProgressDialog.getPD(this, "Please wait", "Verifying OTP...");
        if (companyName == null || phone == null) {
            Toast.makeText(this, "Illegal call to activity, exiting", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Built once, so every success reuses the same intent carrying the image link.
        open_order_placed = new Intent(this, OrderPlacedActivity.class);
        open_order_placed.putExtra("image", image_link);

        otp_layout = findViewById(R.id.otp_layout);

        otp = findViewById(R.id.otp_field);
        submit = findViewById(R.id.otp_button);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier error before checking again.
                otp_layout.setErrorEnabled(false);
                // Only a minimum length is checked: '123' shows the error, while '1234' or '12345'
                // go on to verifyOTP.
                if (otp.getText().toString().length() < 4) {
                    otp_layout.setErrorEnabled(true);
                    otp_layout.setError("OTP should be of 4 digits");
                } else {
                    verifyOTP();
                }


            }
        });
    }


    private void verifyOTP() {
        progress.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://shop.example/store/api/verifyotp.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log("ver otp resp",response);
                try{
                    JSONObject json = new JSONObject(response);
                    if(json.getString("status").equalsIgnoreCase("success")){
                        // Input type 0 (TYPE_NULL) stops keyboard input to the field before this
                        // screen moves on.
                        otp.setInputType(0);
                        startActivity(open_order_placed);
                        finish();
                    }else{
                        Toast.makeText(OTPVerifyActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(OTPVerifyActivity.this, "Unkown error, please try again",
                            Toast.LENGTH_SHORT).show();
                }
                // Runs after the success, failure and parse-error branches alike, so the dialog is
                // closed after any reply.
                progress.dismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progress.dismiss();
                Toast.makeText(OTPVerifyActivity.this, "Unable to verify otp, internet connection error", Toast.LENGTH_LONG).show();
                startActivity(new Intent(OTPVerifyActivity.this, MainActivity.class));
                finish();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("cname",companyName);
                params.put("phone",phone);
                params.put("otp",otp.getText().toString());
                return params;
            }
        };

        //retry 5 times before failing
        int socketTimeout = 2000;
        // With multiplier 1, Volley doubles the timeout on each retry: 2000, 4000, 8000, 16000,
        // 32000 and 64000 ms over six attempts before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 5, 1f));
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest, "ver otp");



    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Back and the Up arrow both open MainActivity and close this screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this,MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // A request still pending would leave its dialog showing on a window that is gone.
        progress.dismiss();
        super.onDestroy();
    }
}
