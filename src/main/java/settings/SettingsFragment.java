/*
 * Shows the settings screens and copies each change into static fields of WatchGame, pushing some
 * of them to a paired watch. onCreatePreferences inflates the settings XML at the given root key
 * and clears icon space. On the root screen it also hides or disables entries from WatchGame and
 * AndroidLauncher flags and wires click listeners. onNavigateToScreen opens each nested screen as
 * a new instance of this fragment on the back stack. onResume registers three listeners (shared
 * preferences, back stack, wearable data) and onPause removes the same three, so callbacks only
 * arrive while the fragment is resumed.
 */
package settings;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import app.watch.WatchGame;

import com.privetro.cronosurfbreeze.R;
import com.privetro.cronosurfbreeze.android.AndroidLauncher;
import com.privetro.cronosurfbreeze.android.CSDialog;
import com.privetro.cronosurfbreeze.android.LiveWallpaperAndroid;
import com.privetro.cronosurfbreeze.android.LiveWallpaperSettings;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, DataClient.OnDataChangedListener {
    /**
     * Assigned in onViewCreated, so it is null before the view exists.
     */
    Resources resources;

    /**
     * Being static, it is shared by every instance, so a toast raised from an earlier screen is
     * still cancelled before the next one shows.
     */
    private static Toast lastToast; //used to cancel toast when a new one is about to be shown

    /**
     * Built once in the constructor and added and removed in onResume and onPause; the same object
     * must be removed as was added.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Key of the screen this instance shows; null when created without ARG_PREFERENCE_ROOT, which
     * isRootScreen treats as the root.
     */
    private String rootKey;

    public SettingsFragment() {
        // Nested screens set their own title, so when the back stack empties the root title is put
        // back here.
        backStackListener = () -> {
            if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                requireActivity().setTitle(R.string.preftitle);
            }
        };
    }

    /**
     * Upper-cases the first character and lower-cases the rest, e.g. "COLOR hIGHLIGHTS" becomes
     * "Color highlights"; null and empty input come back unchanged, and any other result is a
     * String.
     */
    public static CharSequence capitalize(final CharSequence str) {
        if (str == null || str.length() == 0) return str;
        final String string = str.toString();
        if (string.length() == 1) {
            return string.toUpperCase();
        }
        final String firstLetter = string.substring(0, 1).toUpperCase();
        final String rest = string.substring(1).toLowerCase();
        return firstLetter + rest;
    }

    /**
     * True for the top-level screen: no root key was passed, or the key is "root".
     */
    private boolean isRootScreen() {
        return rootKey == null || "root".equals(rootKey);
    }

    //Walks all Preferences of the group, recursing into nested PreferenceGroups.
    private void clearIconSpace(final PreferenceGroup preferenceGroup) {
        // Drops the space reserved for icons on every preference; nested groups are handled depth
        // first, before the group itself.
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
            final Preference preference = preferenceGroup.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                clearIconSpace((PreferenceGroup) preference);
            }
            preference.setIconSpaceReserved(false);
        }
    }

    /**
     * settingType selects the payload: 0 sends all five chosen colours as colorP0 to colorP4, 1
     * sends the preset index plus only the colour at that index, 6 sends the background flag. Any
     * other value sends an item with no keys.
     */
    public static void sendWearData(int settingType, final Context c) {
        // Every call builds a fresh map on one fixed path, holding only the keys put below.
        final PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/cronosurfbreezedata");

        switch(settingType) {
            case 0:
                // Requires chosenColors to have at least five entries.
                for (int i=0;i<5;i++) {
                    putDataMapReq.getDataMap().putInt("colorP"+i, WatchGame.chosenColors[i]);
                }
                break;
            case 1:
                putDataMapReq.getDataMap().putInt("currPresetColorIdx", WatchGame.colorIndex);
                // Example: colorIndex 3 sends currPresetColorIdx=3 and colorP3=chosenColors[3]; an
                // index outside 0 to 4 sends only the index.
                switch(WatchGame.colorIndex) {
                    case 0:
                        putDataMapReq.getDataMap().putInt("colorP0", WatchGame.chosenColors[0]);
                        break;
                    case 1:
                        putDataMapReq.getDataMap().putInt("colorP1", WatchGame.chosenColors[1]);
                        break;
                    case 2:
                        putDataMapReq.getDataMap().putInt("colorP2", WatchGame.chosenColors[2]);
                        break;
                    case 3:
                        putDataMapReq.getDataMap().putInt("colorP3", WatchGame.chosenColors[3]);
                        break;
                    case 4:
                        putDataMapReq.getDataMap().putInt("colorP4", WatchGame.chosenColors[4]);
                        break;
                }
                break;
            case 6:
                putDataMapReq.getDataMap().putBoolean("blackBgnd", WatchGame.hideBackground);
        }
        // The put is not waited on; the method returns before delivery completes.
        Wearable.getDataClient(c).putDataItem(putDataMapReq.asPutDataRequest());
    }

    @Override
    public void onNavigateToScreen(final PreferenceScreen preferenceScreen) {
        // The clicked screen becomes the root of a new instance of this fragment, which replaces
        // the current one in settings_container.
        final Fragment nextFragment = new SettingsFragment();

        final Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        nextFragment.setArguments(args);

        // addToBackStack lets Back or a backFromNested entry pop to the previous screen, and
        // backStackListener restores the root title once the stack is empty.
        getParentFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_container, nextFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        // Keys starting with backFromNested act as an in-list Back button for nested screens, and
        // backFromPrefs closes the whole activity; both clicks still reach the superclass.
        if (preference.getKey().startsWith("backFromNested")) {
            getParentFragmentManager().popBackStack();
        } else if (preference.getKey().equals("backFromPrefs")) {
            requireActivity().finish();
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onDataChanged(final DataEventBuffer dataEventBuffer) {
        // For each data item whose URI contains the wear-origin path, a short confirmation toast
        // is shown; the previous toast is cancelled first so several events do not queue toasts.
        for (final DataEvent event : dataEventBuffer) {
            final String eventPath = event.getDataItem().getUri().toString();
            // DataItem changed
            if (eventPath.contains("/cronosurfFromWear")) { //if data changed is coming from Wear
                if(lastToast != null) lastToast.cancel();
                lastToast = Toast.makeText(requireContext(), R.string.str_datasent, Toast.LENGTH_SHORT);
                lastToast.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering all three listeners here matches the registrations in onResume.
        final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);

        // Stops onDataChanged from running while not resumed, where requireContext would throw
        // once the fragment is detached.
        Wearable.getDataClient(requireContext()).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        // Added on each resume and removed on each pause, so only one registration exists at a
        // time.
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);

        Wearable.getDataClient(requireContext()).addListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Taken up front because the blackBgnd case passes it to sendWearData; requireContext
        // throws if the fragment is not attached.
        final Context c = requireContext();

        // Set on every change, even for keys the switch below ignores.
        WatchGame.savePending = true;
        switch (key) {
            case "hidestatusbar":
                // Each case copies the stored value into a WatchGame field; the default (false, or
                // true for logo2 and modernDateRings) applies only when the key has no value. The
                // first four cases also call handleMenuAction with codes 1 to 4.
                WatchGame.debugMode = sharedPreferences.getBoolean(key, false);
                WatchGame.handleMenuAction(1);
                break;
            case "showBatAnalog":
                WatchGame.spinEnabled = sharedPreferences.getBoolean(key, false);
                WatchGame.handleMenuAction(2);
                break;
            case "logo2":
                WatchGame.altLogo  = sharedPreferences.getBoolean(key, true);
                WatchGame.handleMenuAction(3);
                break;
            case "modernDateRings":
                WatchGame.useModernRing  = sharedPreferences.getBoolean(key, true);
                WatchGame.handleMenuAction(4);
                break;
            case "blackBgnd":
                WatchGame.hideBackground = sharedPreferences.getBoolean(key, false);
                // Only the background flag is pushed to the watch from this listener.
                sendWearData(6, c);
                break;
            case "andrWatchMode":
                WatchGame.andrWatchMode = sharedPreferences.getBoolean(key, false);
                break;
            case "tickingSound":
                WatchGame.tickingSound = sharedPreferences.getBoolean(key, false);
                break;
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resources = getResources();

        // When colorMode is false the colour-highlights category is removed on every screen; the
        // null check covers screens whose hierarchy lacks it.
        if(!WatchGame.colorMode) {
            final PreferenceCategory categoryWithPrefRemoved = findPreference("catColorHighlights");
            if (categoryWithPrefRemoved != null) {
                getPreferenceScreen().removePreference(categoryWithPrefRemoved);
            }
        }
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // Stored first because isRootScreen reads it below.
        this.rootKey = rootKey;
        // A null or "root" key inflates the whole settings XML; another key inflates only that
        // nested screen's subtree.
        setPreferencesFromResource(R.xml.settings, rootKey);

        // Icon space is cleared on every preference first; the root-only steps below run after that.
        clearIconSpace(getPreferenceScreen());

        if (isRootScreen()) {
            // Skipped while a nested screen is on the back stack so its title is not overwritten;
            // backStackListener sets it when the stack empties.
            if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                requireActivity().setTitle(R.string.preftitle);
            }
            //hide "Privacy options" if not needed
            if(WatchGame.colorMode || !AndroidLauncher.locationInEea) {
                // The privacy entry survives only when colorMode is false and the user is located
                // in the EEA; otherwise it is removed from the general category.
                final PreferenceCategory categoryWithPrefRemoved = findPreference("catgeneral");
                categoryWithPrefRemoved.removePreference(findPreference("privacy"));
            }
            //Disable ticking clock in Free mode
            if(!WatchGame.colorMode) {
                // The ticking option stays visible but greyed out and unclickable, with the
                // str_onlypro summary.
                final Preference tickingSound = findPreference("tickingSound");
                tickingSound.setSummary(R.string.str_onlypro);
                tickingSound.setEnabled(false);
                tickingSound.setSelectable(false);
            }

            // Whether this package's live wallpaper is running decides if its settings entry is
            // usable.
            final boolean isLWPrunning = AndroidLauncher.isWallpaperRunning(requireContext().getPackageName(), getContext());

            findPreference("LWPsettings").setEnabled(isLWPrunning);

            final Preference lwpSettings = findPreference("LWPsettings");
            if (isLWPrunning) {
                // Clears any summary from the XML so the hint only appears while the wallpaper is
                // not running.
                lwpSettings.setSummary("");
                //show live wallpaper settings button
                lwpSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final Intent lwpSettings = new Intent(requireContext(), LiveWallpaperSettings.class);
                        startActivity(lwpSettings);
                        return true;
                    }
                });
            } else {
                lwpSettings.setSummary(R.string.str_lwp_hint);
            }

            final Preference lwpSetter = findPreference("LWPsetter"); //live wallpaper picker
            if(lwpSetter != null) {
                lwpSetter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // Opens the system live wallpaper picker preselected on
                        // LiveWallpaperAndroid, then closes the settings activity.
                        final Intent lwpChooser = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        lwpChooser.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                new ComponentName(requireContext(), LiveWallpaperAndroid.class));
                        startActivity(lwpChooser);
                        requireActivity().finish();
                        return true;
                    }
                });
            }

            //Exit option only on wide screen devices
            if (!WatchGame.wideScreen) {
                // On narrow screens the exit entry is removed; otherwise it stays and
                // onPreferenceTreeClick finishes the activity when it is clicked.
                final PreferenceCategory categoryWithPrefRemoved = findPreference("catgeneral");
                categoryWithPrefRemoved.removePreference(findPreference("backFromPrefs"));
            }

            //Finally, about button listener
            final Preference aboutButton = findPreference("about");
            if(aboutButton != null) {
                aboutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        startActivity(new Intent(requireContext(), CSDialog.class));
                        return true;
                    }
                });
            }

            //show Consent dialog box button if needed
            if(AndroidLauncher.locationInEea) {
                // When colorMode is true the privacy entry was already removed above, so
                // findPreference returns null here.
                final Preference consentButton = findPreference("privacy");
                if(consentButton != null) {
                    consentButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            // Only raises the flag and closes this activity; the consent form
                            // itself is not opened here.
                            AndroidLauncher.reloadConsentForm = true;
                            requireActivity().finish();
                            return true;
                        }
                    });
                }
            }
            //if we are in a nested preference screen, text has to be title-cased.
        } else {
            // The screen's own title is shown title-cased, e.g. "WATCH FACE" becomes "Watch face".
            final PreferenceScreen preference = findPreference(rootKey);
            if (preference != null && preference.getTitle() != null) {
                requireActivity().setTitle(capitalize(preference.getTitle()));
            }
            //Exit button only on wide screen devices
            if (rootKey.equals("appearance") && !WatchGame.wideScreen) {
                // Only the appearance screen loses its backFromNested_1 entry on narrow screens;
                // other nested screens keep theirs.
                getPreferenceScreen().removePreference(findPreference("backFromNested_1"));
            }
        }
    }
}
