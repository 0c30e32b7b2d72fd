/*
 * Checks that the about dialog can be opened from two places and that it closes. One way is the
 * settings screen's About row and the other is the launcher's About menu item. Both intents are
 * fed to CSDialog, which must show the same about text. Its button must then finish it.
 */
package com.privetro.cronosurfbreeze.android;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.privetro.cronosurfbreeze.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static settings.SettingsStart.*;

@RunWith(RobolectricTestRunner.class)
public class CSDialogTest {
    /** The about dialog, opened from the settings' About row (no dlgType) and from the dial's About option (dlgType 1). */
    @Test
    public void aboutShowsAndCloses() {
        SettingsActivity a = settings(open(1080, 1920, false));
        click(a, "about");
        Intent fromSettings = shadowOf(a).getNextStartedActivity();
        shadowOf(launcher).clickMenuItem(R.id.About);
        Intent fromMenu = shadowOf(launcher).getNextStartedActivity();
        // Only the menu route sets the dlgType extra, to 1; the settings intent is expected to
        // open the same about dialog without it.
        assertEquals(1, fromMenu.getIntExtra("dlgType", 0));
        for (Intent intent : new Intent[]{fromSettings, fromMenu}) {
            // Each intent is started as its own fresh CSDialog, so the text and close checks run
            // once per route.
            Activity dialog = Robolectric.buildActivity(CSDialog.class, intent).setup().get();
            assertEquals(a.getString(R.string.about_text),
                    ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
            dialog.findViewById(R.id.dialogButton).performClick();
            assertTrue(dialog.isFinishing());
        }
    }
}
