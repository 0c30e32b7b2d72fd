package settings;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.privetro.cronosurfbreeze.R;
import com.privetro.cronosurfbreeze.android.AndroidLauncher;
import com.privetro.cronosurfbreeze.android.SettingsActivity;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;

import app.watch.WatchGame;
import gpu.Gpu;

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
     * screen and taps the menu's ring cell at (x, y); returns the intent it started.
     */
    public static Intent open(int w, int h, float x, float y, boolean pro) {
        launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        idle();
        WatchGame.colorMode = pro;
        graphics = (AndroidGraphics) launcher.getGraphics();
        Gpu.surface(graphics, w, h);
        Gpu.frames(graphics, 1);
        tap(w / 2f, h / 2f);
        tap(x, y);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static SettingsActivity settings(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        graphics.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        graphics.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Gpu.frames(graphics, 1);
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
