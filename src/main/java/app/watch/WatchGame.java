/*
 * Renders an animated analog watch face with a libGDX SpriteBatch: hour, minute and second hands,
 * a 35-step day ring placed from the calendar, an optional orbiting icon, and a touch menu drawn
 * over the dial. Settings come from Preferences in create and are written back on pause, dispose
 * and resume. A WallpaperHost supplied through setPlatform receives toasts, settings, screen-on
 * and fullscreen requests, so it must be set before create runs. Input goes through a multiplexer,
 * first to InputHandler and then to a GestureDetector, and the two share pendingAction and
 * lastTouchTime so that a one-second hold fires an action in render. render sleeps to hold 5 fps,
 * or 40 fps while the icon is easing toward its target.
 */
package app.watch;

import app.resource.ValueEasing;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ExtendViewport;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * World coordinates put the dial centre at the origin, so dial parts are drawn at minus their
 * centre offset and hit areas are laid out around (0,0).
 */
public class WatchGame extends Game implements ApplicationListener {
    public static boolean wideScreen;
    public static boolean debugMode;
    public static boolean reservedOption;
    public static boolean spinEnabled;
    public static boolean andrWatchMode;
    public static boolean tickingSound;
    public static boolean altLogo;
    public static boolean useModernRing;
    public static boolean hideBackground;
    /**
     * Host callbacks reached through getPlatform; it is null until setPlatform is called, and
     * loadPrefs calls it during create.
     */
    private static WallpaperHost platform;
    public static boolean airModel;
    public static boolean airMode;
    public static boolean colorMode;
    private static float graphSize;
    private TextureRegion settingsButton;
    private Rectangle hideRect;
    private TextureRegion menuButton;
    private boolean spinnerOn;
    private Calendar calendar;
    private TextureRegion hiSpeedIcon;
    private TextureRegion graphMenu;
    private TextureRegion graphMenuPro;
    private static boolean firstCall;
    private TextureRegion torchLogo1;
    private TextureRegion torchLogo2;
    private TextureRegion batbugIcon;
    private TextureAtlas atlas;
    private SpriteBatch batch;
    private int currentSecond;
    private OrthographicCamera camera;
    private int lastSecond;
    private int screenWidth;
    private int screenHeight;
    private int virtualWidth;
    private int virtualHeight;
    private int dayOfEpoch;
    boolean lastWatchMode;
    private Rectangle settingsButtonRect;
    private int faceSize;
    private Rectangle menuButtonRect;
    private int settingsSize;
    private Preferences prefs;
    private Stage stage;
    private float bgScale;
    float menuRadius;
    private float hourScale;
    private float minuteScale;
    InputHandler inputHandler;
    private long keepAliveStart;
    private float secondScale;
    GestureHandler gestureHandler;
    private float menuScale;
    InputMultiplexer multiplexer;
    private float tickScale;
    private float spinAngle;
    public static float targetSweep;
    public static boolean flashOn;
    private Texture backgroundTexture;
    private float hourHandScale;
    private float batScale;
    private TextureRegion bgRegion;
    private float handWidth;
    private TextureRegion faceRegion;
    private float handHeight;
    private TextureRegion faceHiliteRegion;
    private float graphScale;
    private TextureRegion faceHiliteAir;
    private float settingsX;
    private TextureRegion logoRegion1;
    private float settingsY;
    private TextureRegion logoRegion2;
    private float menuX;
    private TextureRegion outerRing;
    private float menuY;
    private TextureRegion dayRingHilite;
    private float dayOffsetX;
    private TextureRegion dayRingDays;
    private float dayOffsetY;
    private TextureRegion hourHand;
    private TextureRegion hourHandAmb;
    private long lastTouchTime;
    private TextureRegion minHand;
    private Rectangle decRect;
    private TextureRegion minHandAmb;
    private Rectangle incRect;
    private TextureRegion secHandPointer;
    private Rectangle nightRect;
    private TextureRegion secHandBase;
    private Rectangle ringRect1;
    private TextureRegion airPointer;
    private Rectangle airRect;
    private TextureRegion airBase;
    private Rectangle exitRect;
    private TextureRegion secShadow;
    private Rectangle keepAwakeRect;
    /**
     * Frames counted while airModel differs from airMode; the swap happens once it passes 6.
     */
    private int pendingToggle = 0;
    private boolean keepAwake = false;
    /**
     * 180000 ms is three minutes, checked once per second in render.
     */
    private final int idleTimeoutMs = 180000;
    /**
     * Only compared with 0 here: setKeepScreenOn is called only while it is 0.
     */
    private int keepAwakeLocks = 0;

    /**
     * Both colours start as fully transparent black until setTintColor fills them; invertColor
     * holds the RGB complement of the tint.
     */
    static Color tintColor = Color.valueOf("00000000");

    static Color invertColor = Color.valueOf("00000000");

    /**
     * The no-argument Offset is (0,0); create replaces these with half-sizes of the loaded
     * regions.
     */
    private Offset dialCenter = new Offset();
    private Offset handCenter = new Offset();
    private Offset airCenter = new Offset();
    private Offset settingsOrigin = new Offset();
    private Offset zeroOffset = new Offset();
    private Offset batOrigin = new Offset();

    private final float baseScale = 0.775f;
    private final float smallScale = 0.680f;

    /**
     * Starts at smallScale; updateScale switches it to baseScale when andrWatchMode is set.
     */
    private float scale = smallScale;

    /**
     * Hold-action state: '0' nothing armed, 'N' or 'E' armed by touchDown in the open menu, 'L'
     * set by render once an armed action has fired.
     */
    private char pendingAction = '0';

    static boolean nightMode;
    static boolean nightMode2;

