/*
 * Runs a watch face as a live wallpaper. In onCreate the engine registers for screen and
 * minute-tick broadcasts. It creates the EGL display, config and context once on the first
 * surface, and a window surface on each surface it is given. It marks the surface ready only in
 * onSurfaceChanged, which also calls the subclass's size hook and requests a frame. Frames are
 * posted to the main looper, drawn through drawFrame and swapped; onSurfaceDestroyed and onDestroy
 * undo these steps in reverse. Subclasses supply the engine and override the empty hooks at the
 * end.
 */
package com.privetro.cronosurfbreeze.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The base that joins a GL watch face to Android's wallpaper service. Its engine brings up
 * OpenGL ES 2 on the engine's surface, draws a frame on request and swaps, turns touches into
 * commands (0 touch, 1 cancel, 2 tap), enters ambient mode while the screen is off and ticks
 * once a minute.
 */
public abstract class WatchFaceService extends WallpaperService {

    /**
     * Narrowed so each subclass returns its own WatchFaceServiceEngine.
     */
    @Override
    public abstract WatchFaceServiceEngine onCreateEngine();

    public abstract class WatchFaceServiceEngine extends Engine {
        private final WatchFaceService service;
        /**
         * Posting here runs every frame on the main thread.
         */
        private final Handler frameHandler = new Handler(Looper.getMainLooper());
        private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLConfig eglConfig;
        private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        private boolean surfaceReady;
        /**
         * True from the moment a frame is posted until it runs, which lets invalidate() merge
         * requests.
         */
        private boolean framePending;
        private boolean ambientMode;
        WatchFaceStyle watchFaceStyle;

        private final Runnable frame = new Runnable() {
            @Override
            public void run() {
                // Cleared before drawing so that an invalidate() from inside drawFrame posts the
                // next frame instead of being dropped.
                framePending = false;
                // A frame posted before the surface is sized, or after it is destroyed, is
                // skipped.
                if (surfaceReady) {
                    drawFrame();
                    EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                }
            }
        };

        /**
         * The screen turning off is the watch's ambient mode; the time tick arrives once a minute.
         */
        private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    onTimeTick();
                    // The tick returns here so it never counts as a screen change.
                    return;
                }
                boolean screenOff = Intent.ACTION_SCREEN_OFF.equals(action);
                // SCREEN_ON gives false; the hook runs only on a real change, so a repeated
                // broadcast of the same state is ignored.
                if (screenOff != ambientMode) {
                    ambientMode = screenOff;
                    onAmbientModeChanged(screenOff);
                }
            }
        };

        public WatchFaceServiceEngine(WatchFaceService service) {
            this.service = service;
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_TIME_TICK);
            // Paired with the unregister in onDestroy, which must run once for this registration.
            service.registerReceiver(screenReceiver, filter);
        }

        @Override
        public void onDestroy() {
            // A frame still queued would otherwise draw after the context is gone.
            frameHandler.removeCallbacks(frame);
            service.unregisterReceiver(screenReceiver);
            // Skipped when no surface was ever created, since the display is set up only there.
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglTerminate(eglDisplay);
                eglDisplay = EGL14.EGL_NO_DISPLAY;
            }
            super.onDestroy();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Display, config and context live as long as the engine; only the window surface is
            // made anew each time.
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
                eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
                int[] configAttribs = {
                        EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] configCount = new int[1];
                // Takes the first config with 8 bits per RGBA channel that can render ES 2.
                EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, configCount, 0);
                eglConfig = configs[0];
                int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            }
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, holder.getSurface(), new int[] {EGL14.EGL_NONE}, 0);
            // Made current here so the subclass's GL work in onSurfaceChanged and drawFrame
            // targets this surface.
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Set before invalidate() so the frame it posts is not skipped.
            surfaceReady = true;
            onSurfaceChanged(width, height);
            invalidate();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            // The surface is unbound before it is destroyed; surfaceReady is already false, so a
            // queued frame won't swap on it.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Coordinates are truncated to whole pixels.
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getActionMasked()) {
                // Moves and other actions send nothing, so a drag reports only its start and its
                // end or cancel.
                case MotionEvent.ACTION_DOWN:
                    onCommand(0, x, y, event.getEventTime());
                    break;
                case MotionEvent.ACTION_CANCEL:
                    onCommand(1, x, y, event.getEventTime());
                    break;
                case MotionEvent.ACTION_UP:
                    onCommand(2, x, y, event.getEventTime());
                    break;
                default:
                    break;
            }
        }

        /**
         * A tap-accepting style lets the wallpaper's touches reach onCommand.
         */
        public void setWatchFaceStyle(WatchFaceStyle style) {
            watchFaceStyle = style;
            // Without this the engine gets no touches, so onCommand never fires.
            setTouchEventsEnabled(style.acceptsTapEvents);
        }

        /**
         * Requests one frame; requests made before it is drawn share it.
         */
        public void invalidate() {
            if (!framePending) {
                framePending = true;
                frameHandler.post(frame);
            }
        }

        public boolean isInAmbientMode() {
            return ambientMode;
        }

        /** Called with the surface's size once GL is current on it. */
        public void onSurfaceChanged(int width, int height) {
        }

        /** Draws one frame into the current GL surface; the buffers are swapped after it. */
        public void drawFrame() {
        }

        /**
         * Receives a command from onTouchEvent with whole-pixel x, y and the event's time in
         * uptime milliseconds.
         */
        public void onCommand(int command, int x, int y, long time) {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onTimeTick() {
        }
    }
}
