/*
 * Runs the live wallpaper service much as the system would. start() binds the service, creates its
 * engine, attaches the fake GPU and brings up a 1080x1920 surface before drawing a frame. The
 * touch helpers send pointer events to the engine and then draw a frame so the face reacts. The
 * tests check the face's static state, the last clear colour, stored settings and the activities
 * it starts. The static fields and helpers are also used by LiveWallpaperSettingsTest. reset()
 * must run before each test because those static fields carry over between tests.
 */
package com.privetro.cronosurfbreeze.android;

import android.app.Application;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;

import com.privetro.cronosurfbreeze.R;

import app.watch.WatchFaceScreen;
import gpu.Gpu;
import gpu.ShadowGLES20Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The live wallpaper started, drawn and touched as the system does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveWallpaperTest.ClearColorGpu.class)
public class LiveWallpaperTest {
    /** The GPU stand-in, also keeping the last clear colour it was given. */
    @Implements(GLES20.class)
    public static class ClearColorGpu extends ShadowGLES20Device {
        /**
         * Null until glClearColor is called, so a null after a frame shows the face never cleared
         * to a solid colour.
         */
        public static float[] clear;

        @Implementation
        protected static void glClearColor(float r, float g, float b, float a) {
            clear = new float[]{r, g, b, a};
        }
    }

    /**
     * Set by reset() and start(); helpers that touch or draw need start() to have run, or engine
     * and graphics are null.
     */
    public static Application app;
    public static LiveWallpaperAndroid service;
    public static WallpaperService.Engine engine;
    public static AndroidGraphics graphics;

    /** Resets what a new wallpaper process would start with. */
    @Before
    public void setUp() {
        reset();
    }

    /**
     * Resets the static face fields and the recorded clear colour so that no test sees state left
     * by a test that ran before it.
     */
    public static void reset() {
        app = RuntimeEnvironment.getApplication();
        WatchFaceScreen.interactionLocked = false;
        WatchFaceScreen.targetHandAngle = 0;
        WatchFaceScreen.batHighlighted = false;
        ClearColorGpu.clear = null;
    }

    /** Binds the wallpaper service, creates its engine's 1080x1920 surface and draws a frame. */
    public static WatchFaceScreen start() throws ReflectiveOperationException {
        service = Robolectric.buildService(LiveWallpaperAndroid.class).create().get();
        engine = service.onCreateEngine();
        // The fake GPU has to be attached before the surface is created, because creating the
        // surface runs the game's setup, which loads textures and shaders.
        Gpu.attach(engine);
        graphics = (AndroidGraphics) service.getLiveWallpaper().getGraphics();
        Gpu.surface(graphics, 1080, 1920);
        Gpu.frames(graphics, 1);
        return (WatchFaceScreen) ((Game) service.getLiveWallpaper().getApplicationListener()).getScreen();
    }

    /** A touch event with one pointer per (x, y) pair, in screen pixels. */
    public static void touch(int action, float... xy) {
        // Each pointer takes two values, so an odd last value is ignored. For example, four values
        // make two pointers with ids 0 and 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The event goes straight to the engine's onTouchEvent, the way the system hands touches
        // to a wallpaper engine.
        engine.onTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A tap at a point of the face's world space (origin at the screen centre, 2.25 px a unit). */
    public static void tap(float x, float y) {
        // World y grows upward and screen y downward, hence the minus. For example, (149, -149)
        // maps to 540 + 335.25 = 875.25 and 960 + 335.25 = 1295.25.
        touch(MotionEvent.ACTION_DOWN, 540 + x * 2.25f, 960 - y * 2.25f);
        touch(MotionEvent.ACTION_UP, 540 + x * 2.25f, 960 - y * 2.25f);
        Gpu.frames(graphics, 1);
    }

    /** A one-finger drag by (dx, dy) screen pixels from the centre, released. */
    public static void drag(float dx, float dy) {
        // The drag starts at the screen centre, so dx and dy are the finger's travel in screen
        // pixels, not in world units.
        touch(MotionEvent.ACTION_DOWN, 540, 960);
        touch(MotionEvent.ACTION_MOVE, 540 + dx, 960 + dy);
        touch(MotionEvent.ACTION_UP, 540 + dx, 960 + dy);
        Gpu.frames(graphics, 1);
    }

    /** Two fingers 200 px apart that end 200 * factor px apart, released. */
    public static void pinch(float factor) {
        touch(MotionEvent.ACTION_DOWN, 440, 960);
        // The index shifted into the action marks pointer 1 as the second finger going down. The
        // fingers start 200 px apart, at 440 and 640.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 440, 960, 640, 960);
        // Both fingers move apart around x = 540. For factor 1.5 they end at 390 and 690, 300 px
        // apart.
        touch(MotionEvent.ACTION_MOVE, 540 - 100 * factor, 960, 540 + 100 * factor, 960);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 540 - 100 * factor, 960, 540 + 100 * factor, 960);
        touch(MotionEvent.ACTION_UP, 540 - 100 * factor, 960);
        Gpu.frames(graphics, 1);
    }