    public static int colorIndex;
    private static TextureRegion activeRing;
    private static TextureRegion dayRing;
    private static TextureRegion modernRing;

    public static boolean savePending;

    /**
     * Default ARGB colours used when colour mode is off or a saved colour is absent; the first
     * entry is the only one used without colour mode.
     */
    public static final int[] colorPalette =
            {0xFFFFB000,
                    0xFFED2E3C,
                    0xFF3DFF3D,
                    0xFF00C8FF,
                    0xFFFF7500};

    /**
     * Colours the user can cycle through, indexed by colorIndex, which wraps within paletteSize
     * (5).
     */
    public static int[] chosenColors = new int[5];

    private float secondAngle = 0f;
    private float minuteAngle = 0f;
    private float hourAngle = 0f;
    /**
     * Day-ring positions in steps of 35 per turn, each step 360/35 = 10.285714 degrees when drawn.
     */
    private float dayDial = 15f;
    private float dayHand = 15f;
    private float dayOffset = 15f;
    private float dayFraction = 0f;

    /**
     * 0 means the menu is closed and 1 means the graphical menu is shown over the dial.
     */
    private int menuState = 0;

    final int lowFrameRate = 5;
    final int highFrameRate = 40;
    private int fps = lowFrameRate;
    private boolean spinning = false;
    private boolean portrait = true;
    /**
     * True until the first updateViewport installs the ExtendViewport, so later resizes keep the
     * same viewport object.
     */
    private boolean viewportNeeded = true;

    private long frameDelta = 0;
    private long lastFrameTime = 0;
    private ReadyListener readyListener;

    public static int language;

    static int paletteSize = 5;

    public WatchGame(final ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    /**
     * Edges count as inside, and a rectangle not yet built by layoutRegions or layoutButtons gives
     * false instead of throwing.
     */
    static boolean containsPoint(Rectangle rect, float x, float y) {
        return rect != null &&
                rect.x <= x && rect.x + rect.width >= x &&
                rect.y <= y && rect.y + rect.height >= y;
    }

    /** Loads all saved preferences and applies them to current state. */
    private void loadPrefs() {
        // Writes below are collected so that flush runs at most once, and only when something
        // changed.
        boolean needsFlush = false;

        if (colorMode) {
            // Without colour mode the saved palette is ignored and only the first default colour
            // is used.
            colorIndex = prefs.getInteger("currColorIdx", 0);
            chosenColors[0] = prefs.getInteger("colorP0", colorPalette[0]);
            chosenColors[1] = prefs.getInteger("colorP1", colorPalette[1]);
            chosenColors[2] = prefs.getInteger("colorP2", colorPalette[2]);
            chosenColors[3] = prefs.getInteger("colorP3", colorPalette[3]);
            chosenColors[4] = prefs.getInteger("colorP4", colorPalette[4]);
        } else {
            colorIndex = 0;
            chosenColors[0] = colorPalette[0];
        }

        getPlatform().applySettings();

        // Both fields get the saved value, so render sees no difference and starts no delayed face
        // swap.
        airMode = airModel = prefs.getBoolean("b_modelAir", false);
        nightMode = prefs.getBoolean("nightmode", false);
        nightMode2 = prefs.getBoolean("nightmode_2", false);

        // The first-run flag is stored as false at once; the static firstCall then lets
        // updateViewport pick watch mode on a wide first screen.
        if (prefs.getBoolean("b_firstCall", true)) {
            prefs.putBoolean("b_firstCall", false);
            firstCall = true;
            needsFlush = true;
        }

        // Whole days since the epoch in UTC, e.g. 172800000 ms gives day 2; the value is stored
        // only when it changes.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        if ((dayOfEpoch = prefs.getInteger("lastDayUsed", 0)) != today) {
            dayOfEpoch = today;
            prefs.putInteger("lastDayUsed", today);
            needsFlush = true;
        }

        if (needsFlush) {
            prefs.flush();
        }
    }

    /** Persists colors, air model and night mode settings to preferences. */
    private void savePrefs() {
        // Colours are written only in colour mode, matching loadPrefs, which reads them only then.
        if (colorMode) {
            prefs.putInteger("currColorIdx", colorIndex);
            prefs.putInteger("colorP0", chosenColors[0]);
            prefs.putInteger("colorP1", chosenColors[1]);
            prefs.putInteger("colorP2", chosenColors[2]);
            prefs.putInteger("colorP3", chosenColors[3]);
            prefs.putInteger("colorP4", chosenColors[4]);
        }

        prefs.putBoolean("b_modelAir", airMode);
        prefs.putBoolean("nightmode", nightMode);
        prefs.putBoolean("nightmode_2", nightMode2);
        prefs.flush();
    }

    /**
     * Must be called before create, because loadPrefs and create call the host right away.
     */
    public static void setPlatform(WallpaperHost newPlatform) {
        platform = newPlatform;
    }

    private static void applyDebugMode() {
        getPlatform().setDebugMode(debugMode);
    }

    /**
     * Fills tintColor from a packed ARGB int and sets invertColor to its RGB complement, e.g. a
     * red channel of 1 gives 0; invertColor's alpha is left as is.
     */
    public static void setTintColor(int cl) {
        Color.argb8888ToColor(tintColor, cl);
        invertColor.r = 1f - tintColor.r;
        invertColor.g = 1f - tintColor.g;
        invertColor.b = 1f - tintColor.b;
    }

    private static WallpaperHost getPlatform() {
        return platform;
    }

