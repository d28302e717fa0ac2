/*
 * Requests the camera permission when the screen is created, and again from btnAllow. A granted
 * result opens M_Ac and finishes this screen, so back does not return to it. A refused result does
 * nothing, and the user can ask again.
 */
package com.zenbelor.digitalmicroscopezoomcamera.all;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Asks for the camera permission; once it is granted, M_Ac starts again. Refused, this screen
 * stays and says why, with a button that asks again.
 */
public class Per extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zenbelor.digitalmicroscopezoomcamera.R.layout.activity_per);
        findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.btnAllow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Per.this.askForCamera();
            }
        });
        askForCamera();
    }

    private void askForCamera() {
        // Only one permission is requested, so the result handler reads just grantResults[0].
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 300);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, M_Ac.class));
            finish();
        }
    }
}
