package com.privetro.cronosurfbreeze.android;

import android.app.Activity;
import android.os.Bundle;

import com.privetro.cronosurfbreeze.R;

/**
 * About dialog: shows the about text of layout custom_dialog and closes on its button.
 */
public class CSDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.dialogButton).setOnClickListener(v -> finish());
    }
}