    /** Applies a changed setting identified by its action code. */
    public static void handleMenuAction(int action) {
        // Codes 1 to 4 copy one static setting into WatchFaceScreen or the platform; any other
        // code is ignored.
        switch (action) {
            case 1:  applyDebugMode(); break;
            case 2:  WatchFaceScreen.spinEnabled = spinEnabled; break;
            case 3:  WatchFaceScreen.logoAlt = altLogo; break;
            case 4:
                // Switching the active ring here takes effect on the next frame, because render
                // draws activeRing each frame.
                activeRing = useModernRing ? WatchGame.modernRing : WatchGame.dayRing;
                WatchFaceScreen.modernRing = useModernRing;
                break;
        }
    }

    /** Positions the settings and menu buttons and their hit areas. */
    void layoutButtons() {
        // With scale 0.680 the buttons sit 288.32 units below the centre in portrait; in landscape
        // they sit to the right of the dial, with a further shift of an eighth of the virtual
        // width.
        float btnOffsetBelow = 424f * scale;
        float btnOffsetRight = 300f * scale + virtualWidth / 8f;

        settingsX = portrait ? -40f : btnOffsetRight;
        settingsY = portrait ? (-btnOffsetBelow) : 40f;
        // Hit squares are 80*scale wide and centred on the button, e.g. 54.4 units at scale 0.680,
        // giving x from -67.2 and y from -315.52 for the portrait settings button.
        settingsButtonRect = new Rectangle(settingsX - 40 * scale, settingsY - 40 * scale, 80 * scale, 80 * scale);

        menuX = portrait ? 40f : btnOffsetRight;
        menuY = portrait ? (-btnOffsetBelow) : -40f;
        menuButtonRect = new Rectangle(menuX - 40 * scale, menuY - 40 * scale, 80 * scale, 80 * scale);
    }

    /** Updates scale factor based on watch mode. */
    void updateScale() {
        scale = andrWatchMode ? baseScale : smallScale;
    }

    /** Recalculates virtual viewport dimensions and portrait/landscape mode. */
    void updateViewport() {
        // Portrait fixes the virtual width at 480 and landscape fixes the height at 455; the other
        // side follows the screen ratio with integer division.
        screenWidth = (int) stage.getWidth();
        screenHeight = (int) stage.getHeight();
        portrait = screenWidth <= screenHeight;

        if (portrait) {
            virtualWidth = 480;
            // Example: 1080x1920 gives 480*1920/1080 = 853 (853.33 truncated), and 1080/1920 =
            // 0.5625 is below 0.85, so it is not wide.
            virtualHeight = 480 * screenHeight / screenWidth;
            wideScreen = stage.getWidth() / stage.getHeight() >= 0.85f;
            // On the very first run a nearly square portrait screen turns on watch mode once and
            // saves that choice.
            if (firstCall && wideScreen) {
                lastWatchMode = andrWatchMode = true;
                firstCall = false;
                prefs.putBoolean("andrWatchMode", true);
                prefs.flush();
            }
        } else {
            virtualHeight = 455;
            // Example: 1920x1080 gives 455*1920/1080 = 808.
            virtualWidth = 455 * screenWidth / screenHeight;
        }

        if (viewportNeeded) {
            viewportNeeded = false;
            stage.setViewport(new ExtendViewport(virtualWidth, virtualHeight));
        }

        // setToOrtho centres the camera on the virtual area; translating by half of it moves the
        // world origin, and so the dial, to the screen centre.
        stage.getCamera().position.set(virtualWidth / 2f, virtualHeight / 2f, 0f);
        camera.setToOrtho(false, virtualWidth, virtualHeight);

        if (!colorMode && !andrWatchMode && !wideScreen) {
            // In the plain full layout the camera moves down a further faceSize*secondScale/12, so
            // the dial appears that much above the centre, leaving room for the buttons below it.
            camera.translate(-virtualWidth / 2f, -virtualHeight / 2f - faceSize * secondScale / 12f);
        } else {
            camera.translate(-virtualWidth / 2f, -virtualHeight / 2f);
        }

        layoutButtons();
    }

    /** Computes draw scale factors and the menu hit areas. */
    public void layoutRegions() {
        // Every draw scale is a fixed multiple of the mode scale, so switching watch mode resizes
        // all parts together.
        bgScale = scale * 1.21f;
        graphSize = scale * 1.15f;
        hourScale = scale * 1.11f;
        minuteScale = scale * 1.19f;
        secondScale = scale * 1.33f;
        menuScale = scale * 2f;
        tickScale = scale * 1.35f;
        hourHandScale = scale * 1.252f;
        graphScale = scale * 1.2f;
        batScale = scale * 1.26f;

        // Radius around the dial centre in which a tap opens the menu, e.g. 38.76 units at scale
        // 0.680.
        menuRadius = scale * 57f;
        dayOffsetY = -zeroOffset.y - scale * 92f;

        // The menu hit areas form a 3x3 grid of squares of side btnW; at scale 0.680 btnW is 78.2,
        // the columns start at -156.4, -39.1 and 78.2, and the rows start at 79.764, -39.1 and
        // -156.4.
        float btnW = 100f * graphSize;
        float minusBtnW = -btnW;
        float btnX1 = minusBtnW * 2f;
        float btnX2 = minusBtnW * 0.5f;
        float btnX3 = btnW * 1f;
        float btnY1 = btnW * 1.02f;

        decRect = new Rectangle(btnX1, btnY1, btnW, btnW);
        incRect = new Rectangle(btnX2, btnY1, btnW, btnW);
        nightRect = new Rectangle(btnX3, btnY1, btnW, btnW);
        ringRect1 = new Rectangle(btnX1, btnX2, btnW, btnW);
        airRect = new Rectangle(btnX2, btnX2, btnW, btnW);
        exitRect = new Rectangle(btnX1, btnX1, btnW, btnW);
        keepAwakeRect = new Rectangle(btnX2, btnX1, btnW, btnW);
        hideRect = new Rectangle(btnX3, btnX1, btnW, btnW);

        // Re-run so the buttons use the scale that was just applied.
        layoutButtons();
    }

