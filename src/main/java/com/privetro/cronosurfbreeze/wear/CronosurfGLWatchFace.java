/*
 * Draws an analog watch face with OpenGL ES 2.0: hour, minute and second hands, a 35-slot date
 * ring, a weekday ring, an optional battery gauge, an alternate Air layout, and a tap-driven 3 × 3
 * command grid. onCreate() loads preferences and the wake lock, and onSurfaceChanged() sets up GL
 * state and loads every sprite. After that, a handler loop calls invalidate() at 5 or 40 frames
 * per second, so drawFrame() reads the clock, turns it into angles and draws the sprites in a
 * fixed order. onCommand() and onDataChanged() change shared state, mostly static fields such as
 * settingFlags, the ring flags and the colour presets, which drawFrame() and the sprite tint flags
 * read on the next frame. The renderer and the sprites exist only after onSurfaceChanged(), so
 * drawing depends on that call coming first.
 */
package com.privetro.cronosurfbreeze.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Holds the state that every engine of this service shares: instance fields for sprites, timing
 * and preferences, and static fields declared further down for colours, settings flags, battery
 * readings and the wake lock.
 */
public class CronosurfGLWatchFace extends WatchFaceService {
    private boolean logoEnabled;
    private boolean modernDateRings;
    /*
    * not static => object members
    * */
    final int idleFrameRate = 5;
    /**
     * Frames per second while the battery gauge eases toward a new level: 1000 / 40 = 25 ms per
     * frame.
     */
    final int activeFrameRate = 40;
    GlRenderer renderer;
    Context context;
    GlSprite backgroundSprite;
    GlSprite dialSprite;
    GlSprite logoSprite;
    GlSprite ambientDialSprite;
    GlSprite simpleAmbientDialSprite;
    GlSprite dialHilitesSprite;
    GlSprite dialRingSprite;
    GlSprite dialShadowSprite;
    GlSprite days31RingSprite;
    GlSprite hourHandSprite;
    GlSprite hourHandAltSprite;
    GlSprite simpleAmbientHourHandSprite;
    GlSprite minuteHandSprite;
    GlSprite minuteHandAltSprite;
    GlSprite simpleAmbientMinuteHandSprite;
    GlSprite secondHandSprite;
    GlSprite secondPointerSprite;
    GlSprite secondShadowSprite;
    GlSprite batteryGaugeSprite;
    GlSprite airBaseSprite;
    GlSprite airPointerSprite;
    GlSprite selectionHighlightSprite;
    GlSprite poseOverlaySprite;
    long frameTime;
    long lastFrameTime;
    float frameDelta;
    PackageInfo packageInfo;
    /**
     * Squared radius of the central tap circle in screen-relative units. It is set in
     * onSurfaceChanged() and compared with px² + py² in onCommand().
     */
    float tapRadiusSquared;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    boolean simpleAmbient;
    /**
     * Starts at the idle rate. drawFrame() switches it between the two rates after each frame,
     * depending on animating.
     */
    int frameRate = idleFrameRate;
    /**
     * animating is recomputed on every frame. animatingPrevious lets drawFrame() reschedule the
     * tick only when that value flips, not on every frame.
     */
    boolean animating = false;
    boolean animatingPrevious = false;
    final  float sweepDuration = 1000;
    final float secondsPerRevolution = 60;
    final int hourSteps = 6;
    final int tickSteps = 30;
    final int dayCount = 35;
    /**
     * Degrees per date-ring slot: 360 / 35 ≈ 10.286. The day and weekday offsets are multiplied by
     * this to get the ring rotations.
     */
    final float dayStep = 360f / dayCount;
    private final int tickMillis = 1000;
    /**
     * Set when the minute changes, by the time-tick and clock broadcasts, and by some commands.
     * drawFrame() then recomputes the date and weekday offsets once and clears it.
     */
    boolean needsRedraw = false;
    /**
     * Set by onDataChanged(). drawFrame() clears it and calls invalidate() once more, so a further
     * frame is drawn with the new colours.
     */
    boolean needsReload = false;
    private Calendar calendar = Calendar.getInstance();
    int dayOfYear = -1;
    /**
     * While true, drawFrame() holds the hands at 9:10 on the current date. The mode ends after 60
     * seconds or on the next tap or cancel.
     */
    boolean poseMode = false;
    boolean wakeLockHeld = false;
    /**
     * How long the bottom-centre grid command keeps the screen awake, in ms. The lock itself is
     * acquired for one second longer, and drawFrame() releases it once it sees this much time has
     * passed.
     */
    int wakeLockTimeout = 60 * 1000;
    /**
     * True while a touch near the top has shifted the dial 45 pixels up. Any tap, any cancel, or
     * entering ambient mode shifts it back.
     */
    boolean dialRotated = false;
    /**
     * Replaced by the real surface size in onSurfaceChanged(). The tap math in onCommand() divides
     * by these values.
     */
    int screenWidth = 1280;
    int screenHeight = 768;
    boolean settingsDirty = false;
    /**
     * 0 means idle. 1 means the command grid is open: selectionHighlightSprite is drawn and the
     * next tap picks a region.
     */
    int touchState = 0;
    /**
     * Half the width of the grid's centre column and row, in screen-relative units: 0.135. The
     * grid lines therefore sit 13.5% of the screen size away from the centre.
     */
    float tapZone = 0.045f * 3;
    // '0' = no pending gesture, 'N' / 'B' = pending swipe command, 'L' = command already handled
    private char gestureState = '0';
    /**
     * Time of the last touch-down. drawFrame() runs a pending swipe command only after more than
     * one second has passed since then.
     */
    private long lastTouchTime;
    long wakeLockStartTime;
    /**
     * Guards the battery receiver, so registerReceivers() and unregisterReceivers() never register
     * or unregister it twice in a row.
     */
    private boolean receiversRegistered;
    private long poseStartTime;

    /**
     * Publishes a data item on the reply path. The random value (0 to 499) usually makes each
     * reply's content differ, and the data layer reports only items whose content changed.
     */
    private void sendWearMessage(){
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/cronosurfFromWear");
        putDataMapRequest.getDataMap().putInt("RxOK", (int)(Math.random()*500));
        Wearable.getDataClient(context).putDataItem(putDataMapRequest.asPutDataRequest());
    }
    /**
     * There is one engine per surface. It draws each frame, handles taps and reads incoming colour
     * data in onDataChanged().
     */
    private class WatchFaceEngine extends WatchFaceService.WatchFaceServiceEngine implements DataClient.OnDataChangedListener {
        /**
         * lastSecond is the current clock second and previousSecond is the one seen on the frame
         * before. The once-per-second work in drawFrame() runs only when the two differ.
         */
        private int lastSecond;
        private int previousSecond;
        private boolean zoneReceiverRegistered;

        /**
         * Self-rescheduling timer: message 0 calls tick(), which requests a frame and queues the
         * next message 0.
         */
        final Handler tickHandler = new EngineHandler(this);
        private float hourAngle=0;
        private float minuteAngle=0;
        private float secondAngle=0;
        private float dayAngle=15;
        private float weekAngle=15;
        /**
         * Fraction of a day added to the date ring: (hour − 12) / 24. It runs from −0.5 at
         * midnight to about 0.458 at 23:00, so the ring moves through each slot over the day.
         */
        private float hourOffset =0;
        private int lastMinute = -1;
        /**
         * Date-ring and weekday-ring positions, in slots. They keep their values between minutes
         * and are recomputed only when needsRedraw is set.
         */
        float dayOfMonthOffset = 0;
        float weekdayOffset = 0;
        /**
         * Only the time zone is ever set on this engine calendar. drawFrame() reads the outer
         * class's calendar instead.
         */
        private Calendar calendar = Calendar.getInstance();

