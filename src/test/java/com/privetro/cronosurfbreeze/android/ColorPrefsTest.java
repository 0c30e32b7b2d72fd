/*
 * Drives the Appearance screen of SettingsActivity through its list rows. It checks the Breeze/Air
 * model toggles in the free edition and the colour slot, picker and revert buttons in the pro
 * edition. The tests read the shared static state on WatchGame and the DataMaps captured by
 * listen(). This shows whether each click reached the game and was sent out. idle() runs queued
 * main-looper work before the effects are asserted.
 */
package com.privetro.cronosurfbreeze.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.google.android.gms.wearable.DataMap;
import com.privetro.cronosurfbreeze.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import app.watch.WatchGame;
import gpu.Gpu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static settings.SettingsStart.*;

@RunWith(RobolectricTestRunner.class)
public class ColorPrefsTest {
    /**
     * Looks the id up inside the list of the screen currently shown, so it finds the row views of
     * whichever sub-screen was last opened.
     */
    private static View view(SettingsActivity a, int id) {
        return shown(a).getListView().findViewById(id);
    }

    /**
     * Every call builds a new SettingsActivity from the same intent, so a second call shows
     * whether state survives a fresh screen.
     */
    private static SettingsActivity appearance(Intent intent) {
        SettingsActivity a = settings(intent);
        click(a, "appearance");
        return a;
    }

    /** The colour row, free edition: slots hidden, the model toggles swap the dial's face. */
    @Test
    public void modelToggles() {
        Intent intent = open(1080, 1920, false);
        SettingsActivity a = appearance(intent);
        // With the free-edition flag false, the slot selector is hidden while the model toggles
        // stay usable.
        assertEquals(View.GONE, view(a, R.id.colorSelector).getVisibility());
        ToggleButton breeze = (ToggleButton) view(a, R.id.tglBnBreeze), air = (ToggleButton) view(a, R.id.tglBnAir);
        assertTrue(breeze.isChecked() && !air.isChecked());
        // The toggles act as a pair: checking one unchecks the other and sets WatchGame.airModel
        // at once.
        air.performClick();
        assertTrue(WatchGame.airModel && air.isChecked() && !breeze.isChecked());
        // Going back with Home and reopening Appearance rebuilds the row views, which must show
        // the stored choice rather than defaults.
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        click(a, "appearance");
        breeze = (ToggleButton) view(a, R.id.tglBnBreeze);
        air = (ToggleButton) view(a, R.id.tglBnAir);
        assertTrue(air.isChecked() && !breeze.isChecked());
        // Clicking the toggle that is already checked must not clear it, so the pair never ends up
        // with neither model chosen.
        air.performClick();
        assertTrue(air.isChecked() && !breeze.isChecked());
        // The model change reaches WatchGame.airMode only after the game has drawn frames; seven
        // frames are enough here.
        Gpu.frames(graphics, 7);
        assertTrue(WatchGame.airMode);
        a = appearance(intent);
        assertTrue(((ToggleButton) view(a, R.id.tglBnAir)).isChecked());
        view(a, R.id.tglBnBreeze).performClick();
        assertFalse(WatchGame.airModel || ((ToggleButton) view(a, R.id.tglBnAir)).isChecked());
    }

    /** The colour row behind the edition check: slot, picker and revert (whose enabled state follows the slot), each sent. */
    @Test
    public void coloursInPro() {
        SettingsActivity a = appearance(open(1080, 1920, true));
        // Each DataMap sent after this point is appended to the list, so the last entry is the
        // latest state sent.
        List<DataMap> sent = listen();
        View revert = view(a, R.id.bnRevert);
        view(a, R.id.bnCol2).performClick();
        idle();
        assertEquals(2, WatchGame.colorIndex);
        assertEquals(2, sent.get(sent.size() - 1).getInt("currPresetColorIdx", -1));
        // A slot still holding its palette colour has nothing to revert, so the button starts
        // disabled.
        assertFalse(revert.isEnabled());
        view(a, R.id.bnEdit).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        long t = SystemClock.uptimeMillis();
        // A single touch on the hue bar at half its height moves the hue away from the slot's
        // current colour. The picked value must then differ from colorPalette[2].
        hue.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, hue.getMeasuredHeight() / 2f, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int picked = WatchGame.chosenColors[2];
        assertNotEquals(WatchGame.colorPalette[2], picked);
        assertEquals(picked, sent.get(sent.size() - 1).getInt("colorP2", 0));
        assertTrue(revert.isEnabled());
        // Revert asks for confirmation first; only the positive button restores the palette
        // colour, sends it as colorP2 and disables revert again.
        revert.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(WatchGame.colorPalette[2], WatchGame.chosenColors[2]);
        assertEquals(WatchGame.colorPalette[2], sent.get(sent.size() - 1).getInt("colorP2", 0));
        assertFalse(revert.isEnabled());
    }
}
