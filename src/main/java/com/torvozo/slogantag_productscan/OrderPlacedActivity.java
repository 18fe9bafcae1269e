/*
 * Confirms an order. It requires an image link extra, loads that image with Glide, and shows a
 * one-button dialog whose button opens MainActivity and closes this screen.
 */
package com.torvozo.slogantag_productscan;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

public class OrderPlacedActivity extends BaseActivity {

    private ImageView image;

    private Intent recvd;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recvd = getIntent();
        String image_link = recvd.getStringExtra("image");
        // Returning before setFrame leaves only the base shell inflated while the activity
        // finishes.
        if (image_link == null) {
            Toast.makeText(this, "Illegal call to activity, exiting", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setFrame(R.layout.activity_order_placed);

        image = findViewById(R.id.order_placed_image);
        image.requestFocusFromTouch();
        image.requestFocus();
        image.performClick();
        // Glide loads the link asynchronously, so the dialog below appears without waiting for the
        // image.
        Glide.with(this).load(image_link).into(image);



        // The builder leaves the dialog cancelable by default, so back dismisses it without
        // running this listener and the activity stays open.
        new AlertDialog.Builder(this)
                .setMessage("Order placed successfully")
                .setPositiveButton("OK, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        startActivity(new Intent(OrderPlacedActivity.this,MainActivity.class));
                        finish();

                    }
                })
                .create()
                .show();

    }

}
