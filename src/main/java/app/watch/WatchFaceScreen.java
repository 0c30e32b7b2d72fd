/*
 * A libGDX Screen that draws an analogue watch face and lets the user move and resize it by touch.
 * The constructor loads saved settings and atlas regions, builds a camera centred on the world
 * origin, and installs the input handlers. Each render call sleeps to hold 5 or 40 frames per
 * second, reads the clock, turns the time and date into hand and ring angles, and draws the layers
 * in a fixed back-to-front order while switching the batch tint. Static fields carry options that
 * outside code sets. A centre tap opens an edit mode with three buttons, and the toggle button
 * enables pan and pinch; both modes lapse after two idle seconds.
 */
package app.watch;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ExtendViewport;

import app.resource.ValueEasing;

import java.util.Calendar;

/**
 * Creating it replaces the global input processor, and the static settings fields must be set
 * before the constructor runs, because loadPreferences and the atlas lookups read them.
 */
public class WatchFaceScreen implements Screen
{
    /**
     * When true, pan and pinch move and resize the face without edit mode, and touchUp saves the
     * result. A centre tap no longer toggles edit mode, and the buttons are not drawn.
     */
    public static boolean interactionLocked;
    /**
     * Passed to glClearColor only when backgroundMode is 0. In other modes glClear reuses whatever
     * clear colour GL last had.
     */
    public static Color clearColor = Color.valueOf("00000000");
    /**
     * bgImageEnabled gates both loading the picture and reading the saved five-colour palette in
     * loadPreferences.
     */
    public static boolean airModel = false, bgImageEnabled = false;
    /**
     * backgroundMode 0 shows the clear colour, 1 the gradient sprite and 2 the picture.
     * airModelMode 0 takes airModel from preferences, 1 forces it off and any other value forces
     * it on. The two gradient ARGB values are read only in updateViewport.
     */
    public static int backgroundMode, singleColorArgb, primaryColorArgb, secondaryColorArgb, airModelMode;
    /**
     * bgImagePending is consumed by the next render. Setting it true again makes that render
     * reload bgImagePath.
     */
    public static boolean bgImagePending, batHighlighted;
    /**
     * Must lie in 0 to 4, because the constructor indexes colors with it.
     */
    public static int colorIndex;
    /**
     * spinEnabled is copied into spinnerOn only when the clock second changes.
     */
    public static boolean logoAlt, modernRing, nightMode, nightModeSecondary, blackBackground, spinEnabled;
    /**
     * Assigned in the constructor, so resetPosition and savePreferences need a screen to have been
     * built first.
     */
    private static Preferences prefs;
    /**
     * Static, so it outlives any one screen. It must be set before an edit-mode button is tapped,
     * because tap calls it directly.
     */
    private static FaceActionListener actionListener = null;
    /**
     * sizesDirty hands a static reset over to the next render. airModelApplied holds the airModel
     * value the face and hand regions were last swapped for.
     */
    private static boolean sizesDirty = false, airModelApplied;
    public static String bgImagePath = "";
    /**
     * offsetX and offsetY are the face centre in world units, where the camera's centre is (0, 0).
     * faceScale is clamped to 0.1 to 1.8 during a pinch. The bat angle eases toward
     * targetHandAngle.
     */
    public static float offsetX = 0, offsetY = 0, defaultScale = 0.62f, faceScale = 0.62f, targetHandAngle = 0;
    /**
     * Static, so a picture loaded by one screen is drawn by the next until dispose releases it.
     */
    private static Texture bgTexture = null;
    private static Sprite bgSprite = null;
    /**
     * primaryColor is the tint for the highlight layers and pointers. applyColorScheme sets
     * secondaryColor's RGB to its complement.
     */
    static Color primaryColor = Color.valueOf("00000000"), secondaryColor = Color.valueOf("00000000");
    private static final int[] defaultColors = new int[]{ 0xFFFFB000, 0xFFED2E3C, 0xFF3DFF3D, 0xFF00C8FF, 0xFFFF7500 };
    /**
     * The palette colorIndex chooses from. It is filled from preferences only when bgImageEnabled
     * is set; otherwise only slot 0 is written.
     */
    private static int[] colors = new int[5];
    /**
     * Time when the current frame started, in milliseconds. It is compared with lastTapTime and
     * lastPanTime for the two-second timeouts.
     */
    private long lastRenderTime;
    /**
     * Every scale except handAngle is a fixed multiple of faceScale that updateLayout recomputes.
     * handAngle is the bat's current angle.
     */
    private float dayRingScale, ringScale, dayNumberScale, outerRingScale, logoScale, handScale, batScale, handAngle;
    private int seconds;
    /**
     * spinnerOn decides whether the bat is drawn and eased. While autoRotate is true, pan and
     * pinch move and resize the face. toggleTouched marks a touch that began on the toggle button,
     * and its first pan turns autoRotate on. screenTouched raises the frame rate.
     */
    private boolean spinnerOn, editMode = false, autoRotate = false, toggleTouched = false, screenTouched = false;
    /**
     * Rectangles in world coordinates, used both to draw the buttons and to hit-test taps. They
     * are rebuilt whenever the offset or the scale changes.
     */
    private Rectangle menuButtonBounds, toggleButtonBounds, settingsButtonBounds;
    private long lastTapTime = 0, lastPanTime = 0;
    /**
     * Set by a tap on the app button, and cleared by the next edit-mode frame, which then leaves
     * the app button undrawn.
     */
    private boolean skipNextTap = false;
    /**
     * Pivot points in region pixels. dayRingOrigin keeps its (0, 0) start, so centerOffsetY
     * reduces to -92 * faceScale.
     */
    private IntOffset faceOffset = new IntOffset(), tickOffset = new IntOffset(), handOrigin = new IntOffset(), airOrigin = new IntOffset(), dayRingOrigin = new IntOffset(), batOrigin = new IntOffset();
    /**
     * The scale a pinch multiplies. It moves only on touchUp, in the constructor via
     * loadPreferences and after a reset.
     */
    private float baseScale = defaultScale;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Render overwrites these every frame with the angles it has just derived.
     */
    private float secondsValue = 0, minutesValue = 0, hoursValue = 0, dayOfMonthValue = 15f, weekdayValue = 15f, dayFraction  = 0;
    private int lastSeconds = 0;
    /**
     * Frames per second that the sleep in render aims at: 5 when idle, 40 while the bat eases or a
     * finger is down.
     */
    private final int lowFrameRate = 5, highFrameRate = 40;
    private int frameRate = lowFrameRate;
    /**
     * viewportPending lets only the first updateViewport call give the stage an ExtendViewport.
     */
    private boolean animating = false, isPortrait = true, viewportPending = true;
    private long frameDelta = 0, previousFrameTime = 0;
    private TextureAtlas atlas;
    private TextureRegion faceBackground;
    private TextureRegion blackFaceBackground;
    private TextureRegion faceMain;
    private TextureRegion faceHilites;
    private TextureRegion faceHilitesAir;
    private TextureRegion logo;
    private TextureRegion logoAlternate;
    private TextureRegion outerRing;
    private TextureRegion appButton;
    private TextureRegion spButton;
    private TextureRegion spButtonOn;
    private TextureRegion settingsButton;
    private TextureRegion dayRing;
    private TextureRegion dayRingModern;
    private TextureRegion dayRingHilites;
    private TextureRegion days31Ring;
    private TextureRegion hourHand, hourHandAmbient;
    private TextureRegion minuteHand, minuteHandAmbient;
    private TextureRegion secondPointer, secondBase, secondShadow;
    private TextureRegion airPointer;
    private TextureRegion airBase;
    private TextureRegion bat;
    private Stage stage;
    private OrthographicCamera camera;
    /**
     * World size in units. The 480 by 800 start is replaced by updateViewport from the screen's
     * aspect ratio.
     */
    private int viewWidth, viewHeight;
    private GradientSprite backgroundSprite;
    /**
     * Width of the faceMain region, used as the square size of every full-face layer.
     */
    private int faceSize;
    private SpriteBatch batch;
    /**
     * Every hand is drawn at secondBase's pixel size, so the hand regions have to share its layout
     * and pivot.
     */
    private float secondBaseWidth, secondBaseHeight, centerOffsetX, centerOffsetY;
    private GestureHandler gestureHandler;

