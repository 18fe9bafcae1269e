/*
 * Shows a scanned product's details, fetched from the backend by company name, once the device's
 * location passes the product's location rule. onCreate sets up the media player and progress
 * dialog, then requests details either at once, if LocationUtil is ready, or later from
 * onLocationUpdate. The POST response goes to setupDetails, which inflates the layout and applies
 * one of three rules: coordinates with radius, city, or country. It then either finishes or wires
 * the website button, the checkout countdown, looping background audio and the audio download.
 * Checkout passes the company and image link on to PhoneActivity; load or parse failures return to
 * MainActivity.
 */
package com.torvozo.slogantag_productscan;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Registers itself as the player's prepared and completion listener and as the location listener,
 * so playback and fetching are driven by those callbacks.
 */
public class ProductDetailActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, LocationUtil.MyLocationListener {
    //UI
    private ImageView image;
    /**
     * These views stay null until setupDetails inflates the layout, so nothing may touch them
     * before a response arrives.
     */
    private Button checkout, weblink;
    private FloatingActionButton audio_download;
    private TextView timestamp;

    //Data
    String audiolink = "";
    /**
     * Normalised in setupDetails before the website button hands it to WebView.
     */
    String weburl;
    private String companyName, image_link;
    /**
     * Captured once in onCreate, so the shown timestamp is the moment the activity opened, not
     * when the data arrived.
     */
    private Calendar c;
    private SimpleDateFormat df;
    /**
     * One player per activity, created in onCreate, fed the background audio in setupDetails and
     * released in onDestroy.
     */
    private MediaPlayer mp;
    private ProgressDialog progress;
    private ThinDownloadManager downloadManager;
    LocationUtil locationUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed as the location listener, so a later fix triggers getDetails
        // through onLocationUpdate.
        locationUtil = LocationUtil.Companion.with(this, this, this);
        mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        progress = MyProgressDialog.getPD(this, "Please wait", "Loading product details...");
        setTitle("Product Details");
        c = Calendar.getInstance();
        df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        companyName = getIntent().getStringExtra("company");
        // Without a company name there is nothing to request, so the activity closes before the
        // download manager or dialog are set up.
        if(companyName==null)
        {
            Toast.makeText(this,"Illegal call to activity, exiting",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        downloadManager = new ThinDownloadManager();
        showDialog("Loading,,,");
        // If location is not ready yet, the request waits for onLocationUpdate, because
        // setupDetails compares against the device's position and city.
        if (locationUtil.isReady()) {
            getDetails(companyName);
        }
    }

    /**
     * Only reachable after the countdown in startTimer finishes and attaches the click listener.
     */
    private void doCheckout() {

        openPhone(companyName);
    }


    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    /**
     * Going back always restarts MainActivity explicitly and closes this screen, rather than
     * relying on the back stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(ProductDetailActivity.this, MainActivity.class));
        finish();
    }

    private void getDetails(final String company) {
        showDialog("Loading...");
        // Success parses and lays out the page. Any network failure shows a toast and returns to
        // MainActivity.
        StringRequest detail = new StringRequest(Request.Method.POST, "https://backend.example/product/api/getdata.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setupDetails(response, company);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                hideDialog();
                Toast.makeText(ProductDetailActivity.this, "Unable to load data, internet connection error", Toast.LENGTH_LONG).show();
                startActivity(new Intent(ProductDetailActivity.this, MainActivity.class));
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The company name is sent trimmed as the cname form field.
                params.put("cname", company.trim());
                return params;
            }
        };
        // Each attempt times out after 2000 ms, with up to 5 retries. A backoff multiplier of 1
        // keeps every retry at 2000 ms.
        detail.setRetryPolicy(new DefaultRetryPolicy(2000, 5, 1f));
        VolleySingleton.getInstance(this).addToRequestQueue(detail, "detail");
    }

    private void openPhone(String company) {
        Intent i = new Intent(this, PhoneActivity.class);
        i.putExtra("company", company);
        i.putExtra("image", image_link);
        startActivity(i);
        // Finishing here means returning from PhoneActivity does not land back on this product.
        finish();
    }

    private void setupDetails(String response, String company) {
        Log.d("lat", String.valueOf(locationUtil.getLat()));
        Log.d("long", String.valueOf(locationUtil.getLon()));
        Logger.log("details resp", response);

        // Any missing JSON key, non-numeric radius or coordinate, or player setup error falls to
        // the catch, which sends the user back to MainActivity.
        try {
            JSONObject resp = new JSONObject(response);
            //Set up layout here
            setFrame(R.layout.activity_product_detail);
            image = findViewById(R.id.product_image);
            checkout = findViewById(R.id.product_checkout);
            weblink = findViewById(R.id.product_website);
            audio_download = findViewById(R.id.download_audio);
            weburl = resp.getString("weblink");

            //criteria here
            if(!resp.getString("lat").equalsIgnoreCase("no_data")) {
                //latlon
                Log.d("mode", "latlon");
                double product_lat, product_lon;
                // An empty coordinate counts as 0.0. A non-empty, non-numeric one throws and is
                // handled by the catch.
                product_lat = resp.getString("lat").equals("") ? 0.0 : Double.valueOf(resp.getString("lat"));
                product_lon = resp.getString("lon").equals("") ? 0.0 : Double.valueOf(resp.getString("lon"));
                int product_radius = Integer.valueOf(resp.getString("radius"));
                double distance = locationUtil.distance(product_lat, locationUtil.getLat(), product_lon, locationUtil.getLon(), 0.0, 0.0);
                Log.d("distance", String.valueOf(distance));
                // The scan is rejected when the device is farther from the product point than the
                // radius. For example, a distance of 120 against a radius of 100 closes the
                // screen.
                if (distance > product_radius) {
                    // qrNotAllowed hides the dialog itself, because the return skips the
                    // hideDialog after the try.
                    qrNotAllowed();
                    return;
                }
            } else if (!resp.getString("city").equalsIgnoreCase("no_data")) {
                //local area criteria
                Log.d("mode", "city");
                String product_city = resp.getString("city");
                // The city check is case-insensitive, so "london" and "London" both pass.
                if (!locationUtil.getCity().equalsIgnoreCase(product_city)) {
                    qrNotAllowed();
                    return;
                }

            } else if (!resp.getString("country").equalsIgnoreCase("no_data")) {

                //global area criteria
                Log.d("mode", "country");
                String product_country = resp.getString("country");
                Log.d("my country", locationUtil.getCountry());
                Log.d("their country", product_country);

                // An empty country string imposes no restriction, so every device passes.
                if (!product_country.equalsIgnoreCase("")) {
                    if (!product_country.equalsIgnoreCase(locationUtil.getCountry())) {
                        qrNotAllowed();
                        return;
                    }
                }
            }



            if (!weburl.contains("https") && !weburl.contains("http")) {

                if (weburl.contains("www")) {
                    weburl = "https://" + weburl;
                } else if (!weburl.contains("www")) {
                    weburl = "https://www." + weburl;
                }
            }
            weblink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getApplicationContext(), WebView.class);
                    i.putExtra("weblink", weburl);
                    startActivity(i);
                }
            });
            String button_text = resp.getString("actnbtn") + " - " + resp.getString("validity");
            // An otpstat of "1" makes the user wait 16 seconds before checkout. Any other value
            // starts a zero-length timer that enables checkout straight away.
            if (resp.getString("otpstat").equalsIgnoreCase("1")) {
                startTimer(16, button_text);
            } else {
                startTimer(0, button_text);
            }
            audiolink = resp.getString("bgaudio");
            Log.d("audio link", audiolink);
            mp.setDataSource(audiolink);
            // Preparation is asynchronous: playback begins in onPrepared, and onCompletion
            // restarts it.
            mp.prepareAsync();
            audio_download.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Toast.makeText(ProductDetailActivity.this, "Your download will start in a moment", Toast.LENGTH_LONG).show();
                    Uri download_uri = Uri.parse(audiolink);
                    // Files are saved as <company>.mp3 in a Facelink folder under external
                    // storage, created on first use.
                    String destinationDirectory = Environment.getExternalStorageDirectory().toString() + "/Facelink/";

                    File directory = new File(destinationDirectory);
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    String download_file = company + ".mp3";
                    // A company name containing path parts such as "../" would resolve outside the
                    // folder, so the download is refused.
                    if (!isInsideDirectory(directory, new File(directory, download_file))) {
                        Toast.makeText(ProductDetailActivity.this, "Audio Download Failed", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Uri destinationURI = Uri.parse(destinationDirectory + download_file);
                    DownloadRequest downloadRequest = new DownloadRequest(download_uri)
                            .setDestinationURI(destinationURI)
                            .setPriority(DownloadRequest.Priority.HIGH)
                            .setDownloadContext(ProductDetailActivity.this)
                            .setDownloadListener(new DownloadStatusListener() {
                                @Override
                                public void onDownloadComplete(int id) {
                                    Toast.makeText(ProductDetailActivity.this, "Audio Download Finished", Toast.LENGTH_LONG).show();
                                    NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(ProductDetailActivity.this)
                                                    .setSmallIcon(R.drawable.logocleardisplays)
                                                    .setContentTitle("Clear Virtual Store")
                                                    .setContentText("Audio Download Finished")
                                                    .setAutoCancel(true);
                                    NotificationManager mNotificationManager =
                                            (NotificationManager) ProductDetailActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // mId allows you to update the notification later on.
                                    int mNotificationId = 0;
                                    // Using a fixed id means each finished download replaces the
                                    // previous notification.
                                    mNotificationManager.notify(mNotificationId, mBuilder.build());
                                }

                                @Override
                                public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    Toast.makeText(ProductDetailActivity.this, "Audio Download Failed", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                                    Log.d("total bytes", String.valueOf(totalBytes));
                                }
                            });

                    downloadManager.add(downloadRequest);
                }
            });
            timestamp = findViewById(R.id.prod_time);
            timestamp.setText(df.format(c.getTime()));
            image_link = resp.getString("prodimg");
            // The image link is stored so that checkout can pass it on to PhoneActivity.
            Glide.with(this).load(image_link).into(image);

        } catch (Exception ex) {

            ex.printStackTrace();
            Toast.makeText(this, "No data found", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(ProductDetailActivity.this, MainActivity.class));
            finish();
        }

        hideDialog();


    }

    private void startTimer(int timeinsec, final String button_text) {
        // The timer ticks once per second, showing the remaining whole seconds. For 16 the label
        // counts down from "Wait for 15" or "Wait for 16", depending on tick timing.
        CountDownTimer countDownTimer = new CountDownTimer(timeinsec * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                checkout.setText("Wait for " + String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                checkout.setText(button_text);
                // The click handler is attached only here, so the button does nothing while the
                // countdown runs.
                checkout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doCheckout();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mp.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideDialog();
        // stop throws on an unprepared or failed player; that is swallowed, and the player is
        // still reset and released.
        try {
            mp.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mp.reset();
        mp.release();
    }

    /**
     * Restarting on completion makes the background audio loop for as long as the screen is open.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        try {
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return true;
    }

    private void showDialog(String title) {
        progress.show();
    }

    /**
     * Exceptions from dismiss are swallowed, so it can be called from both error paths and
     * onDestroy without crashing.
     */
    private void hideDialog() {
        try {
            progress.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The separator is appended so that a sibling folder sharing the prefix, such as
            // "FacelinkOld", does not count as inside. Canonical paths resolve any ".." segments
            // first.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside the folder.
            return false;
        }
    }

    /**
     * The activity finishes without opening MainActivity, unlike the other failure paths.
     */
    private void qrNotAllowed() {
        Toast.makeText(ProductDetailActivity.this, "Advertisement not supported on your location", Toast.LENGTH_SHORT).show();
        hideDialog();
        finish();
    }

    /**
     * Every location update triggers a fresh details request for the same company.
     */
    @Override
    public void onLocationUpdate(@NotNull Location location, boolean permissionGranted) {
        getDetails(companyName);
    }
}