    @Override
    public void create() {
        // Linear filtering keeps the scaled and rotated regions smooth, since nearly every draw
        // here scales them.
        backgroundTexture = new Texture(Gdx.files.internal("cronosurf_all.png"));
        backgroundTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        atlas = new TextureAtlas(Gdx.files.internal("cronosurf_all.atlas"));

        prefs = Gdx.app.getPreferences("cronosurfbreeze-conf");
        // Preferences must load before the regions below, because airMode picks the face and hand
        // artwork.
        loadPrefs();

        bgRegion = atlas.findRegion("facebg3d_p0");
        faceRegion = atlas.findRegion(airMode ? "faceMain_nohilites_air" : "faceMain_nohilites");
        faceHiliteRegion = atlas.findRegion("faceMain_hilites");
        faceHiliteAir = atlas.findRegion("faceMain_hilites_air");
        logoRegion1 = atlas.findRegion("facemain_logo1");
        logoRegion2 = atlas.findRegion("facemain_logo2");
        outerRing = atlas.findRegion("outerring3d_clean");
        dayRing = atlas.findRegion("ring_dayw_nohilites");
        modernRing = atlas.findRegion("ring_dayw_nohilites_modern");
        activeRing = useModernRing ? modernRing : dayRing;
        dayRingHilite = atlas.findRegion("ring_dayw_hilites");
        dayRingDays = atlas.findRegion("ring_days31");
        hourHand = atlas.findRegion(airMode ? "hand_hour_air" : "hand_hour");
        hourHandAmb = atlas.findRegion(airMode ? "hand_hour_air" : "hand_hour_amb");
        minHand = atlas.findRegion(airMode ? "hand_min_air" : "hand_min");
        minHandAmb = atlas.findRegion(airMode ? "hand_min_air" : "hand_min_amb");
        secHandPointer = atlas.findRegion("hand_sec_pointer");
        secHandBase = atlas.findRegion("hand_sec_base");
        secShadow = atlas.findRegion("hand_sec_shdw");
        airPointer = atlas.findRegion("hand_air_pointer");
        airBase = atlas.findRegion("hand_air_base");
        settingsButton = atlas.findRegion("bn_settings");
        menuButton = atlas.findRegion("bn_menu");
        hiSpeedIcon = atlas.findRegion("hispeed_ind");
        graphMenu = atlas.findRegion("graphmenu1");
        graphMenuPro = atlas.findRegion("graphmenu1_pro");
        torchLogo1 = atlas.findRegion("torch_logo1");
        torchLogo2 = atlas.findRegion("torch_logo2");
        batbugIcon = atlas.findRegion("batbug");

        // Catching Back and Menu routes them to InputHandler.keyDown instead of the system.
        Gdx.input.setCatchBackKey(true);
        Gdx.input.setCatchMenuKey(true);

        stage = new Stage();
        camera = new OrthographicCamera();
        virtualWidth = 480;
        virtualHeight = 800;

        setTintColor(chosenColors[colorIndex]);
        invertColor.a = 0f;

        // faceSize and the centre offsets must be set before updateViewport and layoutRegions,
        // which use them for the camera shift and the hit areas.
        faceSize = faceRegion.getRegionWidth();
        settingsSize = settingsButton.getRegionWidth();

        batch = new SpriteBatch();
        // Offsets use integer halves of the region sizes, so an odd width such as 301 gives a
        // centre at 150.
        dialCenter = new Offset(faceSize / 2, faceSize / 2);
        settingsOrigin = new Offset(settingsSize / 2, settingsSize / 2);
        // The hands pivot a quarter of the way up their region instead of at its centre.
        handCenter = new Offset(secHandBase.getRegionWidth() / 2, secHandBase.getRegionHeight() / 4);
        handWidth = secHandBase.getRegionWidth();
        handHeight = secHandBase.getRegionHeight();
        airCenter = new Offset(airBase.getRegionWidth() / 2, airBase.getRegionHeight() / 2);
        // The icon's pivot is placed 0.36 of the face width from its position, so when drawn it
        // orbits the dial centre instead of spinning in place.
        batOrigin = new Offset(batbugIcon.getRegionWidth() / 2, (int)(faceSize * 0.36f));

        dayOffsetX = -zeroOffset.x;
        dayOffsetY = -zeroOffset.y - scale * 92f;

        // updateViewport lays out the buttons with the scale current at that point; layoutRegions
        // below lays them out again after updateScale.
        updateViewport();
        updateScale();
        if (!colorMode) {
            getPlatform().setFullScreen(!wideScreen);
        }

        layoutRegions();
        Gdx.graphics.setVSync(false);

        inputHandler = new InputHandler();
        gestureHandler = new GestureHandler();
        multiplexer = new InputMultiplexer();
        // InputHandler sees events first and returns false, so the GestureDetector still gets the
        // same touches and can report taps.
        multiplexer.addProcessor(inputHandler);
        multiplexer.addProcessor(new GestureDetector(gestureHandler));
        Gdx.input.setInputProcessor(multiplexer);

        applyDebugMode();

        if (readyListener != null) {
            readyListener.onReady();
        }

        getPlatform().setKeepScreenOn(false);
    }

    @Override
    public void dispose () {
        // Settings are saved before the resources are freed, and the process exits right after.
        savePrefs();
        backgroundTexture.dispose();
        stage.dispose();
        batch.dispose();
        System.exit(0);
    }

