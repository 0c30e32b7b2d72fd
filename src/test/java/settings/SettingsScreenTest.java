/*
 * Opens the phone settings as a user does, through SettingsStart.open, and covers the screen's
 * branches: free and pro editions, tall and nearly square screens, the wallpaper process absent or
 * running. Rows are clicked through their Preference and the looper idled before titles, flags,
 * started activities or the maps sent to the watch are checked.
 */
package settings;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.wearable.DataMap;
import com.privetro.cronosurfbreeze.R;
import com.privetro.cronosurfbreeze.android.AndroidLauncher;
import com.privetro.cronosurfbreeze.android.CSDialog;
import com.privetro.cronosurfbreeze.android.LiveWallpaperAndroid;
import com.privetro.cronosurfbreeze.android.LiveWallpaperSettings;
import com.privetro.cronosurfbreeze.android.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import app.watch.WatchGame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static settings.SettingsStart.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Class name of the next activity started from this settings activity, taken off the shadow's
     * queue.
     */
    private static String started(SettingsActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The settings screen on a phone, free edition, in the EEA, no wallpaper running. */
    @Test
    public void screen() {
        Intent intent = open(1080, 1920, false);
        SettingsActivity a = settings(intent);
        assertEquals(a.getString(R.string.preftitle), a.getTitle().toString());
        assertFalse(shown(a).findPreference("tickingSound").isEnabled());
        assertEquals(a.getString(R.string.str_onlypro), shown(a).findPreference("tickingSound").getSummary());
        assertNull(shown(a).findPreference("backFromPrefs"));
        assertFalse(shown(a).findPreference("LWPsettings").isEnabled());
        // about starts CSDialog; LWPsetter starts the system live-wallpaper chooser aimed at this
        // app's wallpaper service and finishes the settings.
        click(a, "about");
        assertEquals(CSDialog.class.getName(), started(a));
        click(a, "LWPsetter");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(LiveWallpaperAndroid.class.getName(), ((ComponentName) chooser.getParcelableExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)).getClassName());
        assertTrue(a.isFinishing());
        // The first settings activity has finished, so the same launch intent opens a second one.
        a = settings(intent);
        AndroidLauncher.reloadConsentForm = false;
        click(a, "privacy");
        assertTrue(AndroidLauncher.reloadConsentForm);
        assertTrue(a.isFinishing());
    }

    /** On a phone screen: the nested screen, its title, and the Up arrow back. */
    @Test
    public void nestedScreen() {
        // Built through a controller so the activity can be recreated later.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, open(1080, 1920, false)).setup();
        SettingsActivity a = c.get();
        click(a, "appearance");
        assertEquals("Appearance", a.getTitle().toString());
        assertNull(shown(a).findPreference("catColorHighlights"));
        assertNull(shown(a).findPreference("backFromNested_1"));
        // After recreation the nested appearance screen and its title are restored, with Up
        // enabled on the action bar.
        a = c.recreate().get();
        assertEquals("appearance", shown(a).getPreferenceScreen().getKey());
        assertEquals("Appearance", a.getTitle().toString());
        assertNotEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Up returns to the root screen, known by its title and the about row.
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(a.getString(R.string.preftitle), a.getTitle().toString());
        assertNotNull(shown(a).findPreference("about"));
    }

    /** The other branches: a wide screen, the pro edition, the wallpaper running. */
    @Test
    public void wideProWallpaperRunning() {
        Intent intent = open(1080, 1200, true);
        // A running process named after the package plus :cslwp counts as the wallpaper running.
        ActivityManager.RunningAppProcessInfo lwp = new ActivityManager.RunningAppProcessInfo();
        lwp.processName = launcher.getPackageName() + ":cslwp";
        shadowOf((ActivityManager) launcher.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(lwp));
        SettingsActivity a = settings(intent);
        assertNull(shown(a).findPreference("privacy"));
        // In pro the ticking row is enabled, and a click sets WatchGame.tickingSound.
        click(a, "tickingSound");
        assertTrue(WatchGame.tickingSound);
        click(a, "LWPsettings");
        assertEquals(LiveWallpaperSettings.class.getName(), started(a));
        // Here the back rows exist: backFromNested_1 returns to the root title and backFromPrefs
        // finishes the activity.
        click(a, "appearance");
        click(a, "backFromNested_1");
        assertEquals(a.getString(R.string.preftitle), a.getTitle().toString());
        click(a, "backFromPrefs");
        assertTrue(a.isFinishing());
    }

    @Test
    public void capitalize() {
        // Null passes through, empty stays empty, otherwise the first letter is upper-cased and
        // the rest lower-cased.
        assertNull(SettingsFragment.capitalize(null));
        assertEquals("", SettingsFragment.capitalize(""));
        assertEquals("X", SettingsFragment.capitalize("x"));
        assertEquals("Black background", SettingsFragment.capitalize("bLACK BackGround"));
    }

    @Test
    public void sendWearData() {
        Intent intent = open(1080, 1920, true);
        List<DataMap> sent = listen();
        WatchGame.colorIndex = 3;
        WatchGame.hideBackground = true;
        // Types 0, 1, 6, 2 yield four maps in that order: type 0 all five palette colours, type 1
        // the current index and only that colour, type 6 the black background without colours,
        // type 2 none of these keys.
        for (int type : new int[]{0, 1, 6, 2}) SettingsFragment.sendWearData(type, launcher);
        idle();
        assertEquals(4, sent.size());
        for (int i = 0; i < 5; i++) assertEquals(WatchGame.colorPalette[i], sent.get(0).getInt("colorP" + i, 0));
        assertEquals(3, sent.get(1).getInt("currPresetColorIdx", -1));
        assertEquals(WatchGame.colorPalette[3], sent.get(1).getInt("colorP3", 0));
        assertFalse(sent.get(1).containsKey("colorP2"));
        assertTrue(sent.get(2).getBoolean("blackBgnd", false));
        assertFalse(sent.get(2).containsKey("colorP0"));
        assertFalse(sent.get(3).containsKey("blackBgnd") || sent.get(3).containsKey("colorP0")
                || sent.get(3).containsKey("currPresetColorIdx"));
    }
}