    /**
     * Reads a private field declared on the object's own class. A field inherited from a
     * superclass is not found and throws NoSuchFieldException.
     */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void savedPreferencesAreAppliedAndTheFaceIsDrawn() throws Exception {
        // Background type 0 with a single colour must reach the first frame as the clear colour,
        // with each byte divided by 255. For example, 0x33 becomes 0.2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bgrndTypeLite", "0")
                .putInt("intcolSingle", 0xFF336699).putString("modelSetting", "2").putBoolean("showBatAnalog", true)
                .putBoolean("logo2", false).putBoolean("modernDateRings", false).putBoolean("blackBgnd", true).commit();
        WatchFaceScreen screen = start();
        assertArrayEquals(new float[]{0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1}, ClearColorGpu.clear, 1e-6f);
        assertEquals(app.getResources().getInteger(R.integer.defGradientTop), WatchFaceScreen.primaryColorArgb);
        assertEquals(app.getResources().getInteger(R.integer.defGradientBottom), WatchFaceScreen.secondaryColorArgb);
        assertTrue(WatchFaceScreen.airModel && WatchFaceScreen.spinEnabled && WatchFaceScreen.blackBackground);
        assertFalse(WatchFaceScreen.logoAlt || WatchFaceScreen.modernRing);
        java.util.Calendar now = java.util.Calendar.getInstance();
        // The hour value is hours plus minutes over 60, modulo 12. For example, 14:30 gives 2.5.
        // The 0.02 tolerance is about 1.2 minutes.
        assertEquals((now.get(java.util.Calendar.HOUR_OF_DAY) + now.get(java.util.Calendar.MINUTE) / 60f) % 12,
                (float) field(screen, "hoursValue"), 0.02f);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bgrndTypeLite", "1")
                .putInt("intcolGradientTop", 0xFF0000FF).putInt("intcolGradientBottom", 0xFFFF0000).commit();
        ClearColorGpu.clear = null;
        screen = start();
        // A gradient background is drawn as a sprite, so no clear colour is set and the value
        // stays null.
        assertNull(ClearColorGpu.clear);
        float[] corners = ((Sprite) field(screen, "backgroundSprite")).getVertices();
        // In a libGDX Sprite's vertices, index 7 is the second vertex's colour (top-left) and
        // index 17 is the fourth (bottom-right). They hold the top blue and the bottom red.
        assertEquals(Color.BLUE.toFloatBits(), corners[7], 0);
        assertEquals(Color.RED.toFloatBits(), corners[17], 0);

        graphics.onSurfaceChanged(Gpu.GL, 1920, 1080);
        Gpu.frames(graphics, 1);
        Sprite gradient = (Sprite) field(screen, "backgroundSprite");
        // Integer arithmetic: 455 * 1920 = 873600, and dividing by 1080 gives 808. The landscape
        // width must be exactly that, and the height must be 455 * 1.2 = 546.
        assertEquals(455 * 1920 / 1080, gradient.getWidth(), 0);
        assertEquals(455 * 1.2f, gradient.getHeight(), 1e-3f);
        // A picture loaded twice, then the app's dispose: no texture or shader is left.
        WatchFaceScreen.bgImageEnabled = true;
        WatchFaceScreen.bgImagePath = new File("src/main/assets/white.png").getAbsolutePath();
        // Setting bgImagePending before each frame makes the face load the picture again. The
        // check afterwards shows the second load does not leave the first texture behind.
        for (int i = 0; i < 2; i++) {
            WatchFaceScreen.bgImagePending = true;
            Gpu.frames(graphics, 1);
        }
        assertNotNull(field(screen, "bgTexture"));
        service.getLiveWallpaper().getApplicationListener().dispose();
        // After dispose the counts of managed textures and shader programs must both fall to zero.
        assertEquals(0, Texture.getNumManagedTextures());
        assertEquals(0, ShaderProgram.getNumManagedShaderPrograms());
    }

    @Test
    public void editModeButtonsMoveAndScaleTheFaceAndTheSizeIsKept() throws Exception {
        start();
        // The tap at the centre shows the edit buttons. The next tap opens LiveWallpaperSettings,
        // and the tap at (0, -174) opens the launcher activity.
        tap(0, 0);
        tap(149, -149);
        assertEquals(LiveWallpaperSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap(0, -174);
        assertEquals(AndroidLauncher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tap(149, 149);
        // Screen y grows downward, so dragging 100 px down moves the face to a negative world y
        // offset.
        drag(200, 100);
        assertEquals(100, WatchFaceScreen.offsetX, 0);
        assertEquals(-50, WatchFaceScreen.offsetY, 0);
        pinch(1.5f);
        assertEquals(0.93f, WatchFaceScreen.faceScale, 1e-4f);

        // Clearing the statics and starting again shows that the offset and scale are read back
        // from storage, not kept in memory.
        WatchFaceScreen.offsetX = WatchFaceScreen.offsetY = 0;
        WatchFaceScreen.faceScale = WatchFaceScreen.defaultScale;
        start();
        assertEquals(100, WatchFaceScreen.offsetX, 0);
        assertEquals(0.93f, WatchFaceScreen.faceScale, 1e-4f);

        ((AndroidWallpaperListener) service.getLiveWallpaper().getApplicationListener()).previewStateChange(true);
        drag(-200, 0);
        assertEquals(0, WatchFaceScreen.offsetX, 0);
    }

    @Test
    public void batteryBroadcastSetsTheTargetAndFramesEaseTheBug() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showBatAnalog", true).commit();
        WatchFaceScreen screen = start();
        // A level of 45 out of 50 is 90 percent, and the test expects a target angle of 90. A USB
        // plug state turns on the battery highlight.
        service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, WatchFaceScreen.targetHandAngle, 0);
        assertTrue(WatchFaceScreen.batHighlighted);
        // Draws up to ten frames until the hand starts moving. Requiring it to be still under 90
        // then shows the hand eases toward the target instead of jumping there.
        for (int i = 0; i < 10 && (float) field(screen, "handAngle") == 0; i++) Gpu.frames(graphics, 1);
        assertTrue((float) field(screen, "handAngle") < 90);
        Gpu.frames(graphics, 30);
        assertEquals(90, (float) field(screen, "handAngle"), 0);
        // A broadcast whose plugged value is 0 must turn the highlight off.
        service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WatchFaceScreen.batHighlighted);
    }
}