    @Override
    public void pause() {
        // Besides saving, this copies the current look into WatchFaceScreen's static fields.
        savePrefs();

        if (colorMode) {
            WatchFaceScreen.colorIndex = colorIndex;
            WatchFaceScreen.primaryColor = tintColor;
        }

        WatchFaceScreen.nightMode = nightMode;
        WatchFaceScreen.nightModeSecondary = nightMode2;
        WatchFaceScreen.blackBackground = hideBackground;

        // The air model is handed over only when WatchFaceScreen's airModelMode is 0.
        if (WatchFaceScreen.airModelMode == 0) {
            WatchFaceScreen.airModel = airModel;
        }
    }

    @Override
    public void render () {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();

        long now = System.currentTimeMillis();
        // frameDelta is measured from the end of the previous frame's sleep, because lastFrameTime
        // is set after sleeping.
        frameDelta = now - lastFrameTime;

        // Frame pacing by sleeping: at fps 5 a frame is 200 ms and at 40 it is 25 ms, minus the
        // time since the last frame's sleep ended.
        int waitMs = 1000 / fps - (int) frameDelta;
        // A frame that already took longer than its budget gives a negative wait and no sleep; the
        // upper bound also skips the sleep when the clock has jumped back and frameDelta is
        // negative.
        if (waitMs > 0 && waitMs < 1000) {
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                System.out.print("Error...");
                e.printStackTrace();
            }
        }
        lastFrameTime = System.currentTimeMillis();

