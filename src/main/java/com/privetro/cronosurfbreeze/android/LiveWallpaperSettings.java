/*
 * Runs the older preference-activity settings screen for the live wallpaper. onCreate loads the
 * preference XML, registers this activity as a shared-preference listener, wires the exit,
 * invert-gradient, reset and help items, keeps the background-type list matching bgImageEnabled,
 * and trims the background category to the current mode. onSharedPreferenceChanged copies each
 * changed value into WatchFaceScreen's static fields so the running wallpaper picks it up. The
 * listener registered in onCreate is removed in onDestroy.
 */
package com.privetro.cronosurfbreeze.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import androidx.core.content.res.ResourcesCompat;

import com.badlogic.gdx.graphics.Color;
import com.privetro.cronosurfbreeze.R;

import app.watch.WatchFaceScreen;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

public class LiveWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Removes from catbgnd the items the current backgroundMode does not use: mode 0 keeps the
     * single colour, 1 keeps gradient top, bottom and invert, 2 keeps the background image, and
     * any other value removes nothing. Each removal is null-checked because a removed item is gone
     * for this activity instance and the method can run again.
     */
    private void updatePreferenceVisibility() {
        boolean isResetBtnEnabled;
        PreferenceCategory bgCategory = (PreferenceCategory) findPreference("catbgnd");
        switch (WatchFaceScreen.backgroundMode) {
            case 0:
                if (findPreference("intcolGradientTop") != null) {
                    bgCategory.removePreference(findPreference("intcolGradientTop"));
                }
                if (findPreference("intcolGradientBottom") != null) {
                    bgCategory.removePreference(findPreference("intcolGradientBottom"));
                }
                if (findPreference("invertgradient") != null) {
                    bgCategory.removePreference(findPreference("invertgradient"));
                }
                if (findPreference("bgimage") != null) {
                    bgCategory.removePreference(findPreference("bgimage"));
                }
                break;
            case 1:
                if (findPreference("intcolSingle") != null) {
                    bgCategory.removePreference(findPreference("intcolSingle"));
                }
                if (findPreference("bgimage") != null) {
                    bgCategory.removePreference(findPreference("bgimage"));
                }
                break;
            case 2:
                if (findPreference("intcolSingle") != null) {
                    bgCategory.removePreference(findPreference("intcolSingle"));
                }
                if (findPreference("intcolGradientTop") != null) {
                    bgCategory.removePreference(findPreference("intcolGradientTop"));
                }
                if (findPreference("intcolGradientBottom") != null) {
                    bgCategory.removePreference(findPreference("intcolGradientBottom"));
                }
                if (findPreference("invertgradient") != null) {
                    bgCategory.removePreference(findPreference("invertgradient"));
                }
                break;
        }

        // Reset is only offered once the face has been moved or scaled
        isResetBtnEnabled = (WatchFaceScreen.offsetX != 0.0F) || (WatchFaceScreen.offsetY != 0.0F)
                || (WatchFaceScreen.faceScale != WatchFaceScreen.defaultScale);
        // Set on every call, so the button follows the current offset and scale each time the
        // screen is rebuilt.
        Preference resetButton = getPreferenceScreen().findPreference("resetsizepos");
        resetButton.setEnabled(isResetBtnEnabled);
        resetButton.setSelectable(isResetBtnEnabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.livewallpaper_settings);
        getPreferenceManager()
                .getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        findPreference("LWP_SETTINGS_EXIT").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        finish();
                        return true;
                    }
                }
        );
        // API 35 is Android 15
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The spacer item is kept only from API 35 on.
            getPreferenceScreen().removePreference(findPreference("LWP_settings_spacer_1"));
        }

        findPreference("invertgradient").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Swaps the two gradient colours in WatchFaceScreen, then pushes the swapped
                // values into the top and bottom colour preferences so their shown colours match.
                int tempColor = WatchFaceScreen.primaryColorArgb;
                WatchFaceScreen.primaryColorArgb = WatchFaceScreen.secondaryColorArgb;
                WatchFaceScreen.secondaryColorArgb = tempColor;
                ((AmbilWarnaPreference) getPreferenceScreen().findPreference("intcolGradientTop")).forceSetValue(WatchFaceScreen.primaryColorArgb);
                ((AmbilWarnaPreference) getPreferenceScreen().findPreference("intcolGradientBottom")).forceSetValue(WatchFaceScreen.secondaryColorArgb);
                return true;
            }
        });
        findPreference("resetsizepos").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(LiveWallpaperSettings.this)
                        .setMessage(R.string.lwp_confirm_reset)
                        .setPositiveButton(R.string.dlg_reset, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // updatePreferenceVisibility is not rerun here, so the button is
                                // disabled directly now that offset and scale are back at their
                                // defaults.
                                WatchFaceScreen.resetPosition();
                                getPreferenceScreen().findPreference("resetsizepos").setEnabled(false);
                                getPreferenceScreen().findPreference("resetsizepos").setSelectable(false);
                            }
                        })
                        .setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                return true;
            }
        });
        findPreference("WPHelp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(LiveWallpaperSettings.this)
                        .setTitle(R.string.lwphelptitle)
                        .setMessage(R.string.lwphelp)
                        .setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, null))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                return true;
            }
        });

        PreferenceCategory bgCategory = (PreferenceCategory) findPreference("catbgnd");
        // Mirrors onCreateApplication, which reads bgrndType or bgrndTypeLite by the same flag, so
        // only the list it reads stays visible.
        if (WatchFaceScreen.bgImageEnabled) {
            if (findPreference("bgrndTypeLite") != null)
                bgCategory.removePreference(findPreference("bgrndTypeLite"));
        } else {
            if (findPreference("bgrndType") != null)
                bgCategory.removePreference(findPreference("bgrndType"));
        }
        updatePreferenceVisibility();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed instance gets no more change
        // callbacks.
        getPreferenceManager()
                .getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "intcolSingle":
                // Also rederives clearColor from the new value, as onCreateApplication does at
                // start.
                WatchFaceScreen.singleColorArgb = prefs.getInt(key, LiveWallpaperAndroid.defaultColor);
                Color.argb8888ToColor(WatchFaceScreen.clearColor, WatchFaceScreen.singleColorArgb);
                break;
            case "intcolGradientTop":
                // Top falls back to black while bottom falls back to defaultBottomColor if the key
                // is absent.
                WatchFaceScreen.primaryColorArgb = prefs.getInt(key, LiveWallpaperAndroid.defaultColor);
                break;
            case "intcolGradientBottom":
                WatchFaceScreen.secondaryColorArgb = prefs.getInt(key, LiveWallpaperAndroid.defaultBottomColor);
                break;
            case "bgrndType":
            case "bgrndTypeLite":
                // The mode is a static field, so the value set below is what the rebuilt screen's
                // updatePreferenceVisibility reads; the removals made for the old mode are undone
                // by rebuilding.
                recreate();
                WatchFaceScreen.backgroundMode = Integer.valueOf(prefs.getString(key, "0"));
                updatePreferenceVisibility();
                break;
            case "modelSetting":
                // 0 follows the saved b_modelAir, as the face reads it at start, 1 gives false, and
                // any other value gives true.
                // Non-numeric text makes valueOf throw.
                WatchFaceScreen.airModelMode = Integer.valueOf(prefs.getString(key, "0"));
                WatchFaceScreen.airModel = (WatchFaceScreen.airModelMode == 0) ? getSharedPreferences("cronosurfbreeze-conf", MODE_PRIVATE).getBoolean("b_modelAir", false) : (WatchFaceScreen.airModelMode != 1);
                break;
        }
    }
}
