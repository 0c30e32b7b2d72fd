package com.privetro.cronosurfbreeze.wear;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts CronosurfGLWatchFace and drives its engine as the watch does, recording what is drawn. */
class Watch {
    static final int SIZE = 400;
    final CronosurfGLWatchFace face;
    final WatchFaceService.WatchFaceServiceEngine engine;
    final List<GlSprite> drawn = new ArrayList<>();
    int frames;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    Watch() {
        // The face keeps its state in statics, which outlive an earlier test's face.
        CronosurfGLWatchFace.inAmbientMode = CronosurfGLWatchFace.poseRequested = false;
        CronosurfGLWatchFace.altRingsEnabled = CronosurfGLWatchFace.altRingsInverted = false;
        CronosurfGLWatchFace.settingFlags[5] = false;
        CronosurfGLWatchFace.batteryLevel = -1;
        CronosurfGLWatchFace.displayedBatteryLevel = 0;
        face = Robolectric.buildService(CronosurfGLWatchFace.class).create().get();
        engine = face.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
        face.renderer = new GlRenderer() {
            @Override
            void begin() {
                frames++;
                drawn.clear();
                super.begin();
            }

            @Override
            void draw(GlSprite sprite) {
                drawn.add(sprite);
                super.draw(sprite);
            }
        };
        face.renderer.setSize(SIZE, SIZE);
        show(true);
    }

    /** The wallpaper system reports the face shown or hidden. */
    void show(boolean visible) {
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
        idle(0);
    }

    void stop() {
        show(false);
        engine.onDestroy();
    }

    void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    void broadcast(String action) {
        face.sendBroadcast(new Intent(action));
        idle(0);
    }

    /** A touch at px, py of the screen size from the centre, on whole pixels as the screen reports them. */
    void touch(int action, float px, float py) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, Math.round(SIZE / 2f + px * SIZE), Math.round(SIZE / 2f + py * SIZE), 0));
        idle(0);
    }

    void tap(float px, float py) {
        touch(MotionEvent.ACTION_DOWN, px, py);
        touch(MotionEvent.ACTION_UP, px, py);
    }

    /** Opens the 3x3 zone with a centre tap and taps region 1..9 (row by row). */
    void zone(int region) {
        tap(0, 0);
        tap(((region - 1) % 3 - 1) * 0.3f, ((region - 1) / 3 - 1) * 0.3f);
    }

    /** Holds region 1..9 of the open zone past one second; the release comes after a frame. */
    void hold(int region) throws InterruptedException {
        float px = ((region - 1) % 3 - 1) * 0.3f, py = ((region - 1) / 3 - 1) * 0.3f;
        touch(MotionEvent.ACTION_DOWN, px, py);
        Thread.sleep(1050);
        idle(250);
        touch(MotionEvent.ACTION_UP, px, py);
    }
}
