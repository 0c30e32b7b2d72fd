/*
 * Builds a scrolling column in code with one check box per KEYS entry. Each box starts from
 * CronosurfGLWatchFace.settingFlags at the same index and, on change, updates that flag and the
 * default shared preference under the key. A last row sets CronosurfGLWatchFace.poseRequested and
 * closes the screen.
 */
package com.privetro.cronosurfbreeze.wear;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The watch's own settings: one row per watch setting, written to the preference the face reads
 * and to its settingFlags, and a row that asks the face for the pose mode.
 */
public class SettingsActivity extends Activity {
    /** In the order of CronosurfGLWatchFace.settingFlags. */
    static final String[] KEYS = {"W_showBatAnalog", "W_shiftable", "W_simpleambient", "W_logo2", "W_modernDateRings", "W_blackBgnd"};
    /**
     * Read with the same index as KEYS, so both arrays need the same length and order.
     */
    private static final String[] LABELS = {"Battery gauge", "Shift dial on touch", "Simple ambient", "Logo", "Modern date rings", "Black background"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels: density 2 gives 48, and the pose row later uses half of it above and
        // below.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        rows.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < KEYS.length; i++) {
            final int flag = i;
            CheckBox row = new CheckBox(this);
            row.setText(LABELS[i]);
            row.setChecked(CronosurfGLWatchFace.settingFlags[i]);
            row.setOnCheckedChangeListener((button, checked) -> {
                // The in-memory flag is set before the preference is saved with apply(), which
                // writes asynchronously.
                CronosurfGLWatchFace.settingFlags[flag] = checked;
                preferences.edit().putBoolean(KEYS[flag], checked).apply();
            });
            rows.addView(row);
        }
        TextView pose = new TextView(this);
        pose.setText("Pose mode (9:10)");
        pose.setPadding(0, padding / 2, 0, padding / 2);
        pose.setOnClickListener(view -> {
            CronosurfGLWatchFace.poseRequested = true;
            finish();
        });
        rows.addView(pose);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(rows);
        setContentView(scroller);
    }
}
