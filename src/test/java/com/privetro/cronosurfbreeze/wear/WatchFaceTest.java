/*
 * Drives the whole watch face through a Watch and checks what it can observe: frames per second of
 * idle time, the sprites recorded in the last frame, toasts, started activities, shared
 * preferences and the face's static flags. Preferences are committed before new Watch() because
 * the face reads them as it starts, and data sent from a phone settings screen reaches the face
 * only once the main looper idles.
 */
package com.privetro.cronosurfbreeze.wear;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.watch.WatchGame;
import settings.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch face started as the watch starts it. */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceTest {
    private Watch watch;

    @After
    public void stop() {
        watch.stop();
    }

    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void drawsAtFiveFpsFortyWhileTheGaugeEasesAndReducedInAmbient() {
        // W_showBatAnalog is expected as settingFlags[0], and W_shiftable lets a touch near the
        // top move the dial.
        Watch.prefs().edit().putBoolean("W_showBatAnalog", true).putBoolean("W_shiftable", true).commit();
        watch = new Watch();
        CronosurfGLWatchFace face = watch.face;
        assertTrue(CronosurfGLWatchFace.settingFlags[0]);
        assertTrue(watch.engine.watchFaceStyle.acceptsTapEvents);
        assertEquals(Watch.SIZE * 0.85f, face.dialSprite.size, 0.01f);
        // Over one second of idle with nothing animating the face draws five frames, give or take
        // one.
        watch.frames = 0;
        watch.idle(1000);
        assertEquals(5, watch.frames, 1);

        // A battery change from the reset level of -1 starts the gauge easing toward 80, which
        // raises the rate to 40 frames a second until displayedBatteryLevel arrives.
        face.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        watch.frames = 0;
        watch.idle(500);
        assertTrue(watch.frames > 10); // the first at the next 5 fps tick, then at 40

        assertTrue(watch.drawn.contains(face.batteryGaugeSprite));
        // Two more seconds let the eased value reach 80 exactly, after which the rate falls back
        // to five.
        watch.idle(2000);
        assertEquals(80, CronosurfGLWatchFace.displayedBatteryLevel, 0);
        watch.frames = 0;
        watch.idle(1000);
        assertEquals(5, watch.frames, 1);

        // A down touch 0.4 of the size above centre (y = 40 px) shifts the dial 45 px up; entering
        // ambient puts it back at the centre.
        watch.touch(MotionEvent.ACTION_DOWN, 0, -0.4f);
        assertEquals(Watch.SIZE / 2f - 45, face.dialSprite.y, 0);
        watch.broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(watch.engine.isInAmbientMode());
        assertEquals(Watch.SIZE / 2f, face.dialSprite.y, 0);
        assertTrue(watch.drawn.contains(face.ambientDialSprite));
        assertFalse(watch.drawn.contains(face.dialSprite));
        assertFalse(watch.drawn.contains(face.secondHandSprite));
        // In ambient no timer frames run; each time-tick broadcast draws one frame.
        watch.frames = 0;
        watch.idle(1000);
        assertEquals(0, watch.frames);
        watch.broadcast(Intent.ACTION_TIME_TICK);
        assertEquals(1, watch.frames);
    }

    @Test
    public void tapZoneRegionsAct() {
        watch = new Watch();
        CronosurfGLWatchFace face = watch.face;
        // Opening the zone sets touchState to 1, and a frame within 200 ms draws the selection
        // highlight.
        watch.tap(0, 0);
        assertEquals(1, face.touchState);
        watch.idle(200);
        assertTrue(watch.drawn.contains(face.selectionHighlightSprite));
        watch.tap(-0.3f, -0.3f); // colour presets: pro only, the zone stays open
        assertEquals(0, CronosurfGLWatchFace.currentColorIndex);
        assertEquals(1, face.touchState);
        // Region 3 is the top-right cell (0.3, -0.3); each step's toast names the ring mode now in
        // force.
        watch.tap(0.3f, -0.3f);
        assertEquals("Nested rings", ShadowToast.getTextOfLatestToast().toString());
        watch.zone(3);
        assertEquals("Inverted rings", ShadowToast.getTextOfLatestToast().toString());
        watch.zone(3);
        assertEquals("Normal rings", ShadowToast.getTextOfLatestToast().toString());
        watch.zone(4);
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Region 5 toggles the air model and builds a new dial sprite, so the old reference must
        // differ.
        GlSprite breezeDial = face.dialSprite;
        watch.zone(5);
        assertTrue(CronosurfGLWatchFace.airModel);
        assertNotSame(breezeDial, face.dialSprite);
        watch.zone(6);
        Intent about = nextActivity();
        assertEquals(WearDialog.class.getName(), about.getComponent().getClassName());
        // The about intent is started as a real activity; a click on its text view finishes it.
        WearDialog dialog = Robolectric.buildActivity(WearDialog.class, about).setup().get();
        TextView text = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Cronosurf\nBreeze&Air \nv 1.0"));
        text.performClick();
        assertTrue(dialog.isFinishing());
        // Region 8 holds the wake lock and draws the pose overlay; the next centre tap releases
        // the lock and closes the zone.
        watch.zone(8);
        assertTrue(CronosurfGLWatchFace.wakeLock.isHeld());
        watch.idle(200);
        assertTrue(watch.drawn.contains(face.poseOverlaySprite));
        watch.tap(0, 0);
        assertFalse(CronosurfGLWatchFace.wakeLock.isHeld());
        assertEquals(0, face.touchState);
        watch.zone(9);
        assertTrue(Watch.prefs().getBoolean("W_simpleambient", false));
        assertEquals("Simple ambient", ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void holdsInvertRingsAndBlackenBackgroundAndTouchShiftsDial() throws InterruptedException {
        watch = new Watch();
        // Holding region 3 from normal rings sets both ring flags in one step; holding region 9
        // sets the black background flag and saves W_blackBgnd.
        watch.tap(0, 0);
        watch.hold(3);
        assertTrue(CronosurfGLWatchFace.altRingsInverted && CronosurfGLWatchFace.altRingsEnabled);
        assertEquals("Inverted rings", ShadowToast.getTextOfLatestToast().toString());
        watch.tap(0, 0);
        watch.hold(9);
        assertTrue(CronosurfGLWatchFace.settingFlags[5]);
        assertTrue(Watch.prefs().getBoolean("W_blackBgnd", false));
        // The first Watch is stopped before W_shiftable is committed, and a second Watch is built
        // so it reads the preference.
        watch.stop();

        Watch.prefs().edit().putBoolean("W_shiftable", true).commit();
        watch = new Watch();
        // Down at (0.05, -0.35) moves the logo up 45 px; the matching up returns it to the centre.
        watch.touch(MotionEvent.ACTION_DOWN, 0.05f, -0.35f);
        assertEquals(Watch.SIZE / 2f - 45, watch.face.logoSprite.y, 0);
        watch.touch(MotionEvent.ACTION_UP, 0.05f, -0.35f);
        assertEquals(Watch.SIZE / 2f, watch.face.logoSprite.y, 0);
    }

    @Test
    public void phoneDataUpdatesPresetsIsSavedAndAnswered() {
        watch = new Watch();
        // With pro on, a type-1 send carries the current index and only that preset's colour.
        CronosurfGLWatchFace.proEnabled = true;
        com.privetro.cronosurfbreeze.android.SettingsActivity phone = Robolectric.buildActivity(com.privetro.cronosurfbreeze.android.SettingsActivity.class).setup().get();
        WatchGame.colorIndex = 2;
        WatchGame.chosenColors[2] = 0xFF123456;
        SettingsFragment.sendWearData(1, RuntimeEnvironment.getApplication());
        watch.idle(0);
        assertEquals(2, CronosurfGLWatchFace.currentColorIndex);
        assertEquals(0xFF123456, CronosurfGLWatchFace.colorPresets[2]);
        // The red channel is bits 16-23 of the ARGB value: 0xFF123456 gives 0x12 = 18, and 18 /
        // 255 ≈ 0.0706.
        assertEquals(0x12 / 255f, CronosurfGLWatchFace.colorRed, 0.001f);
        assertEquals(2, Watch.prefs().getInt("currColorIdx", 0));
        assertEquals(0xFF123456, Watch.prefs().getInt("colorP2", 0));
        assertEquals(watch.face.getString(com.privetro.cronosurfbreeze.R.string.str_datasent), ShadowToast.getTextOfLatestToast());
        // A black background click in the phone's settings reaches the face as settingFlags[5]
        // once the looper runs.
        settings.SettingsStart.click(phone, "blackBgnd");
        watch.idle(0);
        assertTrue(CronosurfGLWatchFace.settingFlags[5]);
    }

    @Test
    public void watchSettingsReachTheFaceAndPoseShowsTenPastNine() throws InterruptedException {
        watch = new Watch();
        CronosurfGLWatchFace face = watch.face;
        GlSprite logo = face.logoSprite, dateRing = face.dialRingSprite;
        // The face stays hidden while the watch settings change; showing it again must bring
        // freshly built logo and date-ring sprites.
        watch.show(false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Rows 0 to 4 are each clicked once, leaving W_logo2 false and settingFlags[2] true; row 6
        // closes the screen.
        for (int row : new int[] {0, 1, 2, 3, 4}) {
            rows.getChildAt(row).performClick();
        }
        assertFalse(Watch.prefs().getBoolean("W_logo2", true));
        assertTrue(CronosurfGLWatchFace.settingFlags[2]);
        rows.getChildAt(6).performClick();
        assertTrue(settings.isFinishing());
        watch.show(true);
        assertNotSame(logo, face.logoSprite);
        assertNotSame(dateRing, face.dialRingSprite);
        watch.touch(MotionEvent.ACTION_DOWN, 0, -0.4f);
        assertEquals(Watch.SIZE / 2f - 45, face.dialSprite.y, 0);
        watch.touch(MotionEvent.ACTION_UP, 0, -0.4f);

        // The sleep lets wall-clock time pass a second boundary before the next 450 ms of frames
        // run.
        Thread.sleep(1001);
        // the frame that sees the new second enables pose mode; the one after it draws 9:10
        watch.idle(450);
        assertTrue(face.poseMode);
        assertTrue(watch.drawn.contains(face.batteryGaugeSprite));
        // 9:10 (and some seconds): minute hand at 60-66 degrees, hour hand just past 9
        assertEquals(63, face.minuteHandSprite.rotation, 3);
        // Worked: 9 × 30 + 10 × 0.5 = 275 degrees for the hour hand; ten minutes are 60 degrees
        // for the minute hand.
        assertEquals(275, face.hourHandSprite.rotation, 1);
        // In ambient with these settings a frame draws exactly three sprites, two of them the
        // simple-ambient hands.
        watch.broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(3, watch.drawn.size());
        assertTrue(watch.drawn.contains(face.simpleAmbientHourHandSprite) && watch.drawn.contains(face.simpleAmbientMinuteHandSprite));
    }
}
