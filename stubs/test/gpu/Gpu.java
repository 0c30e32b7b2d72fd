// Stand-in for the OS's part of rendering, which Robolectric never runs: the wallpaper system's
// engine connection, and the GL thread that brings up a libGDX surface and draws its frames (here on
// the test thread).
package gpu;

import android.service.wallpaper.WallpaperService;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import java.lang.reflect.Field;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class Gpu {
    /** The GL10 the renderer callbacks get: it answers only the version query. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(Gpu.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) ->
                    method.getName().equals("glGetString") ? (((Integer) args[0]) == GL10.GL_VERSION ? "OpenGL ES 2.0" : "") : null);

    /**
     * Gives the engine the system's connection object, as the wallpaper manager does when it
     * binds the service (not a preview), and creates the engine's surface.
     */
    public static void attach(WallpaperService.Engine engine) throws ReflectiveOperationException {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Class<?> wrapper = Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper");
        Object connection = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapper);
        Field field = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        field.setAccessible(true);
        field.set(engine, connection);
        engine.onSurfaceCreated(engine.getSurfaceHolder());
    }

    /** Creates the surface (which runs the listener's create) and sizes it. */
    public static void surface(AndroidGraphics graphics, int width, int height) {
        graphics.onSurfaceCreated(GL, null);
        graphics.onSurfaceChanged(GL, width, height);
    }

    /** Draws frames, as the GL thread does while the surface lives. */
    public static void frames(AndroidGraphics graphics, int count) {
        for (int i = 0; i < count; i++) graphics.onDrawFrame(GL);
    }
}