    public WatchFaceScreen()
    {
        // Makes the first render load the background picture, if one is enabled.
        bgImagePending = true;
        prefs = Gdx.app.getPreferences("cronosurfbreeze-conf");
        // Must come before the region lookups below, because it decides airModel, and before
        // applyColorScheme, which reads colors and colorIndex.
        this.loadPreferences();
        this.atlas = new TextureAtlas(Gdx.files.internal("cronosurf_all.atlas"));
        this.faceBackground = this.atlas.findRegion("facebg3d_p0");
        this.blackFaceBackground = this.atlas.findRegion("facebg_black");
        this.faceMain = this.atlas.findRegion(airModel ? "faceMain_nohilites_air" : "faceMain_nohilites");
        this.faceHilites = this.atlas.findRegion("faceMain_hilites");
        this.faceHilitesAir = this.atlas.findRegion("faceMain_hilites_air");
        this.logo = this.atlas.findRegion("facemain_logo1");
        this.logoAlternate = this.atlas.findRegion("facemain_logo2");
        this.outerRing = this.atlas.findRegion("outerring3d_clean");
        this.appButton = this.atlas.findRegion("bn_app");
        this.spButton = this.atlas.findRegion("bn_sp");
        this.spButtonOn = this.atlas.findRegion("bn_sp_on");
        this.settingsButton = this.atlas.findRegion("bn_lwp_settings");
        this.dayRing = this.atlas.findRegion("ring_dayw_nohilites");
        this.dayRingModern = this.atlas.findRegion("ring_dayw_nohilites_modern");
        this.dayRingHilites = this.atlas.findRegion("ring_dayw_hilites");
        this.days31Ring = this.atlas.findRegion("ring_days31");
        this.hourHand = this.atlas.findRegion(airModel ? "hand_hour_air" : "hand_hour");
        this.hourHandAmbient = this.atlas.findRegion(airModel ? "hand_hour_air_amb" : "hand_hour_amb");
        this.minuteHand = this.atlas.findRegion(airModel ? "hand_min_air" : "hand_min");
        this.minuteHandAmbient = this.atlas.findRegion(airModel ? "hand_min_air_amb" : "hand_min_amb");
        this.secondPointer = this.atlas.findRegion("hand_sec_pointer");
        this.secondBase = this.atlas.findRegion("hand_sec_base");
        this.secondShadow = this.atlas.findRegion("hand_sec_shdw");
        this.airPointer = this.atlas.findRegion("hand_air_pointer");
        this.airBase = this.atlas.findRegion("hand_air_base");
        this.bat = this.atlas.findRegion("batbug");
        this.stage = new Stage();
        this.camera = new OrthographicCamera();
        this.viewWidth = 480;
        this.viewHeight = 800;
        applyColorScheme(colors[colorIndex]);
        secondaryColor.a = 0.0F;
        // A white texture whose four vertex colours setGradient overwrites to produce the gradient
        // background. dispose releases its texture.
        backgroundSprite = new GradientSprite(new TextureRegion(new Texture("white.png")));
        faceSize = faceMain.getRegionWidth();
        batch = new SpriteBatch();
        // The centre of the face region, used as the pivot for rotating and scaling each full-face
        // layer. For example, a 512-pixel face gives (256, 256).
        faceOffset = new WatchFaceScreen.IntOffset(faceSize / 2, faceSize / 2);
        // A sixth and a twelfth of the face size, used only to size and place the edit buttons.
        this.tickOffset = new IntOffset(this.faceSize / 6, this.faceSize / 12);
        // Hands pivot at a quarter of secondBase's height above its bottom edge.
        this.handOrigin = new IntOffset(this.secondBase.getRegionWidth() / 2, this.secondBase.getRegionHeight() / 4);
        this.secondBaseWidth = this.secondBase.getRegionWidth();
        this.secondBaseHeight = this.secondBase.getRegionHeight();
        this.airOrigin = new IntOffset(this.airBase.getRegionWidth() / 2, this.airBase.getRegionHeight() / 2);
        // render draws the bat at +0.36 * faceSize above the centre, with its origin at the same
        // distance below itself. The bat's pivot is therefore the face centre, and it orbits at
        // 0.36 * faceSize * batScale.
        this.batOrigin = new IntOffset(this.bat.getRegionWidth() / 2, (int)(this.faceSize * 0.36F));
        centerOffsetX = -dayRingOrigin.offsetX;
        centerOffsetY = -dayRingOrigin.offsetY - (faceScale * 92);
        // The viewport comes first so the camera exists. updateLayout then applies the faceScale
        // just loaded.
        updateViewport();
        updateLayout();
        // With vsync off, the sleep in render alone sets the pace.
        Gdx.graphics.setVSync(false);
        ScreenInputHandler inputHandler = new ScreenInputHandler();
        this.gestureHandler = new GestureHandler();
        // The screen handler comes first and returns false from every method, so the
        // GestureDetector also receives every event.
        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        inputMultiplexer.addProcessor(inputHandler);
        inputMultiplexer.addProcessor(new GestureDetector(this.gestureHandler));
        Gdx.input.setInputProcessor(inputMultiplexer);
    }

