/*
 * Hosts SettingsFragment in settings_container. The fragment is added only on first creation,
 * because after recreation the fragment manager restores the existing one, and the home button is
 * routed to the back dispatcher.
 */
package com.privetro.cronosurfbreeze.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.privetro.cronosurfbreeze.R;

import settings.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_settings);

        // On recreation savedInstanceState is non-null, so the restored fragment is kept instead
        // of being replaced by a new instance.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Treats the home button like Back.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
