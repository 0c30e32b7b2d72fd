/*
 * Walks the appearance screen of the phone settings and checks that each row click changes the
 * static state of WatchGame and of the running dial screen, and that black background is also sent
 * over the data layer.
 */
package settings;

import android.view.WindowManager;

import com.google.android.gms.wearable.DataMap;
import com.privetro.cronosurfbreeze.android.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.watch.WatchFaceScreen;
import app.watch.WatchGame;

import static org.junit.Assert.*;
import static settings.SettingsStart.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsChangesTest {
    /** Each row of the appearance screen reaches the running dial (and the watch). */
    @Test
    public void changesReachTheDial() {
        SettingsActivity a = settings(open(1080, 1920, false));
        List<DataMap> sent = listen();
        click(a, "appearance");
        // Cleared first so the assertion shows that the status-bar row itself marks a save as
        // pending.
        WatchGame.savePending = false;
        click(a, "hidestatusbar");
        assertTrue(WatchGame.savePending);
        assertNotEquals(0, launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        click(a, "showBatAnalog");
        assertTrue(WatchGame.spinEnabled && WatchFaceScreen.spinEnabled);
        click(a, "logo2");
        assertFalse(WatchGame.altLogo || WatchFaceScreen.logoAlt);
        click(a, "modernDateRings");
        assertFalse(WatchGame.useModernRing || WatchFaceScreen.modernRing);
        click(a, "blackBgnd");
        assertTrue(WatchGame.hideBackground);
        // listen() collects every map sent after it was called; the last must carry the black
        // background.
        assertTrue(sent.get(sent.size() - 1).getBoolean("blackBgnd", false));
        click(a, "andrWatchMode");
        assertTrue(WatchGame.andrWatchMode);
    }
}