    /**
     * Static, so it can be set before or after the screen is built.
     */
    public static void setActionListener(FaceActionListener listener) {
        actionListener = listener;
    }

    /**
     * Rebuilds the stage and sets the world size from the screen's aspect ratio. Then it recentres
     * the drawing camera so world (0, 0) is the middle of the screen. It runs from the constructor
     * and on every resize.
     */
    private void updateViewport()
    {
        this.stage.dispose();
        this.stage = new Stage();
        // A freshly built Stage measures the current screen in pixels, so these are screen
        // dimensions.
        int width = (int)stage.getWidth();
        int height = (int)stage.getHeight();

        // A square screen counts as landscape.
        isPortrait = width < height;
        if (isPortrait)
        {
            viewWidth = 480;
            // Portrait keeps 480 units across. For example, 1080 by 2400 pixels gives 480 * 2400 /
            // 1080, which integer division truncates to 1066.
            viewHeight = 480 * height / width;
        }
        else
        {
            viewHeight = 455;
            // Landscape keeps 455 units tall. For example, 2400 by 1080 gives 455 * 2400 / 1080 =
            // 1011.
            viewWidth = 455 * width / height;
        }

        // The gradient is rebuilt only here, so new gradient ARGB values appear on the next
        // resize.
        if (backgroundMode == 1) {
            Color primary = Color.valueOf("00000000");
            Color secondary = Color.valueOf("00000000");
            Color.argb8888ToColor(primary, primaryColorArgb);
            Color.argb8888ToColor(secondary, secondaryColorArgb);
            // This uses the view size just computed. The sprite spans 1.2 times the view height,
            // centred on the origin.
            backgroundSprite.setBounds(-(viewWidth / 2), -(viewHeight * 1.2f) / 2f, viewWidth, viewHeight * 1.2f);
            // With swap false, the first colour goes on the top edge and the second on the bottom
            // edge.
            backgroundSprite.setGradient(primary, secondary, false);
        }

        if (viewportPending)
        {
            viewportPending = false;
            this.stage.setViewport(new ExtendViewport(viewWidth, viewHeight));
        }

        this.stage.getCamera().position.set(viewWidth / 2f, viewHeight / 2f, 0);
        this.camera.setToOrtho(false, viewWidth, viewHeight);
        // setToOrtho puts the origin at the lower-left corner. The translation moves it to the
        // centre, so x runs from -viewWidth/2 to +viewWidth/2.
        this.camera.translate(-viewWidth / 2f, -viewHeight / 2f);
    }

    /**
     * Derives every layer scale and the three button rectangles from faceScale and the face
     * offset. Pan, pinch and a reset call it, so the buttons follow the face.
     */
    private void updateLayout()
    {
        dayRingScale = 1.3f * faceScale;
        ringScale = 1.11f * faceScale;
        dayNumberScale = 1.19f * faceScale;
        outerRingScale = 1.33f * faceScale;
        logoScale = 1.5f * faceScale;
        handScale = 1.252f * faceScale;
        batScale = 1.260f * faceScale;
        centerOffsetY = -dayRingOrigin.offsetY - (faceScale * 92);
        // The menu button is centred horizontally under the face, fs/3 wide by fs/6 high, scaled,
        // with its bottom 8/12 fs below centre. For example, faceSize 512 and scale 0.62 give tick
        // (85, 42) and a 105.4 by 52.1 box at y = -208.3.
        menuButtonBounds = new Rectangle((-tickOffset.offsetX * faceScale) + offsetX, (-tickOffset.offsetY * faceScale * 8) + offsetY, (tickOffset.offsetX * 2 * faceScale), (tickOffset.offsetY * 2 * faceScale));
        // The toggle button is a square fs/6 on a side, scaled, with its lower-left corner 5/12 fs
        // right of and above the centre.
        toggleButtonBounds = new Rectangle((tickOffset.offsetY * faceScale * 5) + offsetX, (tickOffset.offsetY * faceScale * 5) + offsetY, (tickOffset.offsetY * 2 * faceScale), (tickOffset.offsetY * 2 * faceScale));
        // Same column as the toggle button, with its lower-left corner 7/12 fs below the centre.
        settingsButtonBounds = new Rectangle((tickOffset.offsetY * faceScale * 5) + offsetX, (-tickOffset.offsetY * faceScale * 7) + offsetY, (tickOffset.offsetY * 2 * faceScale), (tickOffset.offsetY * 2 * faceScale));
    }

