/*
 * Checks the watch face's touch rules, each test on a fresh Watch that the @After method stops:
 * where the 3x3 zone's borders fall once offsets are rounded to pixels, how far from the centre a
 * tap may land and still open the zone, and how taps and holds on the top-right cell step the two
 * ring flags.
 */
package com.privetro.cronosurfbreeze.wear;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch face's rules: tap zone borders, the central circle, the ring-state cycles. */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceRulesTest {
    private Watch watch;

    @After
    public void stop() {
        watch.stop();
    }

    /**
     * Opens the zone, taps the offset and returns the short class name of the next started
     * activity, or null when none was started; the shadow's queue drops that activity.
     */
    private String openedAt(float px, float py) {
        watch.tap(0, 0);
        watch.tap(px, py);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : started.getComponent().getShortClassName();
    }

    private void assertRings(boolean enabled, boolean inverted) {
        assertEquals(enabled, CronosurfGLWatchFace.altRingsEnabled);
        assertEquals(inverted, CronosurfGLWatchFace.altRingsInverted);
    }

    @Test
    public void zoneBordersAtTapZoneAndBorderPointsFallRightOrDown() {
        watch = new Watch();
        // -0.14 lands at x = round(200 - 56) = 144 px, the left column (settings); -0.13 lands at
        // 148 px, already the centre cell, which toggles the air model.
        assertEquals(".wear.SettingsActivity", openedAt(-0.14f, 0));
        assertNull(openedAt(-0.13f, 0));
        assertTrue(CronosurfGLWatchFace.airModel);
        assertNull(openedAt(0.13f, 0.13f));
        assertFalse(CronosurfGLWatchFace.airModel);
        openedAt(0, -0.135f); // on the top border: bottom row, keep awake
        assertTrue(CronosurfGLWatchFace.wakeLock.isHeld());
        watch.tap(0, 0);
        assertFalse(CronosurfGLWatchFace.wakeLock.isHeld());
        openedAt(0, -0.14f); // top centre: colours (pro only), the zone stays open
        assertEquals(1, watch.face.touchState);
        watch.tap(-0.3f, 0.3f); // bottom left: nothing, closes
        assertEquals(0, watch.face.touchState);
        // 0.135 gives x = 254 and -0.135 gives x = 146, and both open the dialog, so a point on
        // the left border counts as right of it.
        assertEquals(".wear.WearDialog", openedAt(0.135f, 0));
        assertEquals(".wear.WearDialog", openedAt(-0.135f, 0)); // on the left border: right column
    }

    @Test
    public void zoneOpensOnlyInsideTheCentralCircle() {
        watch = new Watch();
        watch.tap(0.1f, 0.05f); // 0.0125 > (1/9)^2
        assertEquals(0, watch.face.touchState);
        // 0.1² + 0.04² = 0.0116, under (1/9)² ≈ 0.0123, so this tap opens the zone.
        watch.tap(-0.1f, 0.04f);
        assertEquals(1, watch.face.touchState);
    }

    @Test
    public void tapCyclesThreeRingStatesAndHoldTogglesInverted() throws InterruptedException {
        // Taps on the top-right cell go normal, nested, inverted, normal; a hold from nested sets
        // inverted, and a hold from inverted clears both flags.
        watch = new Watch();
        watch.tap(0, 0);
        watch.tap(0.3f, -0.3f);
        assertRings(true, false);
        watch.tap(0, 0);
        watch.tap(0.3f, -0.3f);
        assertRings(true, true);
        watch.tap(0, 0);
        watch.tap(0.3f, -0.3f);
        assertRings(false, false);
        watch.tap(0, 0);
        watch.tap(0.3f, -0.3f);
        watch.tap(0, 0);
        watch.hold(3); // from nested
        assertRings(true, true);
        watch.tap(0, 0);
        watch.hold(3);
        assertRings(false, false);
    }
}
