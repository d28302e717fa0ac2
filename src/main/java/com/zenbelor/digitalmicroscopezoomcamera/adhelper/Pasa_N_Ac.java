package com.zenbelor.digitalmicroscopezoomcamera.adhelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application class. showAd is a stand-in for the interstitial ad display: there is no ad
 * network here, so it shows no ad.
 */
public class Pasa_N_Ac extends Application {
    /**
     * Null until onCreate has run; anything reading it earlier gets null.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Shows nothing and leaves the activity as it is.
     */
    public static void showAd(Activity activity) {
    }
}
