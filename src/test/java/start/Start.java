/*
 * Starts the phone launcher, the live wallpaper and the watch face in Robolectric, plays only the
 * system's part (creating and sizing the surface, running frames or idle time) and prints what
 * each ends up showing instead of asserting. The phone test prints its view tree before and after
 * the surface and three frames, the wallpaper test its application listener and current screen,
 * and the watch test its visibility, ambient state and current colour preset.
 */
package start;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.privetro.cronosurfbreeze.android.AndroidLauncher;
import com.privetro.cronosurfbreeze.android.LiveWallpaperAndroid;
import com.privetro.cronosurfbreeze.wear.CronosurfGLWatchFace;
import com.privetro.cronosurfbreeze.wear.WatchFaceService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import gpu.Gpu;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each program as Android would and does only the OS's part (surface, frames), printing
 * what the screen holds. Run with: mvn test -Dtest=Start#phone (or #wallpaper, #watch).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void phone() {
        Activity launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        print("launched", launcher.getWindow().getDecorView());
        AndroidGraphics graphics = (AndroidGraphics) ((AndroidLauncher) launcher).getGraphics();
        Gpu.surface(graphics, 1080, 1920);
        Gpu.frames(graphics, 3);
        shadowOf(launcher.getMainLooper()).idle();
        print("after the surface and 3 frames", launcher.getWindow().getDecorView());
    }

    @Test
    public void wallpaper() throws ReflectiveOperationException {
        LiveWallpaperAndroid service = Robolectric.buildService(LiveWallpaperAndroid.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        Gpu.attach(engine);
        AndroidGraphics graphics = (AndroidGraphics) service.getLiveWallpaper().getGraphics();
        Gpu.surface(graphics, 1080, 1920);
        Gpu.frames(graphics, 3);
        System.out.println("wallpaper: " + service.getLiveWallpaper().getApplicationListener() + " shows "
                + ((com.badlogic.gdx.Game) service.getLiveWallpaper().getApplicationListener()).getScreen());
    }

    @Test
    public void watch() {
        CronosurfGLWatchFace face = Robolectric.buildService(CronosurfGLWatchFace.class).create().get();
        WatchFaceService.WatchFaceServiceEngine engine = ((WatchFaceService) face).onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 400, 400);
        // mReportedVisible is set first, as the system would, and only then is onVisibilityChanged
        // delivered.
        ReflectionHelpers.setField(engine, "mReportedVisible", true);
        engine.onVisibilityChanged(true);
        // One second of idle lets the face run its timer-driven frames before the state is
        // printed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("watch face: visible " + engine.isVisible() + ", ambient " + engine.isInAmbientMode()
                + ", colour preset " + Integer.toHexString(CronosurfGLWatchFace.colorPresets[CronosurfGLWatchFace.currentColorIndex]));
    }

    /**
     * Prints a heading, then the tree under the view, two more spaces of indent per level.
     */
    private static void print(String when, View view) {
        System.out.println("== " + when);
        print(view, "  ");
    }

    private static void print(View view, String indent) {
        // Any visibility other than VISIBLE, invisible and gone alike, is marked hidden.
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // Recurses into each child of a ViewGroup in order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
