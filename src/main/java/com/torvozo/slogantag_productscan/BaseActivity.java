/*
 * Gives each screen built on it a shared shell. onCreate sets the base layout and finds the frame
 * and a back button that finishes the activity, and setFrame inflates the subclass's own layout
 * into that frame.
 */
package com.torvozo.slogantag_productscan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class BaseActivity extends AppCompatActivity {

    ImageView back_btn;
    private ConstraintLayout frame;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        frame = findViewById(R.id.base_frame);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Needs super.onCreate to have run first, since frame and back_btn are set there; only the
     * main layout hides the back button.
     */
    protected void setFrame(int layout){
        getLayoutInflater().inflate(layout,frame);
        if(layout == R.layout.activity_main){
            back_btn.setVisibility(View.GONE);
        }
    }
}
