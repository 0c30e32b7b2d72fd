/*
 * Drives WatchFaceScreen through helpers imported from LiveWallpaperTest (start, tap, pinch,
 * field, and the shared app, service and graphics). It reads private fields by name to check
 * edit-mode hit areas, the pinch-scale clamp and the date ring values drawn at a chosen local
 * time.
 */
package app.watch;

import android.content.Intent;

import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.privetro.cronosurfbreeze.android.AndroidLauncher;
import com.privetro.cronosurfbreeze.android.LiveWallpaperSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import gpu.Gpu;

import static com.privetro.cronosurfbreeze.android.LiveWallpaperTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The wallpaper face's rules: edit-mode hit areas, pinch limits and the date rings of a frame. */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceScreenRulesTest {
    @Before
    public void setUp() {
        // faceScale and airModel are static and outlive a test, so each test starts from reset().
        reset();
    }

    private static String started() {
        // Consumes the next started activity; null when nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Face scale 0.62: app button x -49.6..49.6, y -198.4..-148.8; move 124..173.6 both; settings x 124..173.6, y -173.6..-124. */
    @Test
    public void editModeOpensWithin35OfTheCentreAndButtonsActInsideTheirBounds() throws Exception {
        WatchFaceScreen screen = start();
        // Distance 36 from the centre leaves edit mode closed; 34 opens it.
        tap(36, 0);
        assertFalse((boolean) field(screen, "editMode"));
        tap(0, 34);
        assertTrue((boolean) field(screen, "editMode"));
        // y 176 is outside the move button's 124..173.6, so autoRotate stays off; 171 is inside
        // and turns it on.
        tap(149, 176);
        assertFalse((boolean) field(screen, "autoRotate"));
        tap(149, 171);
        assertTrue((boolean) field(screen, "autoRotate"));
        // x 121 lies left of the settings button's 124 and 126.5 inside it; likewise 52.5 passes
        // the app button's 49.6 and 47 does not.
        tap(121, -149);
        assertNull(started());
        tap(126.5f, -149);
        assertEquals(LiveWallpaperSettings.class.getName(), started());
        tap(52.5f, -174);
        assertNull(started());
        tap(47, -196);
        assertEquals(AndroidLauncher.class.getName(), started());
    }

    @Test
    public void pinchScaleIsKeptWithin0_1And1_8() throws Exception {
        start();
        ((AndroidWallpaperListener) service.getLiveWallpaper().getApplicationListener()).previewStateChange(true);
        // A factor of 10 is clamped to 1.8, and 0.01 to 0.1.
        pinch(10);
        assertEquals(1.8f, WatchFaceScreen.faceScale, 0);
        pinch(0.01f);
        assertEquals(0.1f, WatchFaceScreen.faceScale, 0);
    }

    /** Sets the wall clock's local time through the default time zone, which Calendar.getInstance() reads. */
    private static void clock(LocalDateTime local) {
        // The offset is the wanted wall time read as UTC minus now; it must fit in an int of
        // milliseconds.
        long offset = local.toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    @Test
    public void dateRingsWrapBeforeNoonOnThe1stAndTheWeekdayRingFollowsTheModel() throws Exception {
        WatchFaceScreen screen = start();
        TimeZone zone = TimeZone.getDefault();
        // This 1st of the month lies within about 16 days of today, so the offset stays under 1.4
        // billion ms, inside int range.
        LocalDate first = LocalDate.now(ZoneOffset.UTC).plusDays(15).withDayOfMonth(1);
        // Monday is 0.
        int weekdayOf1st = first.getDayOfWeek().getValue() - 1;
        try {
            clock(first.atTime(6, 30));
            WatchFaceScreen.airModel = false;
            Gpu.frames(graphics, 1);
            // At 06:30 on the 1st the day ring reads 34.75, just below the wrap at 35, and the
            // weekday ring adds the weekday of the 1st, mod 35.
            assertEquals(34.75f, (float) field(screen, "dayOfMonthValue"), 0);
            assertEquals((weekdayOf1st + 34.75f) % 35, (float) field(screen, "weekdayValue"), 1e-4f);
            clock(first.atTime(18, 30));
            WatchFaceScreen.airModel = true;
            Gpu.frames(graphics, 1);
            // At 18:30 under the air model the day ring reads 0.25, and the weekday ring sits
            // exactly on the weekday of the 1st.
            assertEquals(0.25f, (float) field(screen, "dayOfMonthValue"), 0);
            assertEquals(weekdayOf1st, (float) field(screen, "weekdayValue"), 0);
        } finally {
            TimeZone.setDefault(zone);
            WatchFaceScreen.airModel = false;
        }
    }
}