        // Actions armed by touchDown fire after the finger is held for a second
        if (pendingAction != '0' && System.currentTimeMillis() - lastTouchTime > 1000) {
            // Each armed action fires once: the switch is followed by setting 'L', which stops
            // render firing again and makes the tap that ends the hold be swallowed.
            switch (pendingAction) {
                case 'P': openSettings(); break;
                case 'N':
                    // A held night button cycles day, night 2 (both flags set), night, then back
                    // to day, the reverse of the tap order in GestureHandler.tap.
                    if (nightMode) {
                        if (nightMode2) {
                            nightMode2 = false;
                        } else {
                            nightMode = false;
                        }
                    } else {
                        nightMode2 = true;
                        nightMode = true;
                    }
                    String msg;
                    switch (language) {
                        case 1:  msg = nightMode ? (nightMode2 ? "NACHTMODUS 2" : "NACHTMODUS") : "TAGMODUS"; break;
                        case 2:  msg = nightMode ? (nightMode2 ? "MODO NOCHE 2" : "MODO NOCHE") : "MODO DIA"; break;
                        default: msg = nightMode ? (nightMode2 ? "NIGHT MODE 2" : "NIGHT MODE") : "DAY MODE"; break;
                    }
                    getPlatform().showToast(msg);
                    menuState = 0;
                    break;
                case 'E':
                    // Exit is refused while the host reports the wallpaper running; otherwise the
                    // app exits one second after the toast, on a Timer thread.
                    if (getPlatform().isWallpaperRunning()) {
                        msg = "Can't exit - Wallpaper is running!";
                        if (language == 1) {
                            msg = "Kann nicht beenden - Live-Hintergrund aktiv!";
                        } else if (language == 2) {
                            msg = "No es posible terminar - fondo animado activo";
                        }
                        getPlatform().showToast(msg);
                    } else {
                        msg = "Goodbye!";
                        if (language == 1) {
                            msg = "Auf Wiedersehen!";
                        } else if (language == 2) {
                            msg = "Hasta luego";
                        }
                        getPlatform().showToast(msg);
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Gdx.app.exit();
                            }
                        }, 1000);
                    }
                    break;
            }
            pendingAction = 'L';
        }

        batch.setProjectionMatrix(camera.combined);
        // Reset each frame; it becomes true only while the icon is still easing toward
        // targetSweep.
        spinning = false;

        calendar = Calendar.getInstance();
        currentSecond = calendar.get(Calendar.SECOND);

        float sweepPos;
        // At 5 fps the second hand sweeps smoothly, e.g. 12 s 430 ms gives 12.43; at 40 fps it
        // moves in fifths of a second, so 430 ms gives (int)(0.43*5) = 2 and 12.4.
        if (fps == lowFrameRate) {
            sweepPos = currentSecond + calendar.get(Calendar.MILLISECOND) / 1000f;
        } else {
            sweepPos = currentSecond + (int)((calendar.get(Calendar.MILLISECOND) / 1000f) * lowFrameRate) / (float) lowFrameRate;
        }

        // Day-ring positions, the spinner switch and the keep-awake timeout are recomputed once
        // per new second, not every frame.
        if (currentSecond != lastSecond) {
            lastSecond = currentSecond;
            Calendar cal = Calendar.getInstance();
            // Hours are shifted so noon is the whole day, e.g. 18 h gives 0.25 and 3 h gives
            // -0.375.
            dayFraction = (cal.get(Calendar.HOUR_OF_DAY) - 12) / 24f;
            float dial = cal.get(Calendar.DAY_OF_MONTH) - 1 + dayFraction;
            // Only possible on the 1st before noon, e.g. 1 - 1 - 0.375 = -0.375 becomes 34.625,
            // wrapping to the end of the 35-step ring.
            if (dial < 0f) {
                dial += 35f;
            }

            Calendar firstOfMonth = Calendar.getInstance();
            firstOfMonth.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
            // DAY_OF_WEEK runs from Sunday = 1, so after subtracting 1 and mapping 0 to 7 this is
            // Monday = 1 to Sunday = 7 for the first day of the month.
            int dayOfWeek = firstOfMonth.get(Calendar.DAY_OF_WEEK) - 1;
            if (dayOfWeek == 0) {
                dayOfWeek = 7;
            }

            // Example without air mode: a month starting on Wednesday (3), on day 10 at 18 h,
            // gives 2 + 9.25 = 11.25 steps.
            float hand = airMode ? (dayOfWeek - 1) : (dayOfWeek - 1 + dial);
            if (airMode) {
                // Folds the air-mode value back into the 35 steps from either side.
                if (hand > 35f) {
                    hand %= 35f;
                } else if (hand < 0f) {
                    hand = (hand % 35f) + 35f;
                }
            } else if (hand > 35f) {
                hand -= 35f;
            }
            dayDial = airMode ? 0f : dial;
            dayHand = hand;
            dayOffset = dial;

            // A change of spinEnabled takes effect here and restarts the icon from angle 0.
            if (spinnerOn != spinEnabled) {
                spinnerOn = spinEnabled;
                spinAngle = 0f;
            }

            if (keepAwake && System.currentTimeMillis() - keepAliveStart > idleTimeoutMs) {
                keepAwake = false;
                if (keepAwakeLocks == 0) {
                    getPlatform().setKeepScreenOn(false);
                }
            }
        }

        // A menu toggle sets pendingToggle to 6, so the next frame passes 6 and swaps at once;
        // other changes take seven frames.
        if (airModel != airMode) {
            pendingToggle++;
            if (pendingToggle > 6) {
                pendingToggle = 0;
                airMode = airModel;
                faceRegion = atlas.findRegion(airModel ? "faceMain_nohilites_air" : "faceMain_nohilites");
                hourHand = atlas.findRegion(airMode ? "hand_hour_air" : "hand_hour");
                hourHandAmb = atlas.findRegion(airMode ? "hand_hour_air" : "hand_hour_amb");
                minHand = atlas.findRegion(airMode ? "hand_min_air" : "hand_min");
                minHandAmb = atlas.findRegion(airMode ? "hand_min_air" : "hand_min_amb");
                // -1 never matches a real second, so the next frame recomputes the day ring for
                // the new mode.
                lastSecond = -1;
            }
        }

        // Angles are in clock units: the minute hand is minutes plus the sweep fraction, and the
        // hour hand is modulo 12, e.g. 15:30 gives 3.5, drawn at -3.5*30 = -105 degrees.
        float minuteAngleRaw = calendar.get(Calendar.MINUTE) + sweepPos / 60f;
        hourAngle = (calendar.get(Calendar.HOUR_OF_DAY) + minuteAngleRaw / 60f) % 12;
        minuteAngle = minuteAngleRaw;
        secondAngle = sweepPos;

        if (spinnerOn) {
            // While the icon is more than 1 unit from targetSweep it steps by ValueEasing.ease and
            // keeps the frame rate high; within 1 unit it snaps to the target.
            if (Math.abs(targetSweep - spinAngle) > 1.0f) {
                spinning = true;
                spinAngle += ValueEasing.ease(spinAngle, targetSweep, 1.0f, 240);
            } else {
                spinAngle = targetSweep;
            }
        }

        batch.begin();

        // Night mode never draws the 3D background, and hideBackground also suppresses it.
        if (!hideBackground && !nightMode) {
            batch.draw(bgRegion, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, bgScale, bgScale, 0f);
        }

        // The batch colour is WHITE at the start of each frame; in night mode the tint is set
        // early so the face and logo are tinted too.
        if (nightMode) {
            batch.setColor(tintColor);
        }

        batch.draw(faceRegion, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, scale, scale, 0f);
        batch.draw(altLogo ? logoRegion2 : logoRegion1, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, scale, scale, 0f);

        if (!nightMode) {
            batch.setColor(tintColor);
        }

        batch.draw(airMode ? faceHiliteAir : faceHiliteRegion, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, scale, scale, 0f);
        batch.draw(dayRingHilite, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, hourScale, hourScale, dayHand * 10.285714f);

        // In night mode 2 the tint is not reset here, so the rings and hands below are tinted as
        // well.
        if (!nightMode2) {
            batch.setColor(Color.WHITE);
        }

        if (spinning) {
            batch.draw(hiSpeedIcon, scale * 86f, -scale * 234.6f, scale * 6f, scale * 6f);
        }

        if (airMode) {
            // Negative angles turn clockwise, because libGDX rotates counter-clockwise for
            // positive degrees.
            batch.draw(airBase, -airCenter.x, -airCenter.y, airCenter.x, airCenter.y, airCenter.x * 2, airCenter.y * 2, scale * 1.02f, scale * 1.02f, -dayOffset * 10.285714f);
            batch.setColor(tintColor);
            batch.draw(airPointer, -airCenter.x, -airCenter.y, airCenter.x, airCenter.y, airCenter.x * 2.02f, airCenter.y * 2.02f, scale, scale, -dayOffset * 10.285714f);
            if (!nightMode2) {
                batch.setColor(Color.WHITE);
            }
        }

        // The ring and its highlight share dayHand so they turn together, while the day numbers
        // use dayDial.
        batch.draw(activeRing, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, hourScale, hourScale, dayHand * 10.285714f);
        batch.draw(dayRingDays, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, minuteScale, minuteScale, dayDial * 10.285714f);

        // hour hand
        batch.draw(nightMode ? hourHandAmb : hourHand, -handCenter.x, -handCenter.y, handCenter.x, handCenter.y, handWidth, handHeight, hourHandScale, hourHandScale, -hourAngle * 30f);
        // shadow
        batch.draw(secShadow, -handCenter.x + 4, -handCenter.y - 4f, handCenter.x, handCenter.y, handWidth, handHeight, hourHandScale, hourHandScale, -secondAngle * 6f);
        // min hand
        batch.draw(nightMode ? minHandAmb : minHand, -handCenter.x, -handCenter.y, handCenter.x, handCenter.y, handWidth, handHeight, hourHandScale, hourHandScale, -minuteAngle * 6f);
        // second hand base
        batch.draw(secHandBase, -handCenter.x, -handCenter.y, handCenter.x, handCenter.y, handWidth, handHeight, hourHandScale, hourHandScale, -secondAngle * 6f);

        // The second-hand pointer always gets the tint, whatever the night mode.
        batch.setColor(tintColor);

        batch.draw(secHandPointer, -handCenter.x, -handCenter.y, handCenter.x, handCenter.y, handWidth, handHeight, hourHandScale, hourHandScale, -secondAngle * 6f);

        // After this block the batch colour is WHITE in every case, which the buttons, the outer
        // ring and the next frame's first draws rely on.
        if (spinnerOn) {
            if (flashOn) {
                batch.setColor(Color.WHITE);
            }
            // Position and pivot offsets cancel out, so the icon rotates about the dial centre at
            // -spinAngle*3 degrees.
            batch.draw(batbugIcon, -batOrigin.x, batOrigin.y, batOrigin.x, -batOrigin.y, 32f, 32f, batScale, batScale, -spinAngle * 3f);
            if (!flashOn) {
                batch.setColor(Color.WHITE);
            }
        } else {
            batch.setColor(Color.WHITE);
        }

        // Buttons appear only with the menu closed and not in watch mode, matching where tap
        // checks their rectangles.
        if (menuState == 0 && !andrWatchMode) {
            batch.draw(settingsButton, -settingsOrigin.x + settingsX, -settingsOrigin.y + settingsY, settingsOrigin.x, settingsOrigin.y, settingsSize, settingsSize, menuScale, menuScale, 0f);
            batch.draw(menuButton, -settingsOrigin.x + menuX, -settingsOrigin.y + menuY, settingsOrigin.x, settingsOrigin.y, settingsSize, settingsSize, menuScale, menuScale, 0f);
        }

        if (menuState == 1) {
            if (nightMode2) {
                batch.setColor(tintColor);
            }

            batch.draw(graphMenu, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, graphSize, graphSize, 0f);

            if (colorMode) {
                batch.draw(graphMenuPro, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, graphSize, graphSize, 0f);
            }

            if (nightMode2) {
                batch.setColor(Color.WHITE);
            }
        }

        if (!andrWatchMode) {
            batch.draw(outerRing, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, secondScale, secondScale, 0f);
        }

        if (keepAwake) {
            batch.draw(altLogo ? torchLogo2 : torchLogo1, -dialCenter.x, -dialCenter.y, dialCenter.x, dialCenter.y, faceSize, faceSize, graphScale, graphScale, 0f);
        }

        batch.end();
        // The rate chosen here applies to the next frame's sleep.
        fps = spinning ? highFrameRate : lowFrameRate;
    }

    @Override
    public void resize(int width, int height) {
        // The viewport is updated first so updateViewport reads the new stage size.
        stage.getViewport().update(width, height);
        updateViewport();
    }

    @Override
    public void resume() {
        // Another component can set savePending to have settings written when the app comes back.
        if (savePending) {
            savePending = false;
            savePrefs();
        }

        // Layout is always refreshed, since the static andrWatchMode can change while paused.
        updateScale();
        layoutRegions();

        // A change of watch mode also decides fullscreen again, unless colour mode is on.
        if (lastWatchMode != andrWatchMode) {
            lastWatchMode = andrWatchMode;
            updateScale();
            layoutRegions();
            if (!colorMode) {
                getPlatform().setFullScreen(!wideScreen);
            }
        }

        // Coming back always closes the menu.
        if (menuState == 1) {
            menuState = 0;
        }
    }

    private class InputHandler implements InputProcessor {
        @Override
        public boolean keyDown(int keyCode) {
            // Back closes an open menu first and reaches the host only when no menu is open.
            if (keyCode == Input.Keys.BACK) {
                if (menuState > 0) {
                    menuState = 0;
                } else {
                    getPlatform().onBackPressed();
                }
            } else if (keyCode == Input.Keys.MENU) {
                if (!andrWatchMode) {
                    getPlatform().showMenu();
                }
            }
            return false;
        }

        @Override
        public boolean mouseMoved(int x, int y) {
            return false;
        }

        /**
         * Stamps the time used by render's one-second hold test, and arms a hold action only for
         * the exit and night areas of the open menu.
         */
        @Override
        public boolean touchDown(int x, int y, int p, int b) {
            Vector3 pt = new Vector3();
            pt.set(x, y, 0f);
            camera.unproject(pt);
            lastTouchTime = System.currentTimeMillis();

            if (menuState == 1) {
                if (containsPoint(exitRect, pt.x, pt.y)) {
                    pendingAction = 'E';
                } else if (containsPoint(nightRect, pt.x, pt.y)) {
                    pendingAction = 'N';
                }
            }

            // Returning false leaves the touch to the GestureDetector so that tap still fires.
            return false;
        }

        @Override
        public boolean touchDragged(int x, int y, int p) {
            return false;
        }

        @Override
        public boolean keyTyped(char ch) {
            return false;
        }

        @Override
        public boolean scrolled(float amountX, float amountY) {
            return false;
        }

        @Override
        public boolean touchUp(int x, int y, int p, int b) {
            // Lifting the finger disarms a hold action that has not fired, also when a drag means
            // no tap follows; a fired one ('L') stays for the tap that ends it.
            if (pendingAction != 'L') {
                pendingAction = '0';
            }
            // InputHandler runs before the GestureDetector, so this clears a pending action before
            // tap checks it.
            return false;
        }

        @Override
        public boolean keyUp(int keyCode) {
            return false;
        }
    }

    /**
     * Opened from a tap on the settings button or the menu's settings area.
     */
    void openSettings() {
        getPlatform().openSettings();
    }

    public class GestureHandler implements GestureDetector.GestureListener {
        @Override
        public boolean touchDown(float x, float y, int pointer, int button) {
            return false;
        }

        @Override
        public boolean panStop(float x, float y, int pointer, int button) {
            return false;
        }

        @Override
        public boolean zoom(float initialDistance, float distance) {
            return false;
        }

        @Override
        public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
            return false;
        }

        @Override
        public void pinchStop() {
        }

        /**
         * Taps are turned into the same world coordinates as drawing, with the dial centre at
         * (0,0).
         */
        @Override
        public boolean tap(float x, float y, int count, int button) {
            Vector3 pt = new Vector3();
            pt.set(x, y, 0f);
            camera.unproject(pt);

            // A long-press action already fired; swallow the tap that ends it
            if (pendingAction == 'L') {
                pendingAction = '0';
                return false;
            }

            // While keep-awake is on, any tap only turns it off and does nothing else.
            if (keepAwake) {
                keepAwake = false;
                if (keepAwakeLocks == 0) {
                    getPlatform().setKeepScreenOn(false);
                }
            } else if (menuState == 0) {
                // A tap within menuRadius of the dial centre opens the menu; outside it only the
                // two buttons respond, and only outside watch mode.
                double r = Math.sqrt(pt.x * pt.x + pt.y * pt.y);
                if (r < menuRadius) {
                    menuState = 1;
                } else if (!andrWatchMode) {
                    if (containsPoint(settingsButtonRect, pt.x, pt.y)) {
                        openSettings();
                    } else if (containsPoint(menuButtonRect, pt.x, pt.y)) {
                        getPlatform().showMenu();
                    }
                }
            } else if (menuState == 1) {
                // Decrement and increment wrap around the palette, e.g. 0 goes to 4 and 4 goes to
                // 0, and act only in colour mode.
                if (containsPoint(decRect, pt.x, pt.y)) {
                    if (colorMode) {
                        colorIndex--;
                        if (colorIndex < 0) {
                            colorIndex = paletteSize - 1;
                        }
                        setTintColor(chosenColors[colorIndex]);
                        getPlatform().onColorChanged();
                    }
                } else if (containsPoint(incRect, pt.x, pt.y)) {
                    if (colorMode) {
                        colorIndex++;
                        if (colorIndex >= paletteSize) {
                            colorIndex = 0;
                        }
                        setTintColor(chosenColors[colorIndex]);
                        getPlatform().onColorChanged();
                    }
                } else if (containsPoint(nightRect, pt.x, pt.y)) {
                    // A tap cycles day, night, night 2, then back to day.
                    if (nightMode) {
                        if (nightMode2) {
                            nightMode2 = false;
                            nightMode = false;
                        } else {
                            nightMode2 = true;
                        }
                    } else {
                        nightMode = true;
                    }
                    String msg;
                    switch (language) {
                        case 1:  msg = nightMode ? (nightMode2 ? "NACHTMODUS 2" : "NACHTMODUS") : "TAGMODUS"; break;
                        case 2:  msg = nightMode ? (nightMode2 ? "MODO NOCHE 2" : "MODO NOCHE") : "MODO DIA"; break;
                        default: msg = nightMode ? (nightMode2 ? "NIGHT MODE 2" : "NIGHT MODE") : "DAY MODE"; break;
                    }
                    getPlatform().showToast(msg);
                    menuState = 0;
                } else if (containsPoint(ringRect1, pt.x, pt.y)) {
                    openSettings();
                } else if (containsPoint(airRect, pt.x, pt.y)) {
                    // Only airModel changes here; render swaps the artwork on the next frame
                    // because pendingToggle is set to 6.
                    airModel = !airModel;
                    pendingToggle = 6;
                    menuState = 0;
                } else if (containsPoint(exitRect, pt.x, pt.y)) {
                    menuState = 0;
                } else if (containsPoint(keepAwakeRect, pt.x, pt.y)) {
                    // Keeps the screen on until a tap or the three-minute timeout in render turns
                    // it off.
                    keepAwake = true;
                    keepAliveStart = System.currentTimeMillis();
                    if (keepAwakeLocks == 0) {
                        getPlatform().setKeepScreenOn(true);
                    }
                    menuState = 0;
                } else if (containsPoint(hideRect, pt.x, pt.y)) {
                    hideBackground = !hideBackground;
                    menuState = 0;
                }
            }

            // Any tap that was not swallowed disarms a pending hold action.
            pendingAction = '0';
            return false;
        }

        @Override
        public boolean longPress(float x, float y) {
            return false;
        }

        @Override
        public boolean pan(float x, float y, float deltaX, float deltaY) {
            return false;
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            return false;
        }
    }

    /**
     * Host-side callbacks the watch uses for system actions: settings, toasts, menus, screen-on
     * and fullscreen, and the running state of the wallpaper.
     */
    public interface WallpaperHost {
        void applySettings();
        void setDebugMode(boolean enabled);
        void onColorChanged();
        void onBackPressed();
        void openSettings();
        boolean isWallpaperRunning();
        void showToast(String message);
        void showMenu();
        void setFullScreen(boolean fullscreen);
        void setKeepScreenOn(boolean keepOn);
    }

    /**
     * Integer pixel offsets used as draw positions and rotation pivots for the regions.
     */
    private class Offset {
        private int x;
        private int y;

        public Offset() {
            this(0, 0);
        }

        public Offset(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Told once, at the end of create, that loading and setup are done.
     */
    public interface ReadyListener {
        void onReady();
    }
}
