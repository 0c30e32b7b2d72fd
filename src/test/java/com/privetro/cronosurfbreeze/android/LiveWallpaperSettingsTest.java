/*
 * Tests LiveWallpaperSettings as the running wallpaper opens it. It reuses the static wallpaper,
 * graphics and app fields and the tap and pinch helpers of LiveWallpaperTest. Every test first
 * starts the wallpaper and taps its edit-mode settings button. It then acts on preference rows and
 * asserts on the static WatchFaceScreen state, the stored preferences and the clear colour caught
 * by ClearColorGpu.
 */
package com.privetro.cronosurfbreeze.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.privetro.cronosurfbreeze.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.watch.WatchFaceScreen;
import gpu.Gpu;
import yuku.ambilwarna.widget.AmbilWarnaPreference;

import static com.privetro.cronosurfbreeze.android.LiveWallpaperTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LiveWallpaperSettings, opened by the running wallpaper's settings button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveWallpaperTest.ClearColorGpu.class)
public class LiveWallpaperSettingsTest {
    @Before
    public void setUp() {
        // Clears the static face flags and the recorded clear colour that an earlier test in the
        // same run may have left.
        reset();
    }

    /** Starts the wallpaper and opens its settings as its edit-mode settings button does. */
    static ActivityController<LiveWallpaperSettings> open() throws ReflectiveOperationException {
        start();
        // The settings button sits 240 units right of and below the face centre, scaled by
        // faceScale, so the taps follow a moved or resized face.
        float x = WatchFaceScreen.offsetX, y = WatchFaceScreen.offsetY, button = 240 * WatchFaceScreen.faceScale;
        // The first tap on the face centre brings up the edit-mode buttons; the second hits the
        // settings button, which starts the activity through the application.
        tap(x, y);
        tap(x + button, y - button);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveWallpaperSettings.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LiveWallpaperSettings.class, intent).setup();
    }

    /** Clicks a row of the settings list as a finger does. */
    static void click(LiveWallpaperSettings settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) list.performItemClick(null, i, 0);
    }

    /**
     * Returns the colour a colour row actually displays, taken from the background of its swatch
     * box in a freshly built row view.
     */
    static int shown(LiveWallpaperSettings settings, String key) {
        Preference row = settings.findPreference(key);
        return ((ColorDrawable) row.getView(null, settings.getListView())
                .findViewById(yuku.ambilwarna.R.id.ambilwarna_pref_widget_box).getBackground()).getColor();
    }

    @Test
    public void settingsRowsFollowTheTypeAndReachTheFace() throws Exception {
        ActivityController<LiveWallpaperSettings> controller = open();
        LiveWallpaperSettings settings = controller.get();
        // With the default background type only the single-colour row is present, while the
        // gradient rows and the invert switch are left out.
        assertNotNull(settings.findPreference("LWP_settings_spacer_1"));
        assertNotNull(settings.findPreference("intcolSingle"));
        assertNull(settings.findPreference("intcolGradientTop"));
        assertNull(settings.findPreference("invertgradient"));
        assertFalse(settings.findPreference("resetsizepos").isEnabled());
        ((AmbilWarnaPreference) settings.findPreference("intcolSingle")).forceSetValue(0xFF00FF00);
        Gpu.frames(graphics, 1);
        assertArrayEquals(new float[]{0, 1, 0, 1}, ClearColorGpu.clear, 0);

        ((ListPreference) settings.findPreference("bgrndTypeLite")).setValue("1");
        assertEquals(1, WatchFaceScreen.backgroundMode);
        settings = controller.recreate().get();
        assertNull(settings.findPreference("intcolSingle"));
        // Inverting swaps the default gradient ends both in the face state and in the swatches of
        // the two gradient rows: the top row then shows the bottom default.
        click(settings, "invertgradient");
        int top = app.getResources().getInteger(R.integer.defGradientTop);
        int bottom = app.getResources().getInteger(R.integer.defGradientBottom);
        assertEquals(bottom, WatchFaceScreen.primaryColorArgb);
        assertEquals(top, WatchFaceScreen.secondaryColorArgb);
        assertEquals(bottom, shown(settings, "intcolGradientTop"));
        assertEquals(top, shown(settings, "intcolGradientBottom"));

        // Help shows a dialog titled with the help string, and the exit row finishes the activity.
        click(settings, "WPHelp");
        assertEquals(app.getString(R.string.lwphelptitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(settings, "LWP_SETTINGS_EXIT");
        assertTrue(settings.isFinishing());
    }

    @Test
    public void resetIsOfferedForAMovedFaceAndAsksFirst() throws Exception {
        // A stored offset of 40 marks the face as moved, which is what enables the reset row when
        // the settings open.
        app.getSharedPreferences("cronosurfbreeze-conf", 0).edit().putFloat("dX", 40).putFloat("szFactMain", 1).commit();
        LiveWallpaperSettings settings = open().get();
        assertTrue(settings.findPreference("resetsizepos").isEnabled());
        click(settings, "resetsizepos");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset runs after the dialog's click handler returns, so queued main-looper work is
        // run before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, WatchFaceScreen.offsetX, 0);
        assertEquals(WatchFaceScreen.defaultScale, WatchFaceScreen.faceScale, 0);
        assertEquals(0, app.getSharedPreferences("cronosurfbreeze-conf", 0).getFloat("dX", -1), 0);
        assertFalse(settings.findPreference("resetsizepos").isEnabled());
        Gpu.frames(graphics, 1);
        // After the reset the face still reacts to edit gestures: a pinch to 1.1 times the finger
        // spread scales from defaultScale, not from the old size.
        tap(149, 149);
        pinch(1.1f);
        assertEquals(WatchFaceScreen.defaultScale * 1.1f, WatchFaceScreen.faceScale, 1e-4f);
    }

    @Test
    public void modelSettingPicksTheDialsModelBreezeOrAir() throws Exception {
        // With b_modelAir stored as true, value 0 is expected to give the air model, as value 2
        // does, while value 1 gives Breeze.
        app.getSharedPreferences("cronosurfbreeze-conf", 0).edit().putBoolean("b_modelAir", true).commit();
        LiveWallpaperSettings settings = open().get();
        ListPreference model = (ListPreference) settings.findPreference("modelSetting");
        model.setValue("2");
        assertTrue(WatchFaceScreen.airModel);
        model.setValue("1");
        assertFalse(WatchFaceScreen.airModel);
        model.setValue("0");
        assertTrue(WatchFaceScreen.airModel);
    }
}