    /**
     * Sets primaryColor from an ARGB int and gives secondaryColor the complementary RGB, leaving
     * its alpha as it was. For example, primary (1, 0.5, 0) gives secondary (0, 0.5, 1).
     */
    private static void applyColorScheme(int colorArgb)
    {
        Color.argb8888ToColor(WatchFaceScreen.primaryColor, colorArgb);
        WatchFaceScreen.secondaryColor.r = 1.0F - WatchFaceScreen.primaryColor.r;
        WatchFaceScreen.secondaryColor.g = 1.0F - WatchFaceScreen.primaryColor.g;
        WatchFaceScreen.secondaryColor.b = 1.0F - WatchFaceScreen.primaryColor.b;
    }

    private static FaceActionListener getActionListener() {
        return actionListener;
    }

    /**
     * Edges count as inside, and a null rectangle contains nothing.
     */
    private boolean containsPoint(Rectangle bounds, float x, float y)
    {
        return bounds != null && (bounds.x <= x) && (bounds.x + bounds.width >= x) && (bounds.y <= y) && (bounds.y + bounds.height >= y);
    }

    /**
     * Reads the palette, the face position and scale, the picture path, airModel and the night
     * flags. The static flags bgImageEnabled and airModelMode must already be set.
     */
    private void loadPreferences()
    {
        if (WatchFaceScreen.bgImageEnabled)
        {
            colorIndex = prefs.getInteger("currColorIdx", 0);
            colors[0] = prefs.getInteger("colorP0", defaultColors[0]);
            colors[1] = prefs.getInteger("colorP1", defaultColors[1]);
            colors[2] = prefs.getInteger("colorP2", defaultColors[2]);
            colors[3] = prefs.getInteger("colorP3", defaultColors[3]);
            colors[4] = prefs.getInteger("colorP4", defaultColors[4]);
        }
        else {
            WatchFaceScreen.colorIndex = 0;
            WatchFaceScreen.colors[0] = WatchFaceScreen.defaultColors[0];
        }

        offsetY = prefs.getFloat("dY", 0);
        offsetX = prefs.getFloat("dX", 0);
        // baseScale is the reference size for pinch. It moves only on touchUp and after a reset, so
        // one gesture never compounds its own scaling.
        faceScale = baseScale = prefs.getFloat("szFactMain", defaultScale);
        bgImagePath = prefs.getString("bgImagePath", "");
        // Only mode 0 lets the saved choice decide. Modes 1 and 2 override it without writing to
        // preferences.
        if (airModelMode == 0) {
            airModel = prefs.getBoolean("b_modelAir", false);
        } else if (airModelMode == 1) {
            airModel = false;
        } else {
            airModel = true;
        }
        nightMode = prefs.getBoolean("nightmode", false);
        nightModeSecondary = prefs.getBoolean("nightmode_2", false);
    }

    /**
     * Centres the face at default size and persists that at once. The layout refresh is deferred
     * to render.
     */
    public static void resetPosition()
    {
        offsetY = 0;
        offsetX = 0;
        faceScale = defaultScale;
        WatchFaceScreen.savePreferences();
        // This is static and has no layout or baseScale to update, so the next render does it.
        sizesDirty = true;
    }

    /**
     * Writes only the position and scale. flush commits them to storage.
     */
    private static void savePreferences()
    {
        prefs.putFloat("dY", offsetY);
        prefs.putFloat("dX", offsetX);
        prefs.putFloat("szFactMain", faceScale);
        prefs.flush();
    }

