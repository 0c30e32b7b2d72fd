/*
 * Runs the watch face as a libGDX live wallpaper. onCreateApplication copies saved preferences
 * into WatchFaceScreen's static fields, starts the renderer with a WallpaperEventListener,
 * installs a WallpaperNavigator for taps on the face, and registers a battery receiver. On each
 * battery broadcast the receiver writes charging state and battery percentage into
 * WatchFaceScreen, and onDestroy unregisters it. The static default colours also serve as
 * fallbacks in LiveWallpaperSettings.
 */
package com.privetro.cronosurfbreeze.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.privetro.cronosurfbreeze.R;

import app.watch.WallpaperCore;
import app.watch.WatchFaceScreen;

public class LiveWallpaperAndroid extends AndroidLiveWallpaperService {
    static int defaultColor = Color.BLACK;
    /**
     * Works out to rgb(84, 52, 4); LiveWallpaperSettings uses it as fallback for the bottom
     * gradient colour.
     */
    static int defaultBottomColor = Color.rgb(0x42 + 0x12, 0x42 - 0x0E, 0x42 - 0x3E);
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent batteryStatus) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC, USB or wireless power counts as charging; 0 (unplugged) or a missing extra
            // (-1) gives false.
            boolean isCharging = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) || (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) || (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);

            WatchFaceScreen.batHighlighted = isCharging;
            // Skips broadcasts without level or with a zero scale, which also avoids dividing by
            // zero.
            if (level >= 0 && scale > 0) {
                // Stores battery percent: level 50 with scale 200 gives 25.0.
                WatchFaceScreen.targetHandAngle = ((float) (level * 100) / scale);
            }
        }
    };

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // Compass, wake lock and accelerometer stay off, while touch events are passed to the
        // wallpaper.
        config.useCompass = false;
        config.useWakelock = false;
        config.useAccelerometer = false;
        config.getTouchEventsForLiveWallpaper = true;
        WatchFaceScreen.bgImageEnabled = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // bgImageEnabled was just set false, so the key read is bgrndTypeLite; the stored text is
        // parsed as an int, and non-numeric text throws NumberFormatException.
        WatchFaceScreen.backgroundMode = Integer.parseInt(sharedPref.getString((WatchFaceScreen.bgImageEnabled) ? "bgrndType" : "bgrndTypeLite", "0"));
        WatchFaceScreen.singleColorArgb = sharedPref.getInt("intcolSingle", getResources().getInteger(R.integer.defSingle));
        // clearColor is derived from singleColorArgb, so it must follow the read above.
        com.badlogic.gdx.graphics.Color.argb8888ToColor(WatchFaceScreen.clearColor, WatchFaceScreen.singleColorArgb);
        WatchFaceScreen.primaryColorArgb = sharedPref.getInt("intcolGradientTop", getResources().getInteger(R.integer.defGradientTop));
        WatchFaceScreen.secondaryColorArgb = sharedPref.getInt("intcolGradientBottom", getResources().getInteger(R.integer.defGradientBottom));
        WatchFaceScreen.airModelMode = Integer.parseInt(sharedPref.getString("modelSetting", "0"));
        WatchFaceScreen.spinEnabled = sharedPref.getBoolean("showBatAnalog", false);
        WatchFaceScreen.logoAlt = sharedPref.getBoolean("logo2", true);
        WatchFaceScreen.modernRing = sharedPref.getBoolean("modernDateRings", true);
        WatchFaceScreen.blackBackground = sharedPref.getBoolean("blackBgnd", false);
        // All WatchFaceScreen fields are set before initialize, so the renderer starts from the
        // saved settings.
        initialize(new WallpaperEventListener(), config);
        WatchFaceScreen.setActionListener(new WallpaperNavigator(getApplicationContext()));
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registering.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        // The receiver exists once onCreateApplication has run, with the first engine's surface.
        if (getLiveWallpaper() != null)
            unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    private static class WallpaperEventListener extends WallpaperCore implements AndroidWallpaperListener {
        @Override
        public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {}

        @Override
        public void previewStateChange(boolean isPreview) {
            // In preview, interaction with the face is locked.
            WatchFaceScreen.interactionLocked = isPreview;
        }

        @Override
        public void iconDropped(int x, int y) {}
    }

    /**
     * Turns face taps into activity launches; the flags are needed because these start from a
     * service rather than an activity.
     */
    private class WallpaperNavigator implements WatchFaceScreen.FaceActionListener {
        Context context;
        Handler handler = new Handler();

        private WallpaperNavigator(Context context) {
            this.context = context;
        }

        @Override
        public void onSettingsClick() {
            Intent intent = new Intent(getApplicationContext(), LiveWallpaperSettings.class);
            // CLEAR_TASK with NEW_TASK opens settings as the only activity in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void onAppClick() {
            Intent intent = new Intent(context, AndroidLauncher.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        }
    }
}
