/*
 * Adds one ImageView to galleryList for each path from CaptureStore, in the order paths() returns
 * them, and lets Glide load each file into its view.
 */
package com.zenbelor.digitalmicroscopezoomcamera.all;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import e5.CaptureStore;

/**
 * The gallery: the captures in CaptureStore, newest first.
 */
public class g_Act extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zenbelor.digitalmicroscopezoomcamera.R.layout.activity_gallery);
        LinearLayout galleryList = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.galleryList);
        // Each row is three quarters of the screen width tall, a 4:3 frame: 1080 px wide gives 810
        // px rows, and CENTER_CROP fills that box.
        int height = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        for (String path : CaptureStore.getInstance().paths()) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            galleryList.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            Glide.with(this).load(path).into(image);
        }
    }
}
