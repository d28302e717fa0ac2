/*
 * An indeterminate ProgressBar that starts hidden. startProgress and stopProgress only switch its
 * visibility, and INVISIBLE keeps its space in the layout.
 */
package com.zenbelor.digitalmicroscopezoomcamera.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The focusing spinner: it turns only between startProgress and stopProgress.
 */
public class MyProgressBar extends ProgressBar {
    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
        setVisibility(INVISIBLE);
    }

    public void startProgress() {
        setVisibility(VISIBLE);
    }

    public void stopProgress() {
        setVisibility(INVISIBLE);
    }
}
