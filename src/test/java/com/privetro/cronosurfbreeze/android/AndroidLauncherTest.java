/*
 * Exercises the phone launcher under Robolectric. Each test builds a Phone helper that holds the
 * activity and its game, and surface(w, h) sizes its view. Tests write preferences and static
 * consent state before creating the Phone. They then check layout, locale, dial angles, menu
 * actions, hardware keys, the options menu, the battery gauge, the proximity-driven ticking sound
 * and the ad consent flow. reset() clears the static consent fields that tests share.
 */
package com.privetro.cronosurfbreeze.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.privetro.cronosurfbreeze.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.watch.WatchGame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The phone app's features, each from AndroidLauncher's own start. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
    /**
     * Default preferences of the test application; writes use commit() so they are in place before
     * a Phone starts.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void reset() {
        // Both are static and would otherwise carry over from the previous test.
        AndroidLauncher.reloadConsentForm = false;
        ConsentInformation.getInstance(null).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    private static String started(Phone p) {
        Intent i = shadowOf(p.app).getNextStartedActivity();
        // Named activities give their class name; implicit intents give action, data and
        // categories, e.g. the home intent reads android.intent.action.MAIN null
        // {android.intent.category.HOME}.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString() + " " + i.getCategories();
    }

    private static boolean keepsScreenOn(Phone p) {
        return (p.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * The es qualifier runs this test in Spanish, which the launcher turns into language 2.
     */
    @Test
    @Config(qualifiers = "es")
    public void launch() throws Exception {
        prefs.edit().putBoolean("logo2", false).commit();
        ConsentInformation.getInstance(null).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        Phone p = new Phone();
        // Children in order: 0 the game view, 1 the logo image, 2 the ad banner.
        RelativeLayout root = p.app.rootLayout;
        assertSame(p.g.getView(), root.getChildAt(0));
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) root.getChildAt(1)).getDrawable();
        assertTrue(logo.getBitmap().sameAs(BitmapFactory.decodeStream(p.app.getAssets().open("cs_logo.png"))));
        assertEquals(2, WatchGame.language);
        // logo2 keeps the false written before start, while modernDateRings comes out true.
        assertFalse(prefs.getBoolean("logo2", true));
        assertTrue(prefs.getBoolean("modernDateRings", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.app.getRequestedOrientation());
        ViewGroup banner = (ViewGroup) root.getChildAt(2);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // With non-personalized consent, the banner's ad request carries npa "1".
        assertEquals("1", ((AdView) banner.getChildAt(0)).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void dial() {
        Phone p = new Phone();
        // The logo image stays until the surface is sized; after that, child 1 is something else.
        assertTrue(p.app.rootLayout.getChildAt(1) instanceof ImageView);
        p.surface(1080, 1920);
        assertFalse(p.app.rootLayout.getChildAt(1) instanceof ImageView);
        assertNotNull(Phone.get(p.game, "atlas"));
        // Read just before the frame; the tolerances below absorb the time in between.
        Calendar c = Calendar.getInstance();
        p.frame();
        // Minutes with seconds as a fraction: 12:30:30 gives 30.5.
        float minutes = c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) / 60f;
        // Whole hours only: 06:xx on the 1st gives 0 + (6 - 12) / 24 = -0.25, wrapped by +35 to
        // 34.75; 18:xx on the 10th gives 9.25.
        float dial = c.get(Calendar.DAY_OF_MONTH) - 1 + (c.get(Calendar.HOUR_OF_DAY) - 12) / 24f;
        assertEquals(minutes, Phone.<Float>get(p.game, "minuteAngle"), 0.1f);
        // Hours mod 12 with the minute fraction: 15:30 gives 3.5.
        assertEquals((c.get(Calendar.HOUR_OF_DAY) + minutes / 60) % 12, Phone.<Float>get(p.game, "hourAngle"), 0.01f);
        assertEquals(dial < 0 ? dial + 35 : dial, Phone.<Float>get(p.game, "dayDial"), 0.001f);
        // A nonzero render-call count shows the frame drew.
        assertTrue(Phone.<SpriteBatch>get(p.game, "batch").renderCalls > 0);
    }

    /**
     * The de qualifier checks the toast texts in German.
     */
    @Test
    @Config(qualifiers = "de")
    public void dialMenu() throws Exception {
        Phone p = new Phone().surface(1080, 1920);
        p.menu("nightRect");
        assertEquals("NACHTMODUS", ShadowToast.getTextOfLatestToast());
        p.menu("airRect");
        assertTrue(WatchGame.airMode);
        p.menu("keepAwakeRect");
        assertTrue(keepsScreenOn(p));
        // A tap anywhere after keep-awake was switched on clears the flag again.
        p.tap(p.at(0, 0));
        assertFalse(keepsScreenOn(p));
        p.menu("hideRect");
        assertTrue(WatchGame.hideBackground);
        p.tap(p.at(0, 0));
        // Holding the night entry steps back from night to day.
        p.hold(p.in("nightRect"));
        assertEquals("TAGMODUS", ShadowToast.getTextOfLatestToast());
        // One step up then one step down leaves colorIndex at 0.
        p.menu("incRect");
        p.tap(p.in("decRect"));
        assertEquals(0, WatchGame.colorIndex);
        p.tap(p.in("ringRect1"));
        // This is the phone app's SettingsActivity in this package, not the watch's.
        assertEquals(SettingsActivity.class.getName(), started(p));
        // Pressing exit and sliding 100 units off before release must not exit: a second later the
        // last toast is still the day-mode one.
        float[] exit = p.in("exitRect"), beside = {exit[0] + 100, exit[1]};
        p.touch(MotionEvent.ACTION_DOWN, exit);
        p.touch(MotionEvent.ACTION_MOVE, beside);
        p.touch(MotionEvent.ACTION_UP, beside);
        p.frame();
        Thread.sleep(1100);
        p.frame();
        assertEquals("TAGMODUS", ShadowToast.getTextOfLatestToast());
        // A real hold says goodbye and finishes the activity after 1.1 s and an idle looper.
        p.hold(p.in("exitRect"));
        assertEquals("Auf Wiedersehen!", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1100);
        Phone.idle();
        assertTrue(p.app.isFinishing());
    }

    @Test
    public void buttonsAndKeys() {
        Phone p = new Phone().surface(1080, 1920);
        int windows = p.windows();
        // MENU opens the options menu as one more window.
        p.key(KeyEvent.KEYCODE_MENU);
        assertEquals(windows + 1, p.windows());
        p.app.closeOptionsMenu();
        p.menu("hideRect");
        p.tap(p.in("settingsButtonRect"));
        assertEquals(SettingsActivity.class.getName(), started(p));
        // hideRect stored blackBgnd as true.
        assertTrue(prefs.getBoolean("blackBgnd", false));
        p.tap(p.in("menuButtonRect"));
        assertEquals(windows + 1, p.windows());
        p.app.closeOptionsMenu();
        p.tap(p.at(0, 0));
        // The first BACK resets menuState to 0 and starts nothing; only the second goes home.
        p.key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, (int) Phone.get(p.game, "menuState"));
        assertNull(started(p));
        p.key(KeyEvent.KEYCODE_BACK);
        assertEquals("android.intent.action.MAIN null {android.intent.category.HOME}", started(p));
    }

    @Test
    public void optionsMenu() {
        Phone p = new Phone();
        // RoboMenu lets the test inflate and query the options menu without an action bar.
        Menu menu = new RoboMenu(p.app);
        p.app.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.Upgrade).isVisible());
        p.app.onOptionsItemSelected(menu.findItem(R.id.About));
        Intent about = shadowOf(p.app).getNextStartedActivity();
        assertEquals(CSDialog.class.getName(), about.getComponent().getClassName());
        // The about dialog is requested with dlgType 1.
        assertEquals(1, about.getIntExtra("dlgType", 0));

        p.app.onOptionsItemSelected(menu.findItem(R.id.Upgrade));
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.app.getString(R.string.str_hint_PRO_installation), shadowOf(hint).getMessage());
        // With no store app resolvable, accepting the upgrade hint shows the no-store message.
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(p.app.getString(R.string.str_hint_no_playstore), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Intent store = new Intent(Intent.ACTION_VIEW).setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        // Registering a resolver for the store package's view intent on the pro app's page lets
        // the second accept open that page.
        shadowOf(p.app.getPackageManager()).addResolveInfoForIntent(store.setData(android.net.Uri.parse(
                "http://play.google.com/store/apps/details?id=com.privetro.cronosurfbreeze.pro")), info);
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(store.getDataString(), shadowOf(p.app).getNextStartedActivity().getDataString());

        // With the wallpaper running, Exit only goes home; once it stops, Exit finishes the
        // activity. The menu is prepared again after each change, before Exit is chosen.
        p.wallpaperRunning(true);
        p.app.onPrepareOptionsMenu(menu);
        p.app.onOptionsItemSelected(menu.findItem(R.id.Exit));
        assertEquals("android.intent.action.MAIN null {android.intent.category.HOME}", started(p));
        assertFalse(p.app.isFinishing());
        p.wallpaperRunning(false);
        p.app.onPrepareOptionsMenu(menu);
        p.app.onOptionsItemSelected(menu.findItem(R.id.Exit));
        assertTrue(p.app.isFinishing());
    }

    @Test
    public void battery() {
        prefs.edit().putBoolean("showBatAnalog", true).commit();
        Phone p = new Phone().surface(1080, 1920);
        // Level 37 of scale 50 is 74 percent, which becomes targetSweep 74; USB power sets
        // flashOn.
        p.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        Phone.idle();
        assertEquals(74f, WatchGame.targetSweep, 0f);
        assertTrue(WatchGame.flashOn);
        // Up to 100 frames for spinAngle to reach exactly 74; needing more than 10 shows it moves
        // there gradually rather than at once.
        int frames = 0;
        while (Phone.<Float>get(p.game, "spinAngle") != 74f && frames++ < 100)
            p.frame();
        assertEquals(74f, Phone.<Float>get(p.game, "spinAngle"), 0f);
        assertTrue(frames > 10);
    }

    @Test
    public void tickingSound() {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        List<MediaPlayer> players = new ArrayList<>();
        // Every created player is collected in creation order, and each source reports a 1000 ms
        // duration.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs.edit().putBoolean("tickingSound", true).commit();
        Phone p = new Phone().surface(1080, 1920);
        // With tickingSound on, starting the launcher registers for the proximity sensor.
        assertTrue(shadowOf(sensors).hasListener(p.app, proximity));
        // The first 0 reading starts player 0. The second ends it and starts player 1, which loops
        // on the voice-call stream, with the audio mode in call and the speaker off.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        ShadowMediaPlayer tick = shadowOf(players.get(1));
        assertEquals(ShadowMediaPlayer.State.STARTED, tick.getState());
        assertTrue(players.get(1).isLooping());
        assertEquals(AudioManager.STREAM_VOICE_CALL, tick.getTheAudioStreamType());
        AudioManager audio = p.app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // A reading of 5 stops the tick and puts the audio mode back to normal.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        assertEquals(ShadowMediaPlayer.State.STOPPED, tick.getState());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // Another 0 reading creates a third player; pausing then drops the sensor listener, stops
        // that player and restores normal mode.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        p.controller.pause();
        assertFalse(shadowOf(sensors).hasListener(p.app));
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players.get(2)).getState());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void consent() {
        Phone p = new Phone().surface(1080, 1920);
        // After start, locationInEea is true, and the banner, the root's last child, asks for npa
        // "1".
        assertTrue(AndroidLauncher.locationInEea);
        RelativeLayout root = p.app.rootLayout;
        AdView ad = (AdView) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        assertEquals("1", ad.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        AndroidLauncher.reloadConsentForm = true; // what the settings' Privacy row sets
        // A pause and resume with reloadConsentForm set shows the consent form again.
        p.controller.pause().resume();
        Phone.idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Item 2 of the form opens the pro app's store page.
        shadowOf(form).clickOnItem(2);
        assertEquals("https://play.google.com/store/apps/details?id=com.privetro.cronosurfbreeze.pro",
                shadowOf(p.app).getNextStartedActivity().getDataString());
        AndroidLauncher.reloadConsentForm = true;
        p.controller.pause().resume();
        Phone.idle();
        // Item 1 keeps the same AdView and its npa "1" request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertSame(ad, ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0));
        assertEquals("1", ad.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
