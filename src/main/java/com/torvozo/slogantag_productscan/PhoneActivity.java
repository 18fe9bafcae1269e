/*
 * First step of the phone check. It reads the company and image extras, asks for a phone number,
 * and posts the number and company to a send endpoint through VolleySingleton. A success status
 * adds the typed number to the prepared OTPVerifyActivity intent, starts it and closes this
 * screen. Any other status shows the server's message, and a network error returns to
 * MainActivity. The progress dialog is shown per request and dismissed on every reply, on error
 * and in onDestroy.
 */
package com.torvozo.slogantag_productscan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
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

public class PhoneActivity extends BaseActivity {
    private ProgressDialog progress;

    private String companyName,image_link;
    private Intent open_otp;

    private TextInputLayout phone_layout;
    private TextInputEditText phone;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFrame(R.layout.activity_phone);

        companyName = getIntent().getStringExtra("company");
        // Written with Log.d directly, so it appears whatever BuildConfig.DEBUG is; String.valueOf
        // prints null as the text 'null'.
        Log.d("company name",String.valueOf(companyName));
        image_link = getIntent().getStringExtra("image");
        progress = MyProgressDialog.getPD(this, "Please wait", "Sending OTP...");
        if (companyName == null) {
            Toast.makeText(this, "Illegal call to activity, exiting", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Carries company and image forward; the phone extra is added only after the server
        // reports success.
        open_otp = new Intent(this, OTPVerifyActivity.class);
        open_otp.putExtra("company", companyName);
        open_otp.putExtra("image",image_link);
        phone_layout = findViewById(R.id.phone_layout);
        phone = findViewById(R.id.phone_field);
        submit = findViewById(R.id.phone_button);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous error so that a valid retry hides it.
                phone_layout.setErrorEnabled(false);
                // Only a minimum of 10 characters is checked: nine digits show the error, while
                // ten or more go on to sendOTP.
                if(phone.getText().toString().length() < 10){
                    phone_layout.setErrorEnabled(true);
                    phone_layout.setError("Number should be of 10 digits");
                }else{
                    sendOTP();
                }
            }
        });

    }


    private void sendOTP(){
        progress.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://shop.example/store/api/sendotp.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log("send otp resp",response);
                try{
                    JSONObject json = new JSONObject(response);
                    if(json.getString("status").equalsIgnoreCase("success")){
                        // The intent built in onCreate gains the phone extra only here, so
                        // OTPVerifyActivity's null check on phone passes only along this path.
                        open_otp.putExtra("phone",phone.getText().toString());
                        startActivity(open_otp);
                        finish();
                    }else{
                        Toast.makeText(PhoneActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(PhoneActivity.this, "Unkown error, please try again",
                            Toast.LENGTH_SHORT).show();
                }
                // Sits after the try/catch so every reply, whether it parses or not, closes the
                // dialog.
                progress.dismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progress.dismiss();
                Toast.makeText(PhoneActivity.this, "Unable to send otp, internet connection error", Toast.LENGTH_LONG).show();
                startActivity(new Intent(PhoneActivity.this, MainActivity.class));
                finish();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("phone",phone.getText().toString());
                params.put("cname",companyName);
                return params;
            }
        };

        //retry 5 times before failing
        int socketTimeout = 2000;
        // Multiplier 1 doubles each timeout: 2000, 4000, 8000, 16000, 32000 and 64000 ms, six
        // attempts in all.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 5, 1f));
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest, "send otp");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Back and Up both open MainActivity and close this screen.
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
