/*
 * Checks WatchGame through the Phone helper, which holds the launcher activity, its game and a
 * surface of a given size, and turns game coordinates into taps. The tests cover containsPoint
 * edges, the on-screen settings and menu buttons in both orientations and in watch mode, the
 * night-mode cycle by tap and hold, the refused exit while the wallpaper runs, and the keep-awake
 * timeout.
 */
package app.watch;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.badlogic.gdx.math.Rectangle;
import com.privetro.cronosurfbreeze.android.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the dial rests on: hit areas and layouts, the night and hold cycles, the keep-awake timeout. */
@RunWith(RobolectricTestRunner.class)
public class WatchGameTest {
    @Test
    public void containsPointIsInclusiveOnEveryEdgeAndNullSafe() {
        // The box spans x 10..40 and y 20..60, so both corners count as inside and 0.1 beyond any
        // edge does not.
        Rectangle r = new Rectangle(10f, 20f, 30f, 40f);
        assertTrue(WatchGame.containsPoint(r, 10f, 20f) && WatchGame.containsPoint(r, 40f, 60f));
        assertFalse(WatchGame.containsPoint(r, 9.9f, 30f) || WatchGame.containsPoint(r, 40.1f, 30f));
        assertFalse(WatchGame.containsPoint(r, 20f, 19.9f) || WatchGame.containsPoint(r, 20f, 60.1f));
        assertFalse(WatchGame.containsPoint(null, 0f, 0f));
    }

    /** Taps just beside the left button (nothing), then both drawn buttons and MENU: they act only when act is true. */
    private static void buttons(int width, int height, boolean act) {
        Phone p = new Phone().surface(width, height);
        float[] left = p.at(Phone.get(p.game, "settingsX"), Phone.get(p.game, "settingsY"));
        float[] right = p.at(Phone.get(p.game, "menuX"), Phone.get(p.game, "menuY"));
        for (float[] point : new float[][]{left, right})
            assertTrue(point[0] > 0 && point[0] < width && point[1] > 0 && point[1] < height);
        Rectangle box = Phone.get(p.game, "settingsButtonRect");
        boolean portrait = width < height;
        // A tap 2 units past the box's right edge in portrait, or 2 under its lowest y in
        // landscape, must start nothing.
        p.tap(p.at(portrait ? box.x + box.width + 2 : box.x + box.width / 2, portrait ? box.y + box.height / 2 : box.y - 2));
        assertNull(shadowOf(p.app).getNextStartedActivity());
        p.tap(left);
        Intent settings = shadowOf(p.app).getNextStartedActivity();
        assertEquals(act, settings != null);
        // The menu button and the MENU key each add one window only when act is true.
        int windows = p.windows();
        p.tap(right);
        assertEquals(act ? windows + 1 : windows, p.windows());
        // Closed first so the MENU key can open it again.
        p.app.closeOptionsMenu();
        p.key(KeyEvent.KEYCODE_MENU);
        assertEquals(act ? windows + 1 : windows, p.windows());
    }

    @Test
    public void buttonsSitOnScreenAndActInPortraitAndLandscapeButNotInWatchMode() {
        buttons(1080, 1920, true);
        buttons(1920, 1080, true);
        // commit() writes at once, so the next Phone reads watch mode as on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("andrWatchMode", true).commit();
        buttons(1080, 1920, false);
    }

    @Test
    public void nightCyclesForwardByTapAndBackwardByHoldAndExitHoldIsRefusedWhileTheWallpaperRuns() throws Exception {
        Phone p = new Phone().surface(1080, 1920);
        // Taps walk the cycle forward from day: night, night 2, then day again.
        for (String mode : new String[]{"NIGHT MODE", "NIGHT MODE 2", "DAY MODE"}) {
            p.menu("nightRect");
            assertEquals(mode, ShadowToast.getTextOfLatestToast());
        }
        Thread.sleep(1100);
        p.frame();
        // After a second, a frame adds no toast: the count is still three.
        assertEquals(3, ShadowToast.shownToastCount());
        // Holds walk the cycle backward: night 2, night, day.
        for (String mode : new String[]{"NIGHT MODE 2", "NIGHT MODE", "DAY MODE"}) {
            p.tap(p.at(0, 0));
            p.hold(p.in("nightRect"));
            assertEquals(mode, ShadowToast.getTextOfLatestToast());
        }
        p.wallpaperRunning(true);
        p.tap(p.at(0, 0));
        p.hold(p.in("exitRect"));
        // With the wallpaper running, exit by hold is refused, and the activity is still not
        // finishing a second later.
        assertEquals("Can't exit - Wallpaper is running!", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1100);
        Phone.idle();
        assertFalse(p.app.isFinishing());
    }

    @Test
    public void keepAwakeEndsAfterThreeMinutes() {
        Phone p = new Phone().surface(1080, 1920);
        p.menu("keepAwakeRect");
        // 179 s since the start keeps the screen on; 181 s is past the 180 s limit and clears the
        // flag.
        for (long ago : new long[]{179000, 181000}) {
            Phone.set(p.game, "keepAliveStart", System.currentTimeMillis() - ago);
            Phone.set(p.game, "lastSecond", -1);
            p.frame();
            assertEquals(ago < 180000, (p.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
    }
}
