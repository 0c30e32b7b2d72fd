package settings;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.privetro.cronosurfbreeze.R;
import com.privetro.cronosurfbreeze.android.AndroidLauncher;
import com.privetro.cronosurfbreeze.android.Phone;
import com.privetro.cronosurfbreeze.android.SettingsActivity;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;

import app.watch.WatchGame;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Opens the settings as the user does: the dial's centre tap opens its menu, the ring cell the settings. */
public class SettingsStart {
    public static AndroidLauncher launcher;
    public static AndroidGraphics graphics;

    /**
     * Starts the phone app (the pro edition if pro: colorMode set after the start) on a w x h
     * screen, opens the dial's menu and taps its ring cell; returns the intent it started.
     */
    public static Intent open(int w, int h, boolean pro) {
        Phone phone = new Phone();
        launcher = phone.app;
        graphics = phone.g;
        idle();
        WatchGame.colorMode = pro;
        phone.surface(w, h).menu("ringRect1");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static SettingsActivity settings(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    public static PreferenceFragmentCompat shown(SettingsActivity a) {
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Clicks the row as its list item does, then lets the main looper run. */
    public static void click(SettingsActivity a, String key) {
        Preference p = shown(a).findPreference(key);
        p.performClick();
        idle();
    }

    /** The data maps sent over the data layer from now on. */
    public static List<DataMap> listen() {
        List<DataMap> sent = new ArrayList<>();
        Wearable.getDataClient(launcher).addListener(events -> {
            for (DataEvent e : events) sent.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        });
        return sent;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