        public WatchFaceEngine(WatchFaceService service) {
            super(service);
        }

        /**
         * Registered only while the face is visible. On a time zone change it updates the engine
         * calendar and requests a frame.
         */
        private final BroadcastReceiver zoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                calendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        /**
         * Registered for the whole engine life in onCreate(). A time tick, zone change or clock
         * change only marks the date rings for recomputation on the next frame.
         */
        private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                needsRedraw = true;
            }
        };

        /**
         * Runs on each handler message. It requests a frame and, only while visible and
         * interactive, queues the next tick after 200 ms (idle) or 25 ms (animating). When hidden
         * or in ambient mode the loop stops here.
         */
        private void tick() {
            invalidate();
            if (isVisible() && !isInAmbientMode()) {
                tickHandler.sendEmptyMessageDelayed(0, tickMillis / frameRate);
            }
        }

        /**
         * Each receiver has its own flag, so calling this on every visibility change registers
         * each one at most once.
         */
        private void registerReceivers() {
            if(!zoneReceiverRegistered){
                zoneReceiverRegistered = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                registerReceiver(zoneReceiver, filter);
            }
            if(!receiversRegistered) {
                receiversRegistered = true;
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }

        /**
         * Mirrors registerReceivers(): each receiver is unregistered only if its flag says it is
         * registered, and the flag is cleared first.
         */
        private void unregisterReceivers(){
            if(zoneReceiverRegistered) {
                zoneReceiverRegistered = false;
                unregisterReceiver(zoneReceiver);
            }
            if(receiversRegistered) {
                receiversRegistered = false;
                unregisterReceiver(batteryReceiver);
            }
        }

        /**
         * Drops any queued tick before starting a new loop, so two loops never run at once. The
         * loop starts only when the face is visible and not in ambient mode.
         */
        private void scheduleRedraw() {
            tickHandler.removeMessages(0);
            if (isVisible() && !isInAmbientMode()) {
                tickHandler.sendEmptyMessage(0);
            }
        }

        /**
         * Called for each frame. It runs a pending swipe command, reads the clock (or the 9:10
         * pose), does once-per-second and once-per-minute housekeeping, recomputes the date rings
         * when needed, draws the sprites back to front and then adjusts the frame rate.
         */
        @Override
        public void drawFrame() {
            super.drawFrame();
            boolean ambientMode = isInAmbientMode();
            simpleAmbient = ambientMode && settingFlags[2];
            animating = false;

            // A swipe command armed in onCommand() fires once the finger has stayed down for more
            // than a second. gestureState then becomes 'L', so the tap that ends the press does
            // not also pick a grid region.
            if((gestureState != '0') && ((System.currentTimeMillis() - lastTouchTime) > 1000)) {
                switch(gestureState) {
                    case 'B': // toggle black background
                        settingFlags[5] = !settingFlags[5];
                        preferencesEditor.putBoolean("W_blackBgnd", settingFlags[5]);
                        preferencesEditor.apply();
                        break;
                    case 'N': // toggle inverted rings
                        // Swaps directly between normal and inverted rings, skipping the
                        // nested-ring state that grid region 3 passes through.
                        if(altRingsInverted) {
                            altRingsInverted = false;
                            altRingsEnabled = false;
                        }
                        else {
                            altRingsInverted = true;
                            altRingsEnabled = true;
                        }
                        showToast(CronosurfGLWatchFace.this.context, getString(altRingsInverted ? R.string.hwface_inv_rings : R.string.hwface_norm_rings),false);
                        updateSpriteVisibility();
                        touchState = 0;
                        break;
                    default:
                        break;
                }
                gestureState = 'L';
            }

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // A fresh Calendar each frame gives the current time. The pose branch then overwrites
            // the hour and minute but keeps the seconds and milliseconds.
            CronosurfGLWatchFace.this.calendar = Calendar.getInstance();
            if(CronosurfGLWatchFace.this.poseMode) {
                CronosurfGLWatchFace.this.calendar.set(CronosurfGLWatchFace.this.calendar.get(Calendar.YEAR), CronosurfGLWatchFace.this.calendar.get(Calendar.MONTH), CronosurfGLWatchFace.this.calendar.get(Calendar.DAY_OF_MONTH), 9, 10);
                // Pose mode ends itself 60 seconds after it started. The wake lock taken when it
                // began lasts 65 seconds.
                if((System.currentTimeMillis() - poseStartTime) > 60 * 1000) {
                    CronosurfGLWatchFace.this.poseMode = false;
                    showToast(CronosurfGLWatchFace.this.context, "POSE MODE DISABLED", false);
                }
            }
            this.lastSecond = CronosurfGLWatchFace.this.calendar.get(Calendar.SECOND);
            float second;
            // Idle frames sweep smoothly: 12 s and 730 ms gives 12.73. Animated frames step in
            // fifths of a second: 730 ms → (int)(0.73 × 5) = 3 → 12 + 0.6 = 12.6.
            if(frameRate == idleFrameRate) {
                second = this.lastSecond + ((float) CronosurfGLWatchFace.this.calendar.get(Calendar.MILLISECOND)) / tickMillis;
            }
            else {
                second = this.lastSecond + ((int) (CronosurfGLWatchFace.this.calendar.get(Calendar.MILLISECOND)/(float)tickMillis*5))/ 5f;
            }
            // Everything in this block runs once per clock second, not once per frame.
            if (lastSecond != previousSecond) {
                previousSecond = lastSecond;
                long currentTime = System.currentTimeMillis();
                // Once per minute the date rings are marked for recomputation. The battery is also
                // polled while no broadcast has set a level yet (batteryLevel is still −1).
                if(CronosurfGLWatchFace.this.calendar.get(Calendar.MINUTE) != lastMinute) {
                    lastMinute = CronosurfGLWatchFace.this.calendar.get(Calendar.MINUTE);
                    needsRedraw = true;
                    if(batteryLevel < 0) {
                        refreshBatteryLevel();
                    }
                }
                if(wakeLockHeld && (currentTime - wakeLockStartTime) > wakeLockTimeout) {
                    wakeLockHeld = false;
                    // Wake locks count each acquire separately, so a single release may leave the
                    // lock held. The loop releases until none remain.
                    while (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
                // poseRequested is a static flag. When it is set, it is consumed here at most once
                // per second, starting a 60-second pose and waking the screen.
                if(CronosurfGLWatchFace.poseRequested) {
                    CronosurfGLWatchFace.poseRequested = false;
                    CronosurfGLWatchFace.this.poseMode = true;
                    CronosurfGLWatchFace.this.needsRedraw = true;
                    poseStartTime = System.currentTimeMillis();
                    CronosurfGLWatchFace.wakeLock.acquire(65000);
                    showToast(CronosurfGLWatchFace.this.context, "POSE MODE ENABLED", false);
                }

            }
            frameTime = System.currentTimeMillis();
            frameDelta = frameTime - lastFrameTime;
            lastFrameTime = frameTime;
            int dayOfYear = CronosurfGLWatchFace.this.calendar.get(Calendar.DAY_OF_YEAR);
            if (dayOfYear != CronosurfGLWatchFace.this.dayOfYear) {
                CronosurfGLWatchFace.this.dayOfYear = dayOfYear;
            }

            float minute = CronosurfGLWatchFace.this.calendar.get(Calendar.MINUTE) + second / 60;
            float hour = CronosurfGLWatchFace.this.calendar.get(Calendar.HOUR_OF_DAY) + minute / 60;
            // Folds the 24-hour value onto a 12-hour dial: 13:30 gives 13.5 → 1.5, and 1.5 × 30 =
            // 45°. A value of exactly 12 is left as it is, and 12 × 30 = 360° points the same way
            // as 0°.
            if (hour > 12) {
                hour %= 12;
            }
            // The date and weekday offsets change slowly, so they are recomputed only when
            // needsRedraw is set. Pose mode uses the 9:10 pose calendar; otherwise a new clock
            // reading is taken.
            if(needsRedraw) {
                needsRedraw = false;
                Calendar calendarSpec = poseMode ? CronosurfGLWatchFace.this.calendar : Calendar.getInstance();
                // Example: the 15th at 18:00 gives hourOffset = 6 / 24 = 0.25 and dayOfMonthOffset
                // = 14 + 0.25 = 14.25. That turns the date ring by −14.25 × 10.286 ≈ −146.6°.
                hourOffset = (calendarSpec.get(Calendar.HOUR_OF_DAY) - 12)/24f;
                dayOfMonthOffset = calendarSpec.get(Calendar.DAY_OF_MONTH) - 1 + hourOffset;
                // Only the 1st before noon goes negative. At 00:00 the value is 0 − 0.5 = −0.5,
                // which wraps to 34.5, half a slot before slot 0 on the 35-slot ring.
                if(dayOfMonthOffset < 0) {
                    dayOfMonthOffset += 35;
                }
                Calendar calStartOfMonth = Calendar.getInstance();
                calStartOfMonth.set(calendarSpec.get(Calendar.YEAR), calendarSpec.get(Calendar.MONTH), 1);
                // Weekday of the 1st of the month. Calendar numbers Sunday = 1 to Saturday = 7;
                // subtracting 1 and moving Sunday's 0 to 7 gives Monday = 1 to Sunday = 7.
                int dayOfWeek = calStartOfMonth.get(Calendar.DAY_OF_WEEK) - 1;
                if(dayOfWeek == 0) {
                    dayOfWeek = 7;
                }
                // In the Air layout the weekday ring shows only where the month starts (0 to 6
                // slots). In the standard layout it also moves with the date: a month starting on
                // Wednesday (3), on the 15th at 18:00, gives 2 + 14.25 = 16.25.
                if(airModel) {
                    weekdayOffset = dayOfWeek - 1;
                    if(weekdayOffset > 35) {
                        weekdayOffset = weekdayOffset % 35;
                    }
                    else if(weekdayOffset < 0) {
                        weekdayOffset = (weekdayOffset % 35) + 35;
                    }
                }
                else {
                    // Sums above 35 are brought back by one full turn of the ring, e.g. 6 + 30.25
                    // = 36.25 → 1.25.
                    weekdayOffset = dayOfWeek - 1 + dayOfMonthOffset;
                    if(weekdayOffset > 35) {
                        weekdayOffset = weekdayOffset - 35;
                    }
                }
            }
            hourAngle = hour;
            minuteAngle = minute;
            secondAngle = second;
            dayAngle = dayOfMonthOffset;
            weekAngle = weekdayOffset;

            // Sprites are drawn back to front between begin() and end(), so later draws cover
            // earlier ones.
            renderer.begin();
            if (ambientMode) {
                // The gauge is not animated in ambient mode, so its shown value snaps straight to
                // the real level.
                displayedBatteryLevel = batteryLevel;
                if (simpleAmbient) {
                    renderer.draw(simpleAmbientDialSprite);
                }
                else {
                    renderer.draw(ambientDialSprite);
                    renderer.draw(logoSprite);
                }
            }
            else {
                if(settingFlags[0]) {
                    // While the shown level is more than one percent away from the real one, it
                    // eases toward it and keeps animating true. That raises the frame rate to 40
                    // until the gauge settles.
                    if(Math.abs(batteryLevel - displayedBatteryLevel) > 1)
                    {
                        animating = true;
                        displayedBatteryLevel += app.resource.ValueEasing.ease(displayedBatteryLevel, batteryLevel, 1.0f, 240);
                    }
                    else
                    {
                        displayedBatteryLevel = batteryLevel;
                    }
                }

                // The background is skipped when the black-background flag (settingFlags[5]) or
                // the alternate rings are on, which leaves the black clear colour behind the dial.
                if(!settingFlags[5] && !altRingsEnabled) {
                    renderer.draw(backgroundSprite);
                }
                renderer.draw(dialSprite);
                renderer.draw(logoSprite);
            }

            if (simpleAmbient) {
                // Angles are in degrees: 30 per hour and 6 per minute or second. For example, 1.5
                // h → 45° and 12.6 s → 75.6°.
                simpleAmbientHourHandSprite.rotation = hourAngle * 30;
                renderer.draw(simpleAmbientHourHandSprite);
                simpleAmbientMinuteHandSprite.rotation = minuteAngle * 6;
                renderer.draw(simpleAmbientMinuteHandSprite);
            }
            else {
                renderer.draw(dialHilitesSprite);
                if (airModel) {
                    // In the Air layout, base and pointer turn together by the date position, e.g.
                    // 14.25 slots → +146.6°. This is the opposite sign to the date-ring rotation
                    // of the standard layout, and the date ring stays at 0°.
                    airBaseSprite.rotation = airPointerSprite.rotation = dayAngle * dayStep;
                    renderer.draw(airBaseSprite);
                    renderer.draw(airPointerSprite);
                }
                // Interactive frames draw the second hand with its offset shadow. The shadow is
                // drawn before the minute hand, so that hand lies over it.
                if (!ambientMode) {
                    if(altRingsEnabled) {
                        hourHandAltSprite.rotation = hourAngle * 30;
                        renderer.draw(hourHandAltSprite);

                        secondShadowSprite.rotation = secondAngle * 6;
                        renderer.draw(secondShadowSprite);
                        minuteHandAltSprite.rotation = minuteAngle * 6;
                        renderer.draw(minuteHandAltSprite);
                    }
                    else {
                        hourHandSprite.rotation = hourAngle * 30;
                        renderer.draw(hourHandSprite);

                        secondShadowSprite.rotation = secondAngle * 6;
                        renderer.draw(secondShadowSprite);
                        minuteHandSprite.rotation = minuteAngle * 6;
                        renderer.draw(minuteHandSprite);
                    }
                    secondHandSprite.rotation = secondAngle * 6;
                    renderer.draw(secondHandSprite);
                    secondPointerSprite.rotation = secondAngle * 6;
                    renderer.draw(secondPointerSprite);
                }
                else {
                    // Full ambient mode draws only the hour and minute hands, always with the
                    // alternate sprites, and no seconds.
                    hourHandAltSprite.rotation = hourAngle * 30;
                    renderer.draw(hourHandAltSprite);

                    minuteHandAltSprite.rotation = minuteAngle * 6;
                    renderer.draw(minuteHandAltSprite);
                }
                if(settingFlags[0]) {
                    // Battery gauge turns 3° per percent, so 100% turns it 300° and 50% turns it
                    // 150°.
                    batteryGaugeSprite.rotation = displayedBatteryLevel * 3;
                    renderer.draw(batteryGaugeSprite);
                }
                // A negative angle turns the date ring against the hands. The Air model keeps this
                // ring fixed and turns the air pointer instead.
                days31RingSprite.rotation = airModel ? 0 : (-dayAngle * dayStep);
                renderer.draw(days31RingSprite);
                // The weekday ring and its shadow turn together by the weekday offset, e.g. 16.25
                // slots → about −167.1°.
                dialShadowSprite.rotation = -weekAngle * dayStep;
                renderer.draw(dialShadowSprite);
                dialRingSprite.rotation = -weekAngle * dayStep;
                renderer.draw(dialRingSprite);

            }
            // The overlay stays on screen for as long as the bottom-centre grid command keeps the
            // wake lock.
            if (wakeLockHeld) {
                renderer.draw(poseOverlaySprite);
            }
            if(!ambientMode) {
                // The grid highlight appears only in interactive mode, while the grid is open
                // (touchState 1).
                if(touchState > 0) {
                    renderer.draw(selectionHighlightSprite);
                }
            }

            renderer.end();

            // When the state flips between idle and animating, the queued tick is replaced, so the
            // new delay (200 ms or 25 ms) takes effect at once rather than after the old one.
            frameRate = animating ? activeFrameRate : idleFrameRate;
            if(animating != animatingPrevious) {
                animatingPrevious = animating;
                tickHandler.removeMessages(0);
                tickHandler.sendEmptyMessageDelayed(0, tickMillis / frameRate);
            }
            if(needsReload) {
                needsReload = false;
                invalidate();
            }
        }

        /**
         * Runs when the surface is created or resized and rebuilds all GL state. drawFrame() needs
         * this to have run, because the renderer and every sprite are created here.
         */
        @Override
        public void onSurfaceChanged(int width, int height) {
            super.onSurfaceChanged(width, height);
            CronosurfGLWatchFace.this.screenWidth = width;
            CronosurfGLWatchFace.this.screenHeight = height;
            // Clears to opaque black and blends with GL_ONE / GL_ONE_MINUS_SRC_ALPHA, the
            // premultiplied-alpha form.
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GlShaders.init();
            GLES20.glViewport(0, 0, width, height);
            renderer = new GlRenderer();
            renderer.setSize(width, height);
            GLES20.glUseProgram(GlShaders.program);

            // All sizes are fractions of the surface width. On a 400-pixel screen the dial is 340
            // px and the short hands 53.55 px.
            float dialSize = width * 0.85f;
            float shortHandWidth = dialSize * 0.1575f;

            // The centre is static and is read by loadSprites() and createLogoSprites(), so it has
            // to be set before they run below.
            CronosurfGLWatchFace.centerX = width / 2.0f;
            CronosurfGLWatchFace.centerY = height / 2.0f;

            backgroundSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_bg1);
            backgroundSprite.size = width * 1.02f;
            backgroundSprite.x = CronosurfGLWatchFace.centerX;
            backgroundSprite.y = CronosurfGLWatchFace.centerY;

            days31RingSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hand_s);
            days31RingSprite.size = width;
            days31RingSprite.x = CronosurfGLWatchFace.centerX;
            days31RingSprite.y = CronosurfGLWatchFace.centerY;

            dialRingSprite = GlSprite.load(CronosurfGLWatchFace.this.context, settingFlags[4] ? R.drawable.watchface_full_dial_ring2 : R.drawable.watchface_full_dial_ring);
            dialRingSprite.size = width * 0.9328f;
            dialRingSprite.x = CronosurfGLWatchFace.centerX;
            dialRingSprite.y = CronosurfGLWatchFace.centerY;

            dialShadowSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_dial_shadow);
            dialShadowSprite.size = width * 0.9328f;
            dialShadowSprite.x = CronosurfGLWatchFace.centerX;
            dialShadowSprite.y = CronosurfGLWatchFace.centerY;
            dialShadowSprite.tinted = true;

            secondHandSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_dot);
            secondHandSprite.size = shortHandWidth;
            secondHandSprite.hand = true;
            secondHandSprite.x = CronosurfGLWatchFace.centerX;
            secondHandSprite.y = CronosurfGLWatchFace.centerY;

            secondPointerSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_dot_b);
            secondPointerSprite.size = shortHandWidth;
            secondPointerSprite.hand = true;
            secondPointerSprite.tinted = true;
            secondPointerSprite.x = CronosurfGLWatchFace.centerX;
            secondPointerSprite.y = CronosurfGLWatchFace.centerY;

            secondShadowSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_dialcap);
            secondShadowSprite.size = shortHandWidth;
            secondShadowSprite.hand = true;
            // The second-hand shadow is offset by 1% of the width on both axes, e.g. 4 px on a
            // 400-pixel screen.
            secondShadowSprite.x = CronosurfGLWatchFace.centerX + width * .01f;
            secondShadowSprite.y = CronosurfGLWatchFace.centerY + width * .01f;

            airBaseSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_outerring);
            airBaseSprite.size = shortHandWidth;
            airBaseSprite.hand = true;
            airBaseSprite.x = CronosurfGLWatchFace.centerX;
            airBaseSprite.y = CronosurfGLWatchFace.centerY;

            airPointerSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_outerring_b);
            airPointerSprite.size = shortHandWidth * 1.05f;
            airPointerSprite.hand = true;
            airPointerSprite.tinted = true;
            airPointerSprite.x = CronosurfGLWatchFace.centerX;
            airPointerSprite.y = CronosurfGLWatchFace.centerY;

            batteryGaugeSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_glow);
            batteryGaugeSprite.size = width * 0.065f;
            batteryGaugeSprite.gauge = true;
            batteryGaugeSprite.tinted = true;
            batteryGaugeSprite.x = CronosurfGLWatchFace.centerX;
            batteryGaugeSprite.y = CronosurfGLWatchFace.centerY;

            // Loads the ten layout-dependent sprites for the current model. It needs the
            // screenWidth and centre values set above.
            loadSprites(airModel);
            selectionHighlightSprite = GlSprite.load(CronosurfGLWatchFace.this.context, proEnabled ? R.drawable.watchface_full_tapzone_v1_p : R.drawable.watchface_full_tapzone_v1);
            selectionHighlightSprite.size = dialSize;
            selectionHighlightSprite.x = CronosurfGLWatchFace.centerX;
            selectionHighlightSprite.y = CronosurfGLWatchFace.centerY;

            poseOverlaySprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_pose);
            poseOverlaySprite.size = width;
            poseOverlaySprite.x = CronosurfGLWatchFace.centerX;
            poseOverlaySprite.y = CronosurfGLWatchFace.centerY;

            // (1/9)^2: radius of the central tap zone in relative screen units
            tapRadiusSquared = 0.012345679f;
            // Loads the logo and replaces the pose overlay loaded just above with the variant that
            // matches the logo setting.
            createLogoSprites();
        }

        /**
         * Starts the settings screen. NEW_TASK is added because the start comes from a service
         * context rather than an activity.
         */
        void openSettings() {
            Intent dialogIntent = new Intent(context, SettingsActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogIntent);
        }
        /**
         * Builds the static versionText and opens the dialog activity. When proEnabled is set, the
         * text also gives the battery temperature in °C and °F and the time since boot.
         */
        void showAbout() {
            String arch = System.getProperty("os.arch");
            // Architecture names longer than 12 characters are cut to their first 12.
            if(arch != null && arch.length() > 12) arch = arch.substring(0,12);
            long millis = SystemClock.elapsedRealtime();
            // Time since boot as hours and minutes, with hours not wrapped at 24: 90,061,000 ms →
            // 25 h 1 min → "25h01m".
            String time = String.format(Locale.US, "%02dh%02dm",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1));
            // Temperature example: 30.5 °C → 30.5 × 1.8 + 32 = 86.9 °F.
            versionText =
                    "Cronosurf\nBreeze&Air " + (proEnabled ? "Pro" : "") +
                    "\nv "+packageInfo.versionName + "  ("+ arch + ")" +
                    (proEnabled ? String.format(Locale.US, "\nWatch: %.1f\u2103/%.1f\u2109", batteryTemperature, batteryTemperature*1.8f+32) +
                    "\n\nTime since reboot:\n" + time
                            : "")+"\n\nCopyright 2016-2025";
            // Wakes the screen and keeps it on for 30 seconds while the dialog opens.
            CronosurfGLWatchFace.wakeLock.acquire(30000);
            Intent dialogIntent = new Intent(CronosurfGLWatchFace.this.context, WearDialog.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(dialogIntent);
            touchState = 0;
        }
        /**
         * This reloads the ten sprites that depend on the model. The dials take their tint from
         * altRingsEnabled and the hilites are always tinted; the other tints are set afterwards by
         * updateSpriteVisibility.
         */
        void loadSprites(boolean isAirModel) {
            // Same ratio as in onSurfaceChanged(): 0.85 × 0.1575 = 0.133875 of the width, so the
            // hands keep their size when the model is switched.
            float shortHandWidth = CronosurfGLWatchFace.this.screenWidth * 0.13387f;
            if (isAirModel) {
                ambientDialSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hand_h_airModel);
                hourHandSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hourmarks_airModel);
                hourHandAltSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hourmarks_airModel);
                minuteHandSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_minmarks_airModel);
                minuteHandAltSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_minmarks_airModel);
                dialSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_dial_scale_airModel);
                dialHilitesSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hand_m_airModel);
                simpleAmbientDialSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hand_h_alt_airModel);
                simpleAmbientHourHandSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hourmarks_simpleambient_airModel);
                simpleAmbientMinuteHandSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hand_s_simpleambient_airModel);
            }
            else {
                ambientDialSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hand_h);
                hourHandSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hourmarks);
                hourHandAltSprite = GlSprite.load(CronosurfGLWatchFace.this.context, 2131230868);
                minuteHandSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hourmarks_b);
                minuteHandAltSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_minmarks);
                dialSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_dial_scale);
                dialHilitesSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hand_m);
                simpleAmbientDialSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hand_h_alt);
                simpleAmbientHourHandSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_minmarks_simpleambient);
                simpleAmbientMinuteHandSprite = GlSprite.load(CronosurfGLWatchFace.this.context, R.drawable.watchface_full_hand_s_simpleambient);
            }
            ambientDialSprite.size = CronosurfGLWatchFace.this.screenWidth * 0.85f;
            ambientDialSprite.tinted = altRingsEnabled;
            ambientDialSprite.x = CronosurfGLWatchFace.centerX;
            ambientDialSprite.y = CronosurfGLWatchFace.centerY;
            simpleAmbientDialSprite.size = CronosurfGLWatchFace.this.screenWidth * 0.85f;
            simpleAmbientDialSprite.tinted = altRingsEnabled;
            simpleAmbientDialSprite.x = CronosurfGLWatchFace.centerX;
            simpleAmbientDialSprite.y = CronosurfGLWatchFace.centerY;
            dialHilitesSprite.size = CronosurfGLWatchFace.this.screenWidth * 0.85f;
            dialHilitesSprite.tinted = true;
            dialHilitesSprite.x = CronosurfGLWatchFace.centerX;
            dialHilitesSprite.y = CronosurfGLWatchFace.centerY;
            dialSprite.size = CronosurfGLWatchFace.this.screenWidth * 0.85f;
            dialSprite.tinted = altRingsEnabled;
            dialSprite.x = CronosurfGLWatchFace.centerX;
            dialSprite.y = CronosurfGLWatchFace.centerY;
            hourHandSprite.size = shortHandWidth;
            hourHandSprite.hand = true;
            hourHandSprite.x = CronosurfGLWatchFace.centerX;
            hourHandSprite.y = CronosurfGLWatchFace.centerY;
            hourHandAltSprite.size = shortHandWidth;
            hourHandAltSprite.hand = true;
            hourHandAltSprite.x = CronosurfGLWatchFace.centerX;
            hourHandAltSprite.y = CronosurfGLWatchFace.centerY;
            minuteHandSprite.size = shortHandWidth;
            minuteHandSprite.hand = true;
            minuteHandSprite.x = CronosurfGLWatchFace.centerX;
            minuteHandSprite.y = CronosurfGLWatchFace.centerY;
            minuteHandAltSprite.size = shortHandWidth;
            minuteHandAltSprite.hand = true;
            minuteHandAltSprite.x = CronosurfGLWatchFace.centerX;
            minuteHandAltSprite.y = CronosurfGLWatchFace.centerY;
            simpleAmbientHourHandSprite.size = shortHandWidth;
            simpleAmbientHourHandSprite.hand = true;
            simpleAmbientHourHandSprite.x = CronosurfGLWatchFace.centerX;
            simpleAmbientHourHandSprite.y = CronosurfGLWatchFace.centerY;
            simpleAmbientMinuteHandSprite.size = shortHandWidth;
            simpleAmbientMinuteHandSprite.hand = true;
            simpleAmbientMinuteHandSprite.x = CronosurfGLWatchFace.centerX;
            simpleAmbientMinuteHandSprite.y = CronosurfGLWatchFace.centerY;
        }
        /**
         * This only sets tint flags. The dials and logo follow altRingsEnabled, while hands, rings
         * and the tap zone follow altRingsInverted.
         */
        void updateSpriteVisibility() {
            simpleAmbientDialSprite.tinted = altRingsEnabled;
            ambientDialSprite.tinted = altRingsEnabled;
            logoSprite.tinted = altRingsEnabled;
            dialSprite.tinted = altRingsEnabled;
            minuteHandSprite.tinted = altRingsInverted;
            hourHandSprite.tinted = altRingsInverted;
            minuteHandAltSprite.tinted = altRingsInverted;
            hourHandAltSprite.tinted = altRingsInverted;
            simpleAmbientMinuteHandSprite.tinted = altRingsInverted;
            simpleAmbientHourHandSprite.tinted = altRingsInverted;
            airBaseSprite.tinted = altRingsInverted;
            secondHandSprite.tinted = altRingsInverted;
            dialRingSprite.tinted = altRingsInverted;
            days31RingSprite.tinted = altRingsInverted;
            selectionHighlightSprite.tinted = altRingsInverted;
        }
        /**
         * Moves each listed sprite 45 pixels up (negative offset) or back down. Offsets add up, so
         * calls must alternate; dialRotated records which state is active.
         */
        void shiftDial(boolean shiftUp) {
            int py = shiftUp ? -45 : 45;
            CronosurfGLWatchFace.this.backgroundSprite.y += py;
            CronosurfGLWatchFace.this.dialSprite.y += py;
            CronosurfGLWatchFace.this.logoSprite.y += py;
            CronosurfGLWatchFace.this.ambientDialSprite.y += py;
            CronosurfGLWatchFace.this.simpleAmbientDialSprite.y += py;
            CronosurfGLWatchFace.this.dialHilitesSprite.y += py;
            CronosurfGLWatchFace.this.dialRingSprite.y += py;
            CronosurfGLWatchFace.this.dialShadowSprite.y += py;
            CronosurfGLWatchFace.this.days31RingSprite.y += py;
            CronosurfGLWatchFace.this.hourHandSprite.y += py;
            CronosurfGLWatchFace.this.minuteHandSprite.y += py;
            CronosurfGLWatchFace.this.hourHandAltSprite.y += py;
            CronosurfGLWatchFace.this.minuteHandAltSprite.y += py;
            CronosurfGLWatchFace.this.secondHandSprite.y += py;
            CronosurfGLWatchFace.this.secondPointerSprite.y += py;
            CronosurfGLWatchFace.this.secondShadowSprite.y += py;
            CronosurfGLWatchFace.this.airBaseSprite.y += py;
            CronosurfGLWatchFace.this.airPointerSprite.y += py;
            CronosurfGLWatchFace.this.batteryGaugeSprite.y += py;
        }

        /**
         * Reads colour presets, the current index and the black-background flag from data items
         * whose path contains /cronosurfbreezedata. It applies the current colour, replies with
         * sendWearMessage(), and saves settings once after the whole buffer.
         */
        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            boolean colorsRead = false;
            Iterator<DataEvent> iterator = dataEvents.iterator();
            while (iterator.hasNext()) {
                DataEvent event = iterator.next();
                // Matching a substring of the URI accepts the item whatever node the URI names.
                if(event.getDataItem().getUri().toString().contains("/cronosurfbreezedata")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    // Each key falls back to the value already held, so an item that omits a key
                    // leaves that setting unchanged.
                    currentColorIndex = dataMapItem.getDataMap().getInt("currPresetColorIdx", currentColorIndex);
                    colorPresets[0] = dataMapItem.getDataMap().getInt("colorP0", colorPresets[0]);
                    colorPresets[1] = dataMapItem.getDataMap().getInt("colorP1", colorPresets[1]);
                    colorPresets[2] = dataMapItem.getDataMap().getInt("colorP2", colorPresets[2]);
                    colorPresets[3] = dataMapItem.getDataMap().getInt("colorP3", colorPresets[3]);
                    colorPresets[4] = dataMapItem.getDataMap().getInt("colorP4", colorPresets[4]);
                    settingFlags[5] = dataMapItem.getDataMap().getBoolean("blackBgnd", settingFlags[5]);
                    setRgbFromColor(colorPresets[currentColorIndex]);
                    invalidate();
                    // invalidate() draws one frame now, and needsReload makes that frame request
                    // one more.
                    needsReload = true;

                    sendWearMessage();
                    colorsRead = true;
                }

            }
            // Settings are written once per buffer, however many matching items it held.
            if (colorsRead) {
                saveSettings();
            }

        }

        /**
         * The logo sprite and the matching pose overlay are both chosen by settingFlags[3]. Each
         * is positioned only if its load returned a sprite.
         */
        void createLogoSprites() {
            CronosurfGLWatchFace.this.logoSprite = GlSprite.load(CronosurfGLWatchFace.this.context,
                    settingFlags[3] ? R.drawable.watchface_full_logo : R.drawable.watchface_full_logo_text);
            if (CronosurfGLWatchFace.this.logoSprite != null) {
                logoSprite.size = screenWidth * 0.85f;
                logoSprite.tinted = altRingsEnabled;
                logoSprite.x = centerX;
                logoSprite.y = centerY;
            }
            CronosurfGLWatchFace.this.poseOverlaySprite = GlSprite.load(CronosurfGLWatchFace.this.context,
                    settingFlags[3] ? R.drawable.watchface_full_pose_logo : 2131230925);
            if (CronosurfGLWatchFace.this.poseOverlaySprite != null) {
                poseOverlaySprite.size = CronosurfGLWatchFace.this.screenWidth;
                poseOverlaySprite.x = centerX;
                poseOverlaySprite.y = centerY;
            }
        }

        /**
         * inAmbientMode is static, so the block runs only on a real change. Entering ambient mode
         * drops the wake lock, closes the grid and puts a shifted dial back. scheduleRedraw() then
         * stops or restarts the tick loop either way.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientModeNow) {
            super.onAmbientModeChanged(inAmbientModeNow);
            if(inAmbientMode != inAmbientModeNow){
                inAmbientMode = inAmbientModeNow;
                if(inAmbientModeNow) {
                    while(wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    touchState = 0;
                    wakeLockHeld = false;
                    if(dialRotated) {
                        dialRotated = false;
                        shiftDial(false);
                    }
                }
                invalidate();
            }
            scheduleRedraw();
        }

        /**
         * Runs once per engine, before any surface exists. It loads settings, sets the watch face
         * style, registers the clock receiver and creates the shared wake lock; sprites are loaded
         * later, in onSurfaceChanged().
         */
        @Override
        public void onCreate(SurfaceHolder holder){
            super.onCreate(holder);
            // proEnabled is reset before loadSettings() runs, so loadSettings() takes the branch
            // that uses only the first default preset.
            CronosurfGLWatchFace.proEnabled = false;
            CronosurfGLWatchFace.this.context = CronosurfGLWatchFace.this;
            // Chosen by platform version: a newline before Android 11 (R) and an HTML break from R
            // on, matching the way showToast() builds its text.
            CronosurfGLWatchFace.lineBreak = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? "\n" : "<br/>";
            CronosurfGLWatchFace.this.preferences = PreferenceManager.getDefaultSharedPreferences(CronosurfGLWatchFace.this);
            CronosurfGLWatchFace.this.preferencesEditor = CronosurfGLWatchFace.this.preferences.edit();
            loadSettings();
            setWatchFaceStyle(
                    new WatchFaceStyle.Builder(CronosurfGLWatchFace.this)
                            .setCardPeekMode(1)
                            .setPeekOpacityMode(1)
                            .setBackgroundVisibility(0)
                            .setStatusBarGravity(Gravity.END | Gravity.TOP)
                            .setHotwordIndicatorGravity(Gravity.START | Gravity.TOP)
                            .setShowSystemUiTime(false)
                            .setAcceptsTapEvents(true)
                            .build());
            lastFrameTime = System.currentTimeMillis();
            // This receiver stays registered until onDestroy(), unlike the zone and battery
            // receivers, which follow visibility.
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            CronosurfGLWatchFace.this.registerReceiver(tickReceiver, intentFilter);
            PowerManager powerMgr = (PowerManager) CronosurfGLWatchFace.this.getSystemService(POWER_SERVICE);
            if (powerMgr != null) {
                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
                // Each acquire in this class passes a timeout, so the lock also expires on its
                // own.
                CronosurfGLWatchFace.wakeLock = powerMgr.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "CSBA-WatchFaceWakelockTag");
            }
            invalidate();
            try {
                CronosurfGLWatchFace.this.packageInfo = CronosurfGLWatchFace.this.getPackageManager().getPackageInfo(CronosurfGLWatchFace.this.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        /**
         * Saves settings, stops the tick loop, releases the wake lock and the GL shaders, and
         * unregisters the clock receiver that onCreate() registered.
         */
        @Override
        public void onDestroy() {
            saveSettings();
            tickHandler.removeMessages(0);
            while(wakeLock.isHeld()) {
                wakeLock.release();
            }
            GlShaders.release();
            CronosurfGLWatchFace.this.unregisterReceiver(tickReceiver);
            super.onDestroy();
        }

        /**
         * The receivers and the data-layer listener are held only while the face is visible. On
         * becoming visible, the logo and dial ring are rebuilt if their flags no longer match the
         * remembered values.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                registerReceivers();
                calendar.setTimeZone(TimeZone.getDefault());
                invalidate();
                Wearable.getDataClient(context).addListener(this);
                if(settingFlags[3] != CronosurfGLWatchFace.this.logoEnabled) {
                    CronosurfGLWatchFace.this.logoEnabled = settingFlags[3];
                    this.createLogoSprites();
                }
                if(settingFlags[4] != CronosurfGLWatchFace.this.modernDateRings) {
                    CronosurfGLWatchFace.this.modernDateRings = settingFlags[4];
                    CronosurfGLWatchFace.this.rebuildDial();
                }
            } else {
                unregisterReceivers();
                Wearable.getDataClient(context).removeListener(this);
            }
            scheduleRedraw();
        }

        /**
         * Handles touch commands in screen-relative coordinates centred on the screen (−0.5 to
         * 0.5). Command 0 records the touch and may shift the dial or arm a swipe command.
         * Commands 1 and 2 first undo a shift, wake lock or pose, and only command 2 can open the
         * grid or pick a region.
         */
        @Override
        public void onCommand(int command, int x, int y, long time) {
            // Example on a 400 × 400 screen: a touch at (300, 100) gives px = 100 / 400 = 0.25 and
            // py = −100 / 400 = −0.25.
            float px = (x - screenWidth / 2.0f) / screenWidth;
            float py = (y - screenHeight / 2.0f) / screenHeight;
            switch (command) {
                case 0:
                    lastTouchTime = System.currentTimeMillis();
                    switch(touchState) {
                        case 0: // idle
                            // When idle, a touch within 6% of the width either side of centre and
                            // more than 30% of the height above centre shifts the dial up. This
                            // needs the shift setting (settingFlags[1]) to be on.
                            if (settingFlags[1] && (px > -0.06f && px < 0.06f) && py < -0.3f) {
                                dialRotated = true;
                                shiftDial(true);
                            }
                            break;
                        case 1: // tap zone1
                            // With the grid open, a touch-down in the upper-right corner arms 'N'
                            // and one in the lower-right corner arms 'B'. drawFrame() runs the
                            // command only if the finger stays down for over a second.
                            if(py < -tapZone && px > tapZone) {
                                gestureState = 'N';
                            }
                            else if(py > tapZone && px > tapZone) {
                                gestureState = 'B';
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                case 2:
                    // Only the first matching state is undone per command. For example, with the
                    // dial shifted and a wake lock held, two taps are needed.
                    if (dialRotated) {
                        dialRotated = false;
                        shiftDial(false);
                    }
                    else if(wakeLockHeld) {
                        wakeLockHeld = false;
                        while(wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                    else if(poseMode) {
                        poseMode = false;
                        needsRedraw = true;
                        showToast(context, "POSE MODE DISABLED", false);
                        while(wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                    else if(command == 2 && (gestureState != 'L') && py > -0.5) {
                        if(touchState == 0) {
                            // Opens the grid if the tap lands within 1/9 of the screen of the
                            // centre. On 400 px, a tap at (430, 200) gives 0.075² ≈ 0.0056 <
                            // 0.0123.
                            float radiusSquared = px * px + py * py;
                            if (radiusSquared < tapRadiusSquared) {
                                touchState = 1;
                            }
                        }
                        else {

                            // Splits the screen into a 3 × 3 grid at ±tapZone. A value exactly on
                            // a boundary fails both tests and falls into the right column or
                            // bottom row, e.g. px = −0.135 gives region 3, 6 or 9.
                            int region;
                            if(py < -tapZone) { // top
                                if(px < -tapZone) {
                                    region = 1;
                                }
                                else if(px > -tapZone && px < tapZone) {
                                    region = 2;
                                }
                                else {
                                    region = 3;
                                }
                            }
                            else if(py > -tapZone && py < tapZone) { // middle
                                if(px < -tapZone) {
                                    region = 4;
                                }
                                else if(px > -tapZone && px < tapZone) {
                                    region = 5;
                                }
                                else {
                                    region = 6;
                                }
                            }
                            else { // bottom
                                if(px < -tapZone) {
                                    region = 7;
                                }
                                else if(px > -tapZone && px < tapZone) {
                                    region = 8;
                                }
                                else {
                                    region = 9;
                                }
                            }
                            switch (region) {
                                case 1: // top-left - colorPresets down
                                    if(CronosurfGLWatchFace.proEnabled) {
                                        currentColorIndex--;
                                        // Steps through the five presets with wrap-around: down
                                        // from index 0 goes to 4, and up from 4 goes to 0.
                                        if(currentColorIndex < 0) currentColorIndex = presetCount - 1;
                                        setRgbFromColor(colorPresets[currentColorIndex]);
                                    }
                                    break;
                                case 2: // top-center - colorPresets up
                                    if(CronosurfGLWatchFace.proEnabled) {
                                        currentColorIndex++;
                                        if(currentColorIndex >= presetCount) currentColorIndex = 0;
                                        setRgbFromColor(colorPresets[currentColorIndex]);
                                    }
                                    break;
                                // Cycles normal → nested (enabled) → inverted (enabled and
                                // inverted) → normal, then retints the sprites and shows the new
                                // mode's name.
                                case 3: // top-right - toggle nested rings & (invMode) alt ring colours
                                    if(altRingsEnabled) {
                                        if(altRingsInverted) {
                                            altRingsInverted = false;
                                            altRingsEnabled = false;
                                        }
                                        else {
                                            altRingsInverted = true;
                                        }
                                    }
                                    else {
                                        altRingsEnabled = true;
                                    }
                                    updateSpriteVisibility();
                                    showToast(context, getString(altRingsEnabled ? (altRingsInverted ? R.string.hwface_inv_rings : R.string.hwface_ring_nesting) : R.string.hwface_norm_rings),false);
                                    touchState = 0;
                                    break;
                                case 4: // center-left - settings
                                    openSettings();
                                    touchState = 0;
                                    break;
                                // Switches the layout, reloads its sprites and reapplies tints,
                                // because loadSprites() sets only some tint flags. needsRedraw
                                // recomputes the weekday offset, which is worked out differently
                                // per layout.
                                case 5: // center - toggle Air model
                                    touchState = 0;
                                    airModel = !airModel;
                                    loadSprites(airModel);
                                    updateSpriteVisibility();
                                    needsRedraw = true;
                                    break;
                                case 6: // center-right - about
                                    showAbout();
                                    touchState = 0;
                                    break;
                                case 7: // bottom-left - nothing
                                    touchState = 0;
                                    break;
                                case 8: // bottom-center - keep the screen awake for a while
                                    wakeLockHeld = true;
                                    wakeLockStartTime = System.currentTimeMillis();
                                    // The lock lasts wakeLockTimeout + 1 s. drawFrame() releases
                                    // it itself once more than wakeLockTimeout has passed, which
                                    // it checks once per clock second.
                                    CronosurfGLWatchFace.wakeLock.acquire(wakeLockTimeout + 1000);
                                    touchState = 0;
                                    break;
                                // Simple ambient is saved at once, while the other grid changes
                                // are written later by saveSettings().
                                case 9: // bottom-right - toggle simpleAmbient
                                    settingFlags[2] = !settingFlags[2];
                                    preferencesEditor.putBoolean("W_simpleambient", settingFlags[2]);
                                    preferencesEditor.apply();
                                    showToast(context, getString(settingFlags[2] ? R.string.hwface_simple_ambient : R.string.hwface_full_ambient),false);
                                    touchState = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Any tap or cancel clears the swipe state, ready for the next touch.
                    gestureState = '0';
            }
        }

        /**
         * Asks for a frame on each time tick. The handler loop is stopped in ambient mode, so
         * frames there come from calls such as this one.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }
    }

    /**
     * Holds the engine weakly, so queued messages do not keep a destroyed engine alive. Messages
     * that arrive after the engine is collected are dropped.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<WatchFaceEngine> engineRef;

        public EngineHandler(WatchFaceEngine engine) {
            engineRef = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            WatchFaceEngine engine = engineRef.get();
            if (engine != null) {
                switch (msg.what) {
                    case 0:
                        engine.tick();
                        break;
                }
            }
        }
    }

    /**
     * Cancels the previous toast so only one message shows at a time. Before Android 11 the text
     * view is recoloured white and the length is always short. From Android 11 the text is
     * coloured through HTML, because text toasts there give no view to recolour.
     */
    public static void showToast(Context context, String toastText, boolean longToast) {
        if (toast != null) {
            toast.cancel();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
            TextView messageView = toast.getView().findViewById(android.R.id.message);
            messageView.setTextColor(Color.WHITE);
            messageView.setGravity(Gravity.CENTER);
        } else {
            toast = Toast.makeText(
                    context,
                    android.text.Html.fromHtml("<font color='#ffffff'>"+toastText+"</font>", 0),
                    longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }
        toast.show();
    }
    /**
     * Splits an ARGB colour into 0–1 components and drops alpha: 0xFF00C8FF gives red 0, green 200
     * / 255 ≈ 0.784 and blue 1.0.
     */
    public static void setRgbFromColor(int color) {
        CronosurfGLWatchFace.colorRed = Color.red(color)/255.0f;
        CronosurfGLWatchFace.colorGreen = Color.green(color)/255.0f;
        CronosurfGLWatchFace.colorBlue = Color.blue(color)/255.0f;
    }
    /**
     * Reads saved settings into the static fields. Colours come from preferences only when
     * proEnabled is set; otherwise index 0 and the first default colour are used.
     */
    private void loadSettings() {
        if(proEnabled) {
            currentColorIndex = preferences.getInt("currColorIdx", 0);

            colorPresets[0] = preferences.getInt("colorP0", CronosurfGLWatchFace.presetColors[0]);
            colorPresets[1] = preferences.getInt("colorP1", CronosurfGLWatchFace.presetColors[1]);
            colorPresets[2] = preferences.getInt("colorP2", CronosurfGLWatchFace.presetColors[2]);
            colorPresets[3] = preferences.getInt("colorP3", CronosurfGLWatchFace.presetColors[3]);
            colorPresets[4] = preferences.getInt("colorP4", CronosurfGLWatchFace.presetColors[4]);
            settingFlags[5] = preferences.getBoolean("W_blackBgnd", false);
        }
        else {
            currentColorIndex = 0;
            colorPresets[0] = CronosurfGLWatchFace.presetColors[0];
        }
        airModel =  preferences.getBoolean("b_modelAir", false);
        setRgbFromColor(colorPresets[currentColorIndex]);
        settingFlags[0] = preferences.getBoolean("W_showBatAnalog", false);
        settingFlags[1] = preferences.getBoolean("W_shiftable", false);
        settingFlags[2] = preferences.getBoolean("W_simpleambient", false);
        // Each flag and its remembered copy are set together, so onVisibilityChanged() sees no
        // change until the flags are altered later.
        settingFlags[3] = this.logoEnabled = preferences.getBoolean("W_logo2", true);
        settingFlags[4] = this.modernDateRings = preferences.getBoolean("W_modernDateRings", true);
    }
    /**
     * Reloads the dial ring for the current dial-ring style (settingFlags[4]) and gives it the
     * same tint rule as updateSpriteVisibility().
     */
    void rebuildDial() {
        dialRingSprite = GlSprite.load(context, settingFlags[4] ? R.drawable.watchface_full_dial_ring2 : R.drawable.watchface_full_dial_ring);
        dialRingSprite.size = screenWidth * 0.9328f;
        dialRingSprite.x = CronosurfGLWatchFace.centerX;
        dialRingSprite.y = CronosurfGLWatchFace.centerY;
        dialRingSprite.tinted = altRingsInverted;
    }

    /**
     * Reads the last battery broadcast directly: registerReceiver with a null receiver returns the
     * sticky intent without registering anything. For example, level 45 on scale 50 gives 90%.
     * Without a usable reading, batteryLevel keeps its old value.
     */
    public void refreshBatteryLevel() {
        Intent batteryIntent = getBaseContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent == null ? -1 : batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent == null ? 100 : batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if(level >= 0 && scale > 0) {
            batteryLevel = (level*100) / scale;
        }
    }

    public CronosurfGLWatchFace() {}

    /**
     * Default colour presets in ARGB. A preset with no stored preference falls back to the
     * matching entry here.
     */
    public static final int[] presetColors = {
            0xFFFFB000,
            0xFFED2E3C,
            0xFF3DFF3D,
            0xFF00C8FF,
            0xFFFF7500,
    };
    static int presetCount = presetColors.length;
    /**
     * Working colour presets, filled by loadSettings() and onDataChanged(). Grid commands and
     * setRgbFromColor() calls index them with currentColorIndex.
     */
    public static int[] colorPresets = new int[5];
    public static int currentColorIndex;
    public static boolean airModel;
    public static boolean proEnabled = false;
    public static boolean poseRequested = false;

    static float centerX;
    static float centerY;
    static Toast toast;
    static float colorRed;
    static float colorGreen;
    static float colorBlue;
    static boolean inAmbientMode = false;
    /**
     * Settings flags by index: 0 battery gauge, 1 dial shift on touch, 2 simple ambient, 3 logo
     * variant, 4 dial-ring style, 5 black background. Their preference keys are in loadSettings().
     */
    public static boolean[] settingFlags = new boolean[6];
    static float batteryTemperature;
    public static float displayedBatteryLevel;
    /**
     * −1 until a reading arrives. While it stays negative, drawFrame() calls refreshBatteryLevel()
     * once a minute.
     */
    static int batteryLevel = -1;
    /**
     * One wake lock, created in onCreate() and shared by every engine. Each release site loops
     * until the lock is no longer held.
     */
    static PowerManager.WakeLock wakeLock;
    static String lineBreak;
    /**
     * Two flags give three ring modes: neither set is normal, enabled alone is nested, and both
     * set is inverted.
     */
    static boolean altRingsEnabled;
    static boolean altRingsInverted;
    static boolean charging = false;
    public static String versionText = "";

    /**
     * Registered only while the face is visible. It updates the charging state, level and
     * temperature. The temperature extra is in tenths of a degree, so 305 becomes 30.5 °C, and a
     * missing extra gives −0.1.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
            int scl = intent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            charging = (plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
            if(lvl >= 0 && scl > 0) {
                batteryLevel = (lvl * 100) / scl;
            }
            batteryTemperature = (float) (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0);
        }
    };

    /**
     * Each call creates a new engine, which shares this service's fields.
     */
    @Override
    public WatchFaceEngine onCreateEngine() {
        return new WatchFaceEngine(this);
    }

    /**
     * Writes the settings with apply(), which stores them asynchronously. The colour keys are
     * written only when proEnabled is set, matching loadSettings().
     */
    void saveSettings() {
        if(proEnabled) {
            preferencesEditor.putInt("currColorIdx", currentColorIndex);

            preferencesEditor.putInt("colorP0", colorPresets[0]);
            preferencesEditor.putInt("colorP1", colorPresets[1]);
            preferencesEditor.putInt("colorP2", colorPresets[2]);
            preferencesEditor.putInt("colorP3", colorPresets[3]);
            preferencesEditor.putInt("colorP4", colorPresets[4]);
        }
        preferencesEditor.putBoolean("b_modelAir", airModel);
        preferencesEditor.putBoolean("W_showBatAnalog", settingFlags[0]);
        preferencesEditor.putBoolean("W_shiftable", settingFlags[1]);
        preferencesEditor.putBoolean("W_simpleambient", settingFlags[2]);
        preferencesEditor.putBoolean("W_logo2", settingFlags[3]);
        preferencesEditor.putBoolean("W_modernDateRings", settingFlags[4]);
        preferencesEditor.apply();
    }
}