    /**
     * Each frame does the following in order: clear, load a pending picture, apply a reset,
     * throttle, derive the time and date angles, expire edit modes, swap regions if airModel
     * changed, ease the bat, draw, and pick the next frame rate.
     */
    @Override
    public void render(float delta)
    {
        if (backgroundMode == 0) Gdx.gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The load happens once per pending flag. The flag is cleared even when the path is empty
        // or loading fails.
        if (bgImageEnabled && bgImagePending) {
            bgImagePending = false;
            if (bgImagePath != null && !bgImagePath.isEmpty()) {
                // The old texture is released only after the new one loads. On failure bgTexture
                // keeps the previous picture.
                try { Texture previous = bgTexture; bgTexture = new Texture(Gdx.files.absolute(bgImagePath)); if (previous != null) previous.dispose(); } catch (Exception e) { e.printStackTrace(); }
                if (bgTexture != null) {
                    bgSprite = new Sprite(bgTexture);
                    bgSprite.setPosition(-bgSprite.getWidth() / 2f, -bgSprite.getHeight() / 2f);
                    // Sprite scaling works about the sprite's centre, so the picture stays centred
                    // at the origin. It fits the view's longer side, and the scale is fixed when
                    // the picture loads, not on resize.
                    if (viewHeight >= viewWidth) bgSprite.setScale(viewHeight / bgSprite.getHeight());
                    else bgSprite.setScale(viewWidth / bgSprite.getWidth());
                }
            }
        }
        // Applies a resetPosition: the pinch base becomes the reset scale, and the buttons move
        // with the face.
        if (sizesDirty) {
            sizesDirty = false;
            baseScale = faceScale;
            updateLayout();
        }
        camera.update();
        lastRenderTime = System.currentTimeMillis();
        frameDelta = lastRenderTime - previousFrameTime;
        // Vsync is off, so this sleep alone sets the frame rate. The budget is 200 ms at 5 fps and
        // 25 ms at 40 fps, minus the time since the last render's sleep ended. On the first frame
        // previousFrameTime is 0, so the result is negative and there is no sleep.
        int sleepTime = 1000 / frameRate - (int) frameDelta;
        // The upper bound stops a negative frameDelta, caused by the clock stepping back, from
        // producing a long sleep.
        if (sleepTime > 0 && sleepTime < 1000) {
            try { Thread.sleep(sleepTime); }
            catch (InterruptedException e) {
                System.out.print("Error...");
                e.printStackTrace();
            }
        }
        // Taken after the sleep, so the next frameDelta counts drawing plus the gap between render
        // calls.
        previousFrameTime = System.currentTimeMillis();
        batch.setProjectionMatrix(camera.combined);
        // The bat easing below sets this again if it is still moving, and that keeps the rate at
        // 40 fps.
        animating = false;
        calendar = Calendar.getInstance();
        seconds = calendar.get(Calendar.SECOND);
        // at the low frame rate the seconds are smooth, otherwise they step in fifths of a second
        float fracSeconds = frameRate == lowFrameRate ? seconds + calendar.get(Calendar.MILLISECOND) / 1000F : seconds + (int) (calendar.get(Calendar.MILLISECOND) / 1000F * 5F) / 5F;
        // Changes to spinEnabled are only picked up on a second boundary. Each switch restarts the
        // bat from angle 0.
        if (seconds != lastSeconds) {
            lastSeconds = seconds;
            if (spinnerOn != spinEnabled) {
                spinnerOn = spinEnabled;
                handAngle = 0;
            }
        }
        // autoRotate ends two seconds after the last pan, pinch or toggle, and it restarts the
        // edit-mode timer. Edit mode itself expires only when autoRotate is off, two seconds after
        // lastTapTime.
        if (editMode || autoRotate)
            if (autoRotate && lastRenderTime > lastPanTime + 2000) {
                autoRotate = false;
                lastTapTime = lastRenderTime;
            } else if (!autoRotate && lastRenderTime > lastTapTime + 2000)
                editMode = false;
        // Seconds are floored to whole tens, so the minute hand steps one degree every 10 s. For
        // example, 25 min 37.6 s gives 25 + 30/60 = 25.5, which is -153 degrees.
        float minutesValue = calendar.get(Calendar.MINUTE) + (fracSeconds - fracSeconds % 10F) / 60F;
        // For example, 14:25.5 gives (14 + 25.5/60) % 12 = 2.425, which is -72.75 degrees at 30
        // degrees per hour.
        float hoursValue = (calendar.get(Calendar.HOUR_OF_DAY) + minutesValue / 60F) % 12f;
        Calendar dateCalendar = Calendar.getInstance();
        // Runs from -0.5 at midnight to about +0.46 at 23:00, so the date reaches its whole
        // position at noon.
        dayFraction = (dateCalendar.get(Calendar.HOUR_OF_DAY) - 12F) / 24F;
        float dayOfMonthValue = dateCalendar.get(Calendar.DAY_OF_MONTH) - 1 + dayFraction;
        // The rings have 35 positions of 360/35 = 10.285714 degrees. For example, the 1st at 03:00
        // gives 0 - 0.375 = -0.375, which wraps to 34.625.
        if (dayOfMonthValue < 0.0F) dayOfMonthValue += 35F;
        Calendar firstOfMonth = Calendar.getInstance();
        firstOfMonth.set(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), 1);
        // Calendar numbers Sunday as 1. After the shift and the zero check, Monday is 1 and Sunday
        // is 7.
        int firstDayOfWeek = firstOfMonth.get(Calendar.DAY_OF_WEEK) - 1;
        if (firstDayOfWeek == 0) firstDayOfWeek = 7;
        float weekdayValue;
        // In the air model the weekday ring angle depends only on the weekday of the 1st, so it
        // stays fixed for the month.
        if (airModel) {
            weekdayValue = firstDayOfWeek - 1;
            if (weekdayValue > 35) weekdayValue %= 35;
            else if (weekdayValue < 0) weekdayValue = 35 + weekdayValue % 35;
        } else {
            // For example, when the 1st is a Wednesday (3), noon on the 10th gives 2 + 9 = 11
            // positions, which is 113.1 degrees.
            weekdayValue = firstDayOfWeek - 1 + dayOfMonthValue;
            if (weekdayValue > 35) weekdayValue -= 35F;
        }
        // Lets a runtime change of airModel take effect. faceHilites and the air dial are chosen
        // at draw time instead.
        if (airModelApplied != airModel) {
            airModelApplied = airModel;
            faceMain = atlas.findRegion(airModel ? "faceMain_nohilites_air" : "faceMain_nohilites");
            hourHand = atlas.findRegion(airModel ? "hand_hour_air" : "hand_hour");
            hourHandAmbient = atlas.findRegion(airModel ? "hand_hour_air_amb" : "hand_hour_amb");
            minuteHand = atlas.findRegion(airModel ? "hand_min_air" : "hand_min");
            minuteHandAmbient = atlas.findRegion(airModel ? "hand_min_air_amb" : "hand_min_amb");
        }
        this.hoursValue = hoursValue;
        this.minutesValue = minutesValue;
        this.secondsValue = fracSeconds;
        this.dayOfMonthValue = dayOfMonthValue;
        this.weekdayValue = weekdayValue;
        // Each frame adds ValueEasing.ease's result while the gap is over one degree, then snaps
        // to the target.
        if (spinnerOn) {
            if (Math.abs(targetHandAngle - handAngle) > 1.0F) {
                animating = true;
                handAngle += ValueEasing.ease(handAngle, targetHandAngle, 1F, 240);
            } else handAngle = targetHandAngle;
        }
        // Layers drawn later cover earlier ones, so this order sets the visual stacking.
        batch.begin();
        if (backgroundMode == 1) backgroundSprite.draw(batch);
        else if (backgroundMode == 2 && bgImageEnabled && bgSprite != null) bgSprite.draw(batch);
        // The face background uses dayRingScale, which is 1.3 * faceScale, so it reaches behind
        // the rings.
        if (blackBackground || nightMode) {
            batch.draw(blackFaceBackground, -faceOffset.offsetX + offsetX, -faceOffset.offsetY + offsetY, faceOffset.offsetX, faceOffset.offsetY, faceSize, faceSize, dayRingScale, dayRingScale, 0.0F);
        } else {
            batch.draw(faceBackground, -faceOffset.offsetX + offsetX, -faceOffset.offsetY + offsetY, faceOffset.offsetX, faceOffset.offsetY, faceSize, faceSize, dayRingScale, dayRingScale, 0.0F);
        }
        // The batch colour persists between draws. Night mode tints the face and logo too, while
        // otherwise the tint starts at the highlights.
        if (nightMode) batch.setColor(primaryColor);
        batch.draw(faceMain, -faceOffset.offsetX + offsetX, -faceOffset.offsetY + offsetY, faceOffset.offsetX, faceOffset.offsetY, faceSize, faceSize, faceScale, faceScale, 0.0F);
        batch.draw(logoAlt ? logoAlternate : logo, -faceOffset.offsetX + offsetX, -faceOffset.offsetY + offsetY, faceOffset.offsetX, faceOffset.offsetY, faceSize, faceSize, faceScale, faceScale, 0.0F);
        if (!nightMode) batch.setColor(primaryColor);
        batch.draw(airModel ? faceHilitesAir : faceHilites, -faceOffset.offsetX + offsetX, -faceOffset.offsetY + offsetY, faceOffset.offsetX, faceOffset.offsetY, faceSize, faceSize, faceScale, faceScale, 0.0F);
        batch.draw(dayRingHilites, -faceOffset.offsetX + offsetX, -faceOffset.offsetY + offsetY, faceOffset.offsetX, faceOffset.offsetY, faceSize, faceSize, ringScale, ringScale, weekdayValue * 10.285714F);
        // With nightModeSecondary the primary tint stays on for the air dial, the rings and the
        // hour and minute hands.
        if (!nightModeSecondary) batch.setColor(Color.WHITE);
        if (airModel) {
            // The air dial turns the opposite way from the date ring, one 35th of a turn per day.
            batch.draw(airBase, -airOrigin.offsetX + offsetX, -airOrigin.offsetY + offsetY, airOrigin.offsetX, airOrigin.offsetY, airOrigin.offsetX * 2, airOrigin.offsetY * 2, faceScale * 1.02F, faceScale * 1.02F, -(dayOfMonthValue * 10.285714F));
            batch.setColor(primaryColor);
            batch.draw(airPointer, -airOrigin.offsetX + offsetX, -airOrigin.offsetY + offsetY, airOrigin.offsetX, airOrigin.offsetY, airOrigin.offsetX * 2.02F, airOrigin.offsetY * 2.02F, faceScale, faceScale, -(dayOfMonthValue * 10.285714F));
            if (!nightModeSecondary) batch.setColor(Color.WHITE);
        }
        batch.draw(modernRing ? dayRingModern : dayRing, -faceOffset.offsetX + offsetX, -faceOffset.offsetY + offsetY, faceOffset.offsetX, faceOffset.offsetY, faceSize, faceSize, ringScale, ringScale, weekdayValue * 10.285714F);
        // In the air model this ring stays still and the air pointer shows the date.
        batch.draw(days31Ring, -faceOffset.offsetX + offsetX, -faceOffset.offsetY + offsetY, faceOffset.offsetX, faceOffset.offsetY, faceSize, faceSize, dayNumberScale, dayNumberScale, airModel ? 0.0F : dayOfMonthValue * 10.285714F);
        // libGDX rotates counter-clockwise, so clock angles are negated.
        batch.draw(nightMode ? hourHandAmbient : hourHand, -handOrigin.offsetX + offsetX, -handOrigin.offsetY + offsetY, handOrigin.offsetX, handOrigin.offsetY, secondBaseWidth, secondBaseHeight, handScale, handScale, -hoursValue * 30F);
        // The shadow is offset 4 units right and 4 down in world units, and that offset does not
        // scale with the face.
        batch.draw(secondShadow, -handOrigin.offsetX + 4 + offsetX, -handOrigin.offsetY + offsetY - 4, handOrigin.offsetX, handOrigin.offsetY, secondBaseWidth, secondBaseHeight, handScale, handScale, -secondsValue * 6F);
        batch.draw(nightMode ? minuteHandAmbient : minuteHand, -handOrigin.offsetX + offsetX, -handOrigin.offsetY + offsetY, handOrigin.offsetX, handOrigin.offsetY, secondBaseWidth, secondBaseHeight, handScale, handScale, -minutesValue * 6F);
        batch.draw(secondBase, -handOrigin.offsetX + offsetX, -handOrigin.offsetY + offsetY, handOrigin.offsetX, handOrigin.offsetY, secondBaseWidth, secondBaseHeight, handScale, handScale, -secondsValue * 6F);
        batch.setColor(primaryColor);
        batch.draw(secondPointer, -handOrigin.offsetX + offsetX, -handOrigin.offsetY + offsetY, handOrigin.offsetX, handOrigin.offsetY, secondBaseWidth, secondBaseHeight, handScale, handScale, -secondsValue * 6F);
        // A highlighted bat is drawn white. Otherwise it takes the primary tint, and white is
        // restored only after it is drawn.
        if (spinnerOn) {
            if (batHighlighted) batch.setColor(Color.WHITE);
            // A rotation of -3 * handAngle about the face centre moves the bat around the dial.
            batch.draw(bat, -batOrigin.offsetX + offsetX, batOrigin.offsetY + offsetY, batOrigin.offsetX, -batOrigin.offsetY, 32F, 32F, batScale, batScale, -handAngle * 3F);
            if (!batHighlighted) batch.setColor(Color.WHITE);
        } else batch.setColor(Color.WHITE);
        batch.draw(outerRing, -faceOffset.offsetX + offsetX, -faceOffset.offsetY + offsetY, faceOffset.offsetX, faceOffset.offsetY, faceSize, faceSize, outerRingScale, outerRingScale, 0.0F);
        // The buttons are drawn into the same rectangles that tap tests, so what the user sees and
        // what is hit match.
        if (!interactionLocked && editMode) {
            if (skipNextTap) skipNextTap = false;
            else batch.draw(appButton, menuButtonBounds.getX(), menuButtonBounds.getY(), menuButtonBounds.getWidth(), menuButtonBounds.getHeight());
            batch.draw(autoRotate ? spButtonOn : spButton, toggleButtonBounds.getX(), toggleButtonBounds.getY(), toggleButtonBounds.getWidth(), toggleButtonBounds.getHeight());
            batch.draw(settingsButton, settingsButtonBounds.getX(), settingsButtonBounds.getY(), settingsButtonBounds.getWidth(), settingsButtonBounds.getHeight());
        }
        batch.end();
        // This applies to the next frame's sleep.
        if (animating || screenTouched) frameRate = highFrameRate;
        else frameRate = lowFrameRate;
    }

    @Override
    public void show() { }

    /**
     * The arguments go unused, because updateViewport measures a new Stage instead.
     */
    @Override
    public void resize(int width, int height) { updateViewport(); }

    @Override
    public void pause()
    {
        // Lets the frame rate fall back to 5 fps after resume even if no touchUp arrives.
        screenTouched = false;
    }

    @Override
    public void hide() {
    }

    @Override
    public void resume()
    {
    }

    @Override
    public void dispose()
    {
        atlas.dispose();
        batch.dispose();
        stage.dispose();
        backgroundSprite.getTexture().dispose();
        if (bgTexture != null) bgTexture.dispose();
        // The picture is reloaded by the next screen, so nothing keeps the released texture.
        bgTexture = null;
        // Clearing the static sprite stops a later screen from drawing a sprite whose texture has
        // been released.
        bgSprite = null;
    }

    /**
     * Receives taps on the edit-mode app and settings buttons.
     */
    public interface FaceActionListener
    {
        void onSettingsClick();

        void onAppClick();
    }

    /**
     * Turns gestures into moves, resizes, button presses and edit-mode toggles. Every method
     * returns false, so no gesture is consumed.
     */
    private class GestureHandler implements GestureDetector.GestureListener
    {
        /**
         * Measured in world units around the face centre, so it does not grow with faceScale.
         */
        final float tapRadius = 35.0F;

        private GestureHandler() {
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button)
        {
            return false;
        }

        @Override
        public boolean longPress(float x, float y)
        {
            return false;
        }

        /**
         * Only the first pan of a touch that began on the toggle button turns autoRotate on.
         * Screen y grows downward, hence the subtraction, and the face moves half the pixel delta.
         * Each pan also refreshes lastPanTime, which holds off the timeout.
         */
        @Override
        public boolean pan(float x, float y, float deltaX, float deltaY)
        {
            // pan
            if (WatchFaceScreen.this.toggleTouched) WatchFaceScreen.this.autoRotate = true;
            if (WatchFaceScreen.this.autoRotate || WatchFaceScreen.interactionLocked) {
                // position
                WatchFaceScreen.offsetY -= deltaY / 2.0F;
                WatchFaceScreen.offsetX += deltaX / 2.0F;
                WatchFaceScreen.this.updateLayout();
                WatchFaceScreen.this.lastPanTime = System.currentTimeMillis();
            }

            return false;
        }

        @Override
        public boolean panStop(float x, float y, int pointer, int button)
        {
            // end pan
            return false;
        }

        @Override
        public boolean pinch(Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer,
                Vector2 secondPointer)
        {
            // pinch
            if (WatchFaceScreen.this.autoRotate || WatchFaceScreen.interactionLocked) {
                // size
                float scalePinch = firstPointer.dst(secondPointer) / initialFirstPointer.dst(initialSecondPointer);
                WatchFaceScreen.faceScale = WatchFaceScreen.this.baseScale * scalePinch;
                if (WatchFaceScreen.faceScale < 0.1F) WatchFaceScreen.faceScale = 0.1F;
                else if (WatchFaceScreen.faceScale > 1.8F) WatchFaceScreen.faceScale = 1.8F;
                WatchFaceScreen.this.updateLayout();
                WatchFaceScreen.this.lastPanTime = System.currentTimeMillis();
            }

            return false;
        }

        @Override
        public void pinchStop()
        {
            // end pinch
        }

        @Override
        public boolean tap(float x, float y, int tapCount, int button)
        {
            // tap
            Vector3 position = new Vector3();
            position.set(x, y, 0.0F);
            WatchFaceScreen.this.camera.unproject(position);
            // The three buttons respond only in edit mode and are checked in a fixed order. Only a
            // tap that misses them can toggle edit mode.
            if ((WatchFaceScreen.this.editMode) && (WatchFaceScreen.this
                    .containsPoint(WatchFaceScreen.this.menuButtonBounds, position.x, position.y))) {
                WatchFaceScreen.this.autoRotate = false;
                WatchFaceScreen.this.skipNextTap = true;
                // Clears autoRotate so the two-second timer can close edit mode.
                WatchFaceScreen.getActionListener().onAppClick();

                return false;
            } else if ((WatchFaceScreen.this.editMode) && (WatchFaceScreen.this.containsPoint(WatchFaceScreen.this.toggleButtonBounds, position.x, position.y))) {
                // Each state change restarts its own two-second timer.
                WatchFaceScreen.this.autoRotate = !WatchFaceScreen.this.autoRotate;
                if (WatchFaceScreen.this.autoRotate) {
                    WatchFaceScreen.this.lastPanTime = System.currentTimeMillis();
                } else {
                    WatchFaceScreen.this.lastTapTime = System.currentTimeMillis();
                }

                return false;
            } else if ((WatchFaceScreen.this.editMode) && (WatchFaceScreen.this
                    .containsPoint(WatchFaceScreen.this.settingsButtonBounds, position.x, position.y))) { // settings button
                WatchFaceScreen.getActionListener().onSettingsClick();
                return false;
            } else if (!WatchFaceScreen.interactionLocked) { // toggling edit mode
                // Distance from the tap to the face centre.
                if (Math.sqrt(
                        (position.x - WatchFaceScreen.offsetX) * (position.x - WatchFaceScreen.offsetX) + (position.y - WatchFaceScreen.offsetY) * (position.y - WatchFaceScreen.offsetY))
                        < this.tapRadius) {
                    WatchFaceScreen.this.editMode = (!WatchFaceScreen.this.editMode);
                    // Entering edit mode starts its timer, and leaving it also ends autoRotate.
                    if (WatchFaceScreen.this.editMode) WatchFaceScreen.this.lastTapTime = System.currentTimeMillis();
                    else WatchFaceScreen.this.autoRotate = false;
                }
            }

            return false;
        }

        @Override
        public boolean touchDown(float x, float y, int pointer, int button)
        {
            // Keeps the 40 fps rate until ScreenInputHandler.touchUp clears it.
            WatchFaceScreen.this.screenTouched = true;
            return false;
        }

        @Override
        public boolean zoom(float initialDistance, float distance)
        {
            return false;
        }
    }

    /**
     * A sprite whose four vertex colours form a two-colour gradient.
     */
    private class GradientSprite extends Sprite
    {
        GradientSprite(TextureRegion region) {
            this.setRegion(region);
        }

        /**
         * Indices 2, 7, 12 and 17 are the colour slots of the lower-left, upper-left, upper-right
         * and lower-right vertices, with a stride of five floats each. swap false makes a vertical
         * gradient, a over b. swap true makes a horizontal one, a on the left and b on the right.
         */
        void setGradient(Color top, Color bottom, boolean swap)
        {
            float[] vertices = this.getVertices();
            float a = top.toFloatBits();
            float b = bottom.toFloatBits();
            vertices[2] = swap ? a : b;
            vertices[7] = a;
            vertices[12] = swap ? b : a;
            vertices[17] = b;
        }
    }

    /**
     * An integer x, y pair used as a draw offset and pivot.
     */
    private class IntOffset {
        private int offsetX;
        private int offsetY;

        public IntOffset() {
            this(0, 0);
        }

        public IntOffset(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    /**
     * Sees raw touches before the GestureDetector. Each method returns false, so the events pass
     * on.
     */
    private class ScreenInputHandler implements InputProcessor
    {
        @Override
        public boolean touchDown(int x, int y, int pointer, int button)
        {
            // Marks a touch that begins on the toggle button, so the pan that follows can turn
            // autoRotate on.
            if (WatchFaceScreen.this.editMode) {
                Vector3 position = new Vector3();
                position.set(x, y, 0.0F);
                WatchFaceScreen.this.camera.unproject(position);
                if (WatchFaceScreen.this.containsPoint(WatchFaceScreen.this.toggleButtonBounds, position.x, position.y)) {
                    WatchFaceScreen.this.toggleTouched = true;
                }
            }
            return false;
        }

        @Override
        public boolean touchDragged(int x, int y, int pointer)
        {
            // touch dragged
            return false;
        }

        @Override
        public boolean touchUp(int x, int y, int pointer, int button)
        {
            // Each finger lifting saves the position and scale. It also makes the current scale
            // the base for the next pinch, so the next gesture starts from the size just reached.
            if ((WatchFaceScreen.this.autoRotate) || (WatchFaceScreen.interactionLocked)) {
                savePreferences();
                WatchFaceScreen.this.baseScale = WatchFaceScreen.faceScale;
            }
            WatchFaceScreen.this.toggleTouched = false;
            WatchFaceScreen.this.screenTouched = false;
            return false;
        }

        @Override
        public boolean keyDown(int keycode)
        {
            // key down
            return false;
        }

        @Override
        public boolean keyTyped(char character)
        {
            // key typed
            return false;
        }

        @Override
        public boolean keyUp(int keycode)
        {
            // key up
            return false;
        }

        @Override
        public boolean mouseMoved(int x, int y)
        {
            // mouse moved
            return false;
        }

        @Override
        public boolean scrolled(float amountX, float amountY)
        {
            // scrolled
            return false;
        }
    }
}
