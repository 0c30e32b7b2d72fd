/*
 * Shows a preference row for picking one of five watch colour slots, editing the chosen slot's
 * colour in a colour-picker dialog, reverting it to its palette colour, and choosing between two
 * models with a pair of toggles. All state lives in WatchGame's static fields (colorIndex,
 * chosenColors, colorPalette, airModel, colorMode). onBindViewHolder builds a rounded drawable per
 * slot and sets this object as click listener on the slot, edit, revert and toggle buttons, and
 * onClick hands the view id to handleClick. Colour changes pass through applyColor, and
 * updateRevertState keeps the revert button enabled only while the slot differs from its palette
 * colour.
 */
package com.privetro.cronosurfbreeze.android;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.privetro.cronosurfbreeze.R;

import app.watch.WatchGame;

import settings.SettingsFragment;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorPrefs extends Preference implements View.OnClickListener {
    public ColorPrefs(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setLayoutResource(R.layout.colorpref);
    }

    /**
     * Five slots match the five buttons bnCol0 to bnCol4 that onBindViewHolder looks up;
     * lastColorIndex works out to 4, the index handleClick gives bnCol4.
     */
    final int colorCount = 5;
    final int lastColorIndex = colorCount - 1;
    final float cornerRadius = 15.0f;
    Button revertFromButton;
    Button revertToButton;

    /**
     * Gives slot i a 4-pixel stroke in its own colour from colorBase and every other slot stroke
     * colour 0, which is fully transparent ARGB, so only the selected slot shows an outline; with
     * i = 2, only index 2 is outlined.
     */
    public void highlightSelected(int i, int[] colorBase) {
        for (int j = 0; j < colorCount; j++) {
            colorDrawables[j].setStroke(4, i == j ? colorBase[j] : 0);
            colorDrawables[j].invalidateSelf();
        }
    }

    /**
     * Filled only in onBindViewHolder's colour-mode branch; until then every entry is null.
     */
    Button[] colorButtons = new Button[colorCount];
    GradientDrawable[] colorDrawables = new GradientDrawable[colorCount];
    GradientDrawable revertFromDrawable;
    GradientDrawable revertToDrawable;
    ImageButton revertButton;

    /**
     * Always writes into the slot at the current WatchGame.colorIndex, setting its outline, text
     * colour, stored colour and tint, then sends the change with SettingsFragment.sendWearData
     * code 0.
     */
    void applyColor(int color) {
        int colorIdx = WatchGame.colorIndex;
        colorDrawables[colorIdx].setStroke(4, color);
        colorButtons[colorIdx].setTextColor(color);
        WatchGame.chosenColors[colorIdx] = color;
        WatchGame.setTintColor(color);
        SettingsFragment.sendWearData(0, getContext());
    }

    /**
     * The dialog opens on the current slot's colour; OK applies the picked colour and refreshes
     * the revert button, and Cancel leaves everything as it was.
     */
    public void openColorPicker() {
        int colorIdx = WatchGame.colorIndex;
        new AmbilWarnaDialog(getContext(), WatchGame.chosenColors[colorIdx], new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                applyColor(color);
                updateRevertState();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {}
        }).show();
    }

    public void handleClick(int id) {
        boolean changeRevert = false;
        switch (id) {
            // Each slot button only moves colorIndex and sets changeRevert, so the revert state is
            // rechecked and sendWearData code 1 is sent after the switch.
            case R.id.bnCol0:
                WatchGame.colorIndex = 0;
                changeRevert = true;
                break;
            case R.id.bnCol1:
                WatchGame.colorIndex = 1;
                changeRevert = true;
                break;
            case R.id.bnCol2:
                WatchGame.colorIndex = 2;
                changeRevert = true;
                break;
            case R.id.bnCol3:
                WatchGame.colorIndex = 3;
                changeRevert = true;
                break;
            case R.id.bnCol4:
                WatchGame.colorIndex = lastColorIndex;
                changeRevert = true;
                break;
            case R.id.bnEdit:
                openColorPicker();
                break;
            case R.id.bnRevert:
                // Builds a preview pairing the slot's current colour with its palette colour, each
                // drawn as outline and text on its own button inside the confirmation dialog.
                int currentColor = WatchGame.chosenColors[WatchGame.colorIndex];
                int paletteColor = WatchGame.colorPalette[WatchGame.colorIndex];
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // The throwaway LinearLayout only supplies layout parameters; attachToRoot is
                // false, so the view is handed to the dialog instead.
                View revertView = inflater.inflate(R.layout.colorrevert, new LinearLayout(getContext()), false);
                revertFromButton = revertView.findViewById(R.id.bnRevertFrom);
                revertToButton = revertView.findViewById(R.id.bnRevertTo);
                revertFromDrawable.setStroke(4, currentColor);
                revertToDrawable.setStroke(4, paletteColor);
                revertFromButton.setBackground(revertFromDrawable);
                revertToButton.setBackground(revertToDrawable);
                revertFromButton.setTextColor(currentColor);
                revertToButton.setTextColor(paletteColor);
                new AlertDialog.Builder(getContext()).setMessage(R.string.revertdialog)
                        .setPositiveButton(
                                android.R.string.yes,
                                (dialog, which) -> {
                                    int currentColorIndex = WatchGame.colorIndex;
                                    // Copies the palette colour into the slot; applyColor then
                                    // writes the same value again and also redraws, retints and
                                    // sends it.
                                    WatchGame.chosenColors[currentColorIndex] = WatchGame.colorPalette[currentColorIndex];
                                    applyColor(WatchGame.chosenColors[currentColorIndex]);
                                    updateRevertState();
                                })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> {})
                        .setView(revertView)
                        .show();
                break;
            // The two toggles act as a radio pair: both states are set explicitly, so tapping the
            // already checked one leaves it checked instead of switching it off.
            case R.id.tglBnBreeze:
                WatchGame.airModel = false;
                breezeToggle.setChecked(true);
                airToggle.setChecked(false);
                break;
            case R.id.tglBnAir:
                WatchGame.airModel = true;
                breezeToggle.setChecked(false);
                airToggle.setChecked(true);
                break;
        }
        // Runs after every click, toggles included, so highlight and tint always follow the
        // current slot.
        if (WatchGame.colorMode) highlightSelected(WatchGame.colorIndex, WatchGame.chosenColors);
        WatchGame.setTintColor(WatchGame.chosenColors[WatchGame.colorIndex]);
        if (changeRevert) {
            updateRevertState();
            SettingsFragment.sendWearData(1, getContext());
        }
    }

    public void updateRevertState() {
        // Enabled with a white filter while the slot differs from its palette colour, disabled
        // with a grey (100, 100, 100) filter otherwise.
        boolean hasChanged = WatchGame.chosenColors[WatchGame.colorIndex] != WatchGame.colorPalette[WatchGame.colorIndex];
        revertButton.setEnabled(hasChanged);
        revertButton.setColorFilter(hasChanged ? Color.argb(255, 255, 255, 255) : Color.argb(255, 100, 100, 100));
    }

    private ToggleButton breezeToggle;
    private ToggleButton airToggle;

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // With colour mode off the whole selector is hidden and no slot drawables or buttons are
        // set up; the model toggles below are bound in both cases.
        if (!WatchGame.colorMode) {
            holder.findViewById(R.id.colorSelector).setVisibility(LinearLayout.GONE);
        } else {
            for (int i = 0; i < colorCount; i++) {
                colorDrawables[i] = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.color_button);
            }
            revertFromDrawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.color_button);
            revertToDrawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.color_button);
            revertFromDrawable.setCornerRadius(cornerRadius);
            revertToDrawable.setCornerRadius(cornerRadius);
            colorButtons[0] = (Button) holder.findViewById(R.id.bnCol0);
            colorButtons[1] = (Button) holder.findViewById(R.id.bnCol1);
            colorButtons[2] = (Button) holder.findViewById(R.id.bnCol2);
            colorButtons[3] = (Button) holder.findViewById(R.id.bnCol3);
            colorButtons[4] = (Button) holder.findViewById(R.id.bnCol4);
            revertButton = (ImageButton) holder.findViewById(R.id.bnRevert);
            (holder.findViewById(R.id.bnEdit)).setOnClickListener(this);
            revertButton.setOnClickListener(this);
            for (int i = 0; i < colorCount; i++) {
                colorDrawables[i].setCornerRadius(cornerRadius);
                colorButtons[i].setTextColor(WatchGame.chosenColors[i]);
                colorButtons[i].setOnClickListener(this);
                colorButtons[i].setBackground(colorDrawables[i]);
                colorButtons[i].invalidate();
                // Clearing the background tint lets the drawable's own outline show rather than a
                // theme tint over it.
                ViewCompat.setBackgroundTintList(colorButtons[i], null);
            }
            highlightSelected(WatchGame.colorIndex, WatchGame.chosenColors);
            updateRevertState();
        }
        // These fields are reassigned on every bind, so handleClick always drives the toggles of
        // the latest bound view.
        breezeToggle = (ToggleButton) holder.findViewById(R.id.tglBnBreeze);
        airToggle = (ToggleButton) holder.findViewById(R.id.tglBnAir);
        breezeToggle.setOnClickListener(this);
        airToggle.setOnClickListener(this);
        // The toggles start from WatchGame.airModel.
        breezeToggle.setChecked(!WatchGame.airModel);
        airToggle.setChecked(WatchGame.airModel);
    }

    @Override
    public void onClick(View v) {
        // Every wired button routes here; the view id alone selects the action.
        handleClick(v.getId());
    }
}
