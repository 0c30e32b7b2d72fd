/*
 * Hosts the watch game in a full-window view and links it to platform services: battery state, a
 * ticking sound driven by the proximity sensor, window flags, toasts, the options menu, a settings
 * screen, wearable color sync and a consented banner ad. onCreate puts the game view under a logo
 * image, which is removed once the game reports ready. It then runs the consent check that leads
 * to showBannerAd and hands a LauncherBridge to WatchGame so the game can call back into the
 * activity. Data reaches the game through WatchGame's static fields, set by the battery receiver,
 * the language switch and the bridge's applySettings. onResume and onPause pair the registration
 * of the battery receiver and the proximity listener, and onPause also turns the ticking off.
 */
package com.privetro.cronosurfbreeze.android;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.TIRAMISU;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.privetro.cronosurfbreeze.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import app.watch.WatchGame;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AndroidLauncher extends AndroidApplication implements SensorEventListener {
	RelativeLayout rootLayout;
	private AdView adView;
	Toast toast;
	ConsentForm consentForm;
	/**
	 * Static, so the values outlive this activity instance; locationInEea is set when consent info
	 * arrives, and reloadConsentForm is read and cleared in onResume.
	 */
	public static boolean locationInEea, reloadConsentForm;
	private boolean wallpaperRunning, receiverRegistered;
	boolean personalizedAds;
	/**
	 * Counts resumes until onResume requests the banner. showBannerAd sets it to 0, which ends the
	 * count.
	 */
	int refreshCountdown=4;
	private AudioManager audioManager;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	/**
	 * Static copy of this activity's window, set in onCreate and used by
	 * LauncherBridge.setDebugMode to toggle full-screen on the UI thread.
	 */
	private static Window window;
	private ImageView logoView;
	private MediaPlayer tickPlayer;
	private Resources resources;
	/**
	 * Pushes the charging flag and the charge percentage from battery broadcasts straight into
	 * WatchGame's static fields.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			// flashOn is true only for the AC, USB or wireless plug types; -1 from a missing
			// extra, or 0 when unplugged, gives false.
			WatchGame.flashOn = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
					plugged == BatteryManager.BATTERY_PLUGGED_USB ||
					plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

			// The percentage is level*100/scale as a float, so level 45 of scale 100 gives 45.0
			// and level 1 of scale 2 gives 50.0; a negative level or a non-positive scale leaves
			// the last value in place.
			if (level >= 0 && scale > 0)
				WatchGame.targetSweep = (float) (level * 100) / scale; // Prozent
		}
	};

	/**
	 * Reports whether this app's live wallpaper is active. On API 33 and later it searches the
	 * running processes for one named packageName plus the wallpaper suffix; on earlier releases
	 * it compares the current live wallpaper's package with the context's own package.
	 */
	public static boolean isWallpaperRunning(String packageName, Context context) {
		if (SDK_INT>=TIRAMISU) {
			// look for the live wallpaper's own process
			String suffix = ":cslwp";
			String wpProcessName = packageName + suffix;
			ActivityManager activityManager = ((ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE));

			if(activityManager!=null) {
				for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses())
					if (process.processName.equals(wpProcessName))
						return true;
			}

			return false;
		}
		else {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
			// getWallpaperInfo is null when a static image rather than a live wallpaper is set,
			// which counts as not running.
			WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();

			if (wallpaperInfo != null) {
				if (wallpaperInfo.getPackageName().equals(context.getPackageName()))
					return true;
			}

			return false;
		}
	}

	/**
	 * Adds the game view to the root layout before anything else, so the logo and the banner added
	 * later draw above it. The ready callback posts the logo removal to the UI thread, because
	 * view changes must happen there.
	 */
	private void initGameView(AndroidApplicationConfiguration config) {
		WatchGame.ReadyListener readyListener = new WatchGame.ReadyListener() {
			@Override
			public void onReady() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rootLayout.removeView(logoView);
					}
				});
			}
		};

		View gameView = initializeForView(new WatchGame(readyListener),config);
		gameView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		rootLayout.addView(gameView);
	}

	/**
	 * Picks the logo asset by the logo2 preference (default true) and lays it over the game view,
	 * scaled to fit. If the asset cannot be opened, the logo is simply not added and startup
	 * carries on.
	 */
	private void showLogo() {
		SharedPreferences p;

		try {
			p = PreferenceManager.getDefaultSharedPreferences(this);

			logoView = new ImageView(this);
			InputStream logoStream = getAssets()
					.open(p.getBoolean("logo2",true)?"cs_logo_2.png":"cs_logo.png");
			Drawable d = Drawable.createFromStream(logoStream,
					null);
			logoStream.close();
			logoView.setImageDrawable(d);
			LinearLayout.LayoutParams l_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			logoView.setLayoutParams(l_params);
			rootLayout.addView(logoView);
			rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT,
					17f));
			rootLayout.setGravity(Gravity.CENTER);
		}
		catch (IOException e) {}
	}

	/**
	 * Starts the home screen instead of finishing, which leaves this activity in the background.
	 */
	private void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	/**
	 * Opens the store details page for this package name with the .pro suffix, restricted to the
	 * store app. When no activity can take the intent, it shows a hint dialog whose OK button only
	 * dismisses it.
	 */
	private void openStorePage() {
		String str = "http://play.google.com/store/apps/details?id=";
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setData(Uri.parse(str + getPackageName() + ".pro"));
		intent.setPackage("com.android.vending");
		if (intent.resolveActivity(getPackageManager()) != null)
			startActivity(intent);
		else
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				new AlertDialog.Builder(AndroidLauncher.this)
					.setMessage(R.string.str_hint_no_playstore)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			}});
		}

	/**
	 * Builds an ad request and loads it into adView. Only on the first call does it also place the
	 * banner at the bottom of the root layout. Without personalized consent, the request carries
	 * the npa=1 network extra, which asks for non-personalized ads.
	 */
	private void showBannerAd() {
		AdRequest adRequest;

		if (personalizedAds)
			adRequest=new AdRequest.Builder().build();
		else {
			Bundle extras = new Bundle();
			extras.putString("npa","1");
			adRequest=new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class,extras)
					.build();
		}

		adView.loadAd(adRequest);
		adView.setBackgroundColor(0xff000000);
		// Already on screen (a later consent choice): the new request is loaded into it.
		if (adView.getParent() != null)
			return;

		ViewGroup adWrapper = new RelativeLayout(AndroidLauncher.this);

		// The decor does not fit system windows (see onCreate), so the wrapper pads its bottom by
		// the system-bar inset to keep the banner above the navigation bar.
		ViewCompat.setOnApplyWindowInsetsListener(adWrapper, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				Insets baseWindowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
						v.getPaddingRight(), baseWindowInsets.bottom);

				return insets;
			}
		});

		RelativeLayout.LayoutParams adParams =
				new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Inside the full-width wrapper, the banner sits at the bottom-right corner.
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		adWrapper.addView(adView, adParams);

		RelativeLayout.LayoutParams wrapperParams =
				new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		wrapperParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(adWrapper, wrapperParams);

		// Zero ends the resume countdown, so onResume will not request the banner again.
		if (refreshCountdown!=0)
			refreshCountdown=0;
	}

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
	 * state at once. The flag stops a second resume from registering the receiver twice.
	 */
	private void registerBatteryReceiver() {
		if (!receiverRegistered) {
			receiverRegistered = true;
			registerReceiver(batteryReceiver,
							new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	/**
	 * Enabling switches audio to in-call mode and plays the looping tick on the voice-call stream
	 * with the speakerphone off, so it comes from the earpiece. Disabling restores normal audio
	 * mode with the speakerphone off, as onCreate does, and stops the player.
	 */
	private void setTickingSound(boolean enable) {
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(enable ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);

		if (enable) {
			// A player left from an earlier near reading is released before it is replaced.
			if (tickPlayer!=null)
				tickPlayer.release();
			// Each near reading builds a fresh player from the raw resource, so the tick starts
			// again from its beginning.
			tickPlayer=new MediaPlayer();
			tickPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			audioManager.setSpeakerphoneOn(false);
			AssetFileDescriptor afd = resources.openRawResourceFd(R.raw.omega);
			try {
				tickPlayer.setDataSource(afd.getFileDescriptor(),
										afd.getStartOffset(),
										afd.getLength());
				afd.close();
				tickPlayer.prepare();
			}
			catch (IOException e) {e.printStackTrace();}
			tickPlayer.setLooping(true);
			tickPlayer.start();
		}
		else {
			audioManager.setSpeakerphoneOn(false);
			// stop keeps the player object; it is released only when the next near reading
			// replaces it.
			if (tickPlayer!=null)
				tickPlayer.stop();
		}
	}

	/**
	 * Guarded by the same flag as registration, since unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private void unregisterBatteryReceiver() {
		if (receiverRegistered) {
			receiverRegistered = false;
			unregisterReceiver(batteryReceiver);
		}
	}

	/**
	 * The WallpaperHost handed to the game in onCreate; the game calls these methods to read
	 * settings and to drive the activity. Calls that touch views or the window are posted to the
	 * UI thread.
	 */
	public class LauncherBridge implements WatchGame.WallpaperHost {
		Context context;
		Handler handler;

		LauncherBridge(Context context) {
			// Built in onCreate on the main thread, so the Handler is bound to the main looper and
			// showToast's posts run there.
			handler = new Handler();
			this.context=context;
		}

		@Override
		public void applySettings() {
			// Copies seven preferences into WatchGame's static flags; hidestatusbar feeds
			// debugMode and showBatAnalog feeds spinEnabled. The defaults given here apply only
			// when a key is absent.
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

			WatchGame.debugMode = p.getBoolean("hidestatusbar",false);
			WatchGame.tickingSound = p.getBoolean("tickingSound",false);
			WatchGame.spinEnabled = p.getBoolean("showBatAnalog",false);
			WatchGame.andrWatchMode = p.getBoolean("andrWatchMode",false);
			WatchGame.altLogo = p.getBoolean("logo2",true);
			WatchGame.useModernRing = p.getBoolean("modernDateRings",true);
			WatchGame.hideBackground = p.getBoolean("blackBgnd",false);
		}

		@Override
		public void setDebugMode(final boolean hideBar) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When hideBar is true, FLAG_FULLSCREEN is added, which hides the status bar;
					// when it is false, the flag is cleared.
					if (hideBar)
						window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					else
						window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				}
			});
		}

		@Override
		public void onColorChanged() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Sends the selected preset index to paired wearables under one data path.
					// Only the selected preset's color is added, as colorP0 to colorP4 for index 0
					// to 4; any other index sends the index alone.
					PutDataMapRequest putDataMapRequest =
							PutDataMapRequest.create("/cronosurfbreezedata");
					putDataMapRequest.getDataMap().putInt("currPresetColorIdx",WatchGame.colorIndex);
					switch (WatchGame.colorIndex) {
						case 0:
							putDataMapRequest.getDataMap().putInt("colorP0",WatchGame.chosenColors[0]);break;
						case 1:
							putDataMapRequest.getDataMap().putInt("colorP1",WatchGame.chosenColors[1]);break;
						case 2:
							putDataMapRequest.getDataMap().putInt("colorP2",WatchGame.chosenColors[2]);break;
						case 3:
							putDataMapRequest.getDataMap().putInt("colorP3",WatchGame.chosenColors[3]);break;
						case 4:
							putDataMapRequest.getDataMap().putInt("colorP4",WatchGame.chosenColors[4]);
					}
					Wearable.getDataClient(context)
							.putDataItem(putDataMapRequest.asPutDataRequest());
				}
			});
		}

		@Override
		public void onBackPressed() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					goHome();
				}
			});
		}

		@Override
		public void openSettings() {
			// Writes the game's current values of four flags back to preferences before
			// SettingsActivity starts, so the settings screen opens with what the game is using;
			// apply updates the in-memory values at once and saves to disk in the background.
			Intent intent = new Intent(context,SettingsActivity.class);
			SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();

			p.putBoolean("andrWatchMode",WatchGame.andrWatchMode);
			p.putBoolean("logo2",WatchGame.altLogo);
			p.putBoolean("modernDateRings",WatchGame.useModernRing);
			p.putBoolean("blackBgnd",WatchGame.hideBackground);
			p.apply();

			startActivity(intent);
		}

		@Override
		public boolean isWallpaperRunning() {
			return AndroidLauncher.isWallpaperRunning(AndroidLauncher.this.getPackageName(),
								AndroidLauncher.this.getContext());
		}

		@Override
		public void showToast(final String message) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Cancelling the previous toast lets a new message replace it at once instead
					// of queuing behind it.
					if (toast!=null)
						toast.cancel();
					toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
					// Before Android 11 the default toast view can be read and its text centered;
					// the version check keeps getView away from later releases.
					if (SDK_INT < Build.VERSION_CODES.R) {
						TextView msgTextView = toast.getView().findViewById(android.R.id.message);
						msgTextView.setGravity(Gravity.CENTER);
					}
					toast.show();
				}
			});
		}

		@Override
		public void showMenu() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Invalidating first makes the menu get rebuilt and prepared afresh, which
					// refreshes wallpaperRunning before the menu opens.
					invalidateOptionsMenu();
					openOptionsMenu();
				}
			});
		}

		@Override
		public void setFullScreen(final boolean windowed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When windowed is true the banner shows; otherwise it becomes INVISIBLE, so
					// it is hidden but its wrapper keeps its space in the layout.
					adView.setVisibility(windowed ? View.VISIBLE : View.INVISIBLE);
				}
			});
		}

		@Override
		public void setKeepScreenOn(final boolean keepScreenOn) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (keepScreenOn)
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();

		// Lets content draw behind the system bars; the banner wrapper pads itself by the bar
		// insets to match.
		WindowCompat.setDecorFitsSystemWindows(getWindow(),false);

		rootLayout = new RelativeLayout(this);
		window = getWindow();

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		// The game gets no accelerometer or compass input; this activity handles the proximity
		// sensor itself.
		config.useAccelerometer = false;
		config.useCompass = false;
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// requestWindowFeature must come before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// colorMode is cleared here, so the consent and ad block below runs and the Upgrade menu
		// item is shown.
		WatchGame.colorMode = false;
		String currLanguage;
		if (SDK_INT >= Build.VERSION_CODES.N)
			currLanguage = getResources().getConfiguration().getLocales().get(0).getLanguage();
		else
			currLanguage = getResources().getConfiguration().locale.getLanguage();
		// Maps the first locale's language to WatchGame.language: "de" gives 1, "es" gives 2 and
		// any other language gives 0.
		switch (currLanguage) {
			case "de":WatchGame.language = 1;break;
			case "es":WatchGame.language = 2;break;
			default: WatchGame.language = 0;
		}
		initGameView(config);
		showLogo();
		setContentView(rootLayout);

		if (!WatchGame.colorMode) {
			ConsentInformation consentInformation =
					ConsentInformation.getInstance(this);
			String[] publisherIds = {"pub-0000000000000000"};

			consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
			// Consent status is fetched first. This path shows the banner only from the success
			// callback, so a failed update leaves no banner from here.
			consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
				@Override
				public void onConsentInfoUpdated(ConsentStatus consentStatus) {
					locationInEea = ConsentInformation.getInstance(getContext()).isRequestLocationInEeaOrUnknown();
					// Ads are personalized outside the EEA; in it, or with its location unknown,
					// only when the user chose personalized.
					personalizedAds = consentStatus == ConsentStatus.PERSONALIZED || !locationInEea;

					showBannerAd();
				}

				@Override
				public void onFailedToUpdateConsentInfo(String errorDescription) {
				}
			});

			// colorMode is false at this point, so the second address is used. If the URL cannot
			// be parsed, it stays null and the stack trace is printed.
			URL privacyUrl = null;
			try {
				privacyUrl = new URL((WatchGame.colorMode ? "https://legal.example/legal_csbpro" : "https://legal.example/legal_csb"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// The form is only built here. onResume loads it when reloadConsentForm is set, and
			// onConsentFormLoaded shows it as soon as loading finishes.
			consentForm = new ConsentForm.Builder(this, privacyUrl)
					.withListener(new ConsentFormListener() {
						@Override
						public void onConsentFormLoaded() {
							consentForm.show();
						}

						@Override
						public void onConsentFormOpened() {}

						@Override
						public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
							// Choosing ad-free opens the store page of the .pro package directly,
							// without the resolve check that openStorePage makes. Any other choice
							// updates personalizedAds and requests a new banner, which loads into
							// the existing view when it is already placed.
							if (userPrefersAdFree) {
								String str = "https://play.google.com/store/apps/details?id=";
								Intent intent = new Intent(Intent.ACTION_VIEW);

								intent.setData(Uri.parse(str + getPackageName() + ".pro"));
								startActivity(intent);

							} else {
								personalizedAds = consentStatus == ConsentStatus.PERSONALIZED;
								showBannerAd();
							}
						}

						@Override
						public void onConsentFormError(String errorDescription) {}
					})
					.withPersonalizedAdsOption()
					.withNonPersonalizedAdsOption()
					.withAdFreeOption()
					.build();

			// The advertising ID is read on its own thread because the client call blocks and must
			// not run on the main thread; any failure is only printed.
			new Thread(() -> {
				try {
					AdvertisingIdClient.Info idInfo =
							AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					String advertisingId = idInfo.getId();
					boolean optOutPreference = idInfo.isLimitAdTrackingEnabled();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();

			// The initialization callback is empty. The banner view is created right after, with
			// its unit ID taken from resources, and showBannerAd fills it later.
			MobileAds.initialize(this, initializationStatus -> {
			});
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(resources.getString(R.string.banner_ad_unit_id));
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Resets audio to normal mode with the speakerphone off, so an in-call mode left by
		// setTickingSound does not carry into a new start.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager!=null) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
		}

		// With readAgain false, defaults from the settings XML are written only the first time, so
		// later choices by the user are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.settings,false);
		// The bridge gets the application context, which outlives this activity; from here on, the
		// game's host calls go through it.
		WatchGame.setPlatform(new LauncherBridge(getApplicationContext()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		menu.findItem(R.id.Upgrade).setVisible(!WatchGame.colorMode);
		return true;
	}

	@Override
	public void onNewIntent (Intent intent) {
		// Replaces the stored intent so that later getIntent calls see the newest one.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.About:
				Intent intent = new Intent(this,CSDialog.class);
				intent.putExtra("dlgType",1);
				startActivity(intent);
				break;
			case R.id.Exit:
				// When the live wallpaper is active, Exit only goes home so the process keeps
				// running; otherwise the activity finishes. wallpaperRunning is refreshed each
				// time the menu is prepared.
				if (wallpaperRunning)
					goHome();
				else
					finish();
				break;
			case R.id.Upgrade:
				// The upgrade hint asks for confirmation before it opens the store page.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(AndroidLauncher.this)
							.setMessage(R.string.str_hint_PRO_installation)
							.setPositiveButton("CONTINUE",new DialogInterface.OnClickListener() {
								public void onClick ( DialogInterface dialog, int which) {
									openStorePage();
								}
							}).show();
					}});
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes onResume: the battery receiver and the proximity listener stop, and
		// setTickingSound(false) restores normal audio mode and stops any tick.
		unregisterBatteryReceiver();
		sensorManager.unregisterListener(this);
		setTickingSound(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			// A failure in the wallpaper check is printed and the previous value is kept, so the
			// menu still opens.
			wallpaperRunning = isWallpaperRunning(getPackageName(),this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	};

	@Override
	protected void onResume() {
		super.onResume();
		registerBatteryReceiver();
		// show above the lock screen and switch the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
							 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// The proximity listener is registered only when tickingSound is on; it defaults to true
		// if the key is absent.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tickingSound",true))
			sensorManager.registerListener(this,proximitySensor,SensorManager.SENSOR_DELAY_NORMAL);

		if (reloadConsentForm) {
			// The flag is cleared before loading, so each request loads the form once.
			reloadConsentForm = false;
			consentForm.load();
		}

		// Pre-decrement: starting from 4, the third resume reaches 1 and shows the banner. Once
		// showBannerAd has set it to 0, resumes go to -1, -2 and so on, and never reach 1 again.
		if (--refreshCountdown==1)
			showBannerAd();
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		// A reading equal to the sensor's maximum range means nothing is near and turns the
		// ticking off; any smaller value turns it on. For example, with a maximum of 5.0, a
		// reading of 0.0 enables it.
		if (e.sensor.getType()==Sensor.TYPE_PROXIMITY)
			setTickingSound(e.values[0]!= proximitySensor.getMaximumRange());

	}
}
