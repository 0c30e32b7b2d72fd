package com.privetro.cronosurfbreeze.android;

import android.app.ActivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.watch.WatchGame;
import gpu.Gpu;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts AndroidLauncher as Android does and does the OS's part (surface, frames, touches, keys). */
public class Phone {
    public final ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
    public final AndroidLauncher app = controller.get();
    public final AndroidGraphics g = (AndroidGraphics) app.getGraphics();
    public WatchGame game;

    /** Brings up the GL surface (WatchGame.create) and draws the first frame. */
    public Phone surface(int width, int height) {
        Gpu.surface(g, width, height);
        game = (WatchGame) app.getApplicationListener();
        frame();
        return this;
    }

    public void frame() {
        Gpu.frames(g, 1);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screen point of a point of the dial's world (its centre is the origin), through the game's camera. */
    public float[] at(float x, float y) {
        Vector3 v = ((OrthographicCamera) get(game, "camera")).project(new Vector3(x, y, 0));
        return new float[]{v.x, g.getHeight() - v.y};
    }

    /** Screen point of the centre of one of the game's hit areas. */
    public float[] in(String area) {
        Rectangle r = get(game, area);
        return at(r.x + r.width / 2, r.y + r.height / 2);
    }

    public void touch(int action, float[] p) {
        long t = SystemClock.uptimeMillis();
        g.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0], p[1], 0));
    }

    public void tap(float[] p) {
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
        frame();
    }

    /** Opens the dial menu with a tap at the centre, then taps one of its cells. */
    public void menu(String cell) {
        tap(at(0, 0));
        tap(in(cell));
    }

    /** Holds a point for just over a second, then lifts the finger. */
    public void hold(float[] p) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, p);
        frame();
        Thread.sleep(1100);
        frame();
        touch(MotionEvent.ACTION_UP, p);
        frame();
    }

    public void key(int code) {
        g.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        g.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frame();
    }

    /** Windows on screen: the options menu panel adds one. */
    public int windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getWindowManager())).getViews().size();
    }

    /** Sets the running processes: the app's own and, while the live wallpaper runs, its ":cslwp" one. */
    public void wallpaperRunning(boolean wallpaper) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        list.add(new ActivityManager.RunningAppProcessInfo("com.privetro.cronosurfbreeze", 1, null));
        if (wallpaper)
            list.add(new ActivityManager.RunningAppProcessInfo("com.privetro.cronosurfbreeze:cslwp", 2, null));
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(list);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
