/*
 * Builds its only view in code: a centred, padded TextView showing
 * CronosurfGLWatchFace.versionText that finishes the activity when tapped.
 */
package com.privetro.cronosurfbreeze.wear;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The watch's about box: shows CronosurfGLWatchFace.versionText and closes on a tap.
 */
public class WearDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // 16 dp in pixels; at density 1.5 that is 24 on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        text.setText(CronosurfGLWatchFace.versionText);
        text.setOnClickListener(view -> finish());
        setContentView(text);
    }
}
