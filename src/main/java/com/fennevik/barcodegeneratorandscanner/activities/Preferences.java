/*
 * Settings screen for generated barcode images: width, height, whether to ask for a name, whether
 * to show the code text, and the two colors. Each control writes straight into App's static
 * setting fields and persists them through the database helper. It then redraws a CODE_128 preview
 * of a fixed sample value. Sizes pass through the watch validator, colors through a color-picker
 * dialog, and a menu item restores the defaults. A banner ad is loaded on create, on restore and
 * on back unless ads are turned off.
 */
package com.fennevik.barcodegeneratorandscanner.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.classes.AdListen;
import com.fennevik.barcodegeneratorandscanner.classes.Genbarcode;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.Events;

import yuku.ambilwarna.AmbilWarnaDialog;

@SuppressWarnings("Convert2Lambda")
public class Preferences extends BaseActivity {

    private final String TAG_ = "In preferences";
    private Genbarcode genbarcode;
    private TextView pref_code_text;
    private View pref_code_color, pref_fore_color;
    private TextInputEditText pref_height, pref_width;
    private AdView banner_ad_unit_id_pref;
    private ImageView image_preference_preview;
    private CheckBox pref_ask_for_name, pref_show_code_text;
    /**
     * Sample value encoded for the preview; the same text is shown in pref_code_text when
     * show-code-text is on.
     */
    private String content = "12345678";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Events.OpenActivityEvent("Preferences");

        genbarcode = new Genbarcode();
        pref_ask_for_name = findViewById(R.id.pref_ask_for_name);
        pref_show_code_text = findViewById(R.id.pref_show_code_text);
        pref_code_text = findViewById(R.id.pref_code_text);
        pref_code_text.setText(content);
        pref_code_color = findViewById(R.id.pref_code_color);
        pref_fore_color = findViewById(R.id.pref_fore_color);
        pref_height = findViewById(R.id.pref_height);
        pref_width = findViewById(R.id.pref_width);
        image_preference_preview = findViewById(R.id.image_preference_preview);
        // The fields are filled from App before the text watchers are attached below, so filling
        // them runs no validation or redraw; reset_img_preview is called once at the end instead.
        pref_width.setText(String.valueOf(App.IMG_WIDTH));
        pref_height.setText(String.valueOf(App.IMG_HEIGHT));
        // The boxes are likewise set before their listeners exist, so setup does not trigger a
        // save.
        pref_ask_for_name.setChecked(App.IMG_ASK_NAME);
        pref_show_code_text.setChecked(App.IMG_SHOW_TEXT);
        pref_code_text.setVisibility(App.IMG_SHOW_TEXT ? View.VISIBLE : View.GONE);
        // true marks the height field and false the width, so the watch writes App.IMG_HEIGHT or
        // App.IMG_WIDTH accordingly.
        pref_height.addTextChangedListener(new watch(true));
        pref_width.addTextChangedListener(new watch(false));

        // Each swatch opens the picker at its current color; the flag chooses which App field onOk
        // writes.
        pref_code_color.setOnClickListener(v -> change_color(false, App.CODE_COLOR));
        pref_fore_color.setOnClickListener(v -> change_color(true, App.FORE_COLOR));
        // Unlike size and color changes, these toggles save without redrawing the preview; the
        // show-text one also shows or hides the sample text.
        pref_ask_for_name.setOnCheckedChangeListener((buttonView, isChecked) -> {
            App.IMG_ASK_NAME = pref_ask_for_name.isChecked();
            App.getInstance().getDatabaseHelper().saveSettings();
        });
        pref_show_code_text.setOnCheckedChangeListener((buttonView, isChecked) -> {
            App.IMG_SHOW_TEXT = pref_show_code_text.isChecked();
            App.getInstance().getDatabaseHelper().saveSettings();
            pref_code_text.setVisibility(App.IMG_SHOW_TEXT ? View.VISIBLE : View.GONE);
        });

        banner_ad_unit_id_pref = findViewById(R.id.banner_ad_unit_id_pref);
        banner_ad_unit_id_pref.setAdListener(new AdListen(banner_ad_unit_id_pref.getAdUnitId()));

        // Draws the first preview, paints both swatches from App's colors and saves the settings.
        reset_img_preview();

        loadAd();

    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pref, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Restore resets App's fields to defaults and saves them before refreshing the controls.
        // The listeners are attached by now, so setText runs each watch, and setChecked runs a
        // checkbox listener when the state changes, which saves again.
        if (id == R.id.pre_restore_defaults) {
            Events.itemUsage("Menu", "link", "Restore default");
            App.loadDefaultSettings();
            App.getInstance().getDatabaseHelper().saveSettings();
            pref_width.setText(String.valueOf(App.IMG_WIDTH));
            pref_height.setText(String.valueOf(App.IMG_HEIGHT));
            pref_ask_for_name.setChecked(App.IMG_ASK_NAME);
            pref_show_code_text.setChecked(App.IMG_SHOW_TEXT);
            pref_code_text.setVisibility(App.IMG_SHOW_TEXT ? View.VISIBLE : View.GONE);
            reset_img_preview();
            // LENGTH_INDEFINITE keeps the message until it is dismissed or replaced by another
            // snackbar.
            Snackbar.make(pref_fore_color, "Restored", Snackbar.LENGTH_INDEFINITE).show();
            loadAd();
            return true;
        }
        // Other items, including the up arrow, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the stored settings through the database helper each time the screen starts.
        App.getInstance().getDatabaseHelper().getSettings();
    }

    /**
     * Saves the current App settings, then encodes content as CODE_128 through Genbarcode and
     * shows the bitmap. If encoding throws or returns null the old preview stays; the color
     * swatches are repainted either way. Every size, color and restore change ends here, so this
     * is their save point too.
     */
    @SuppressWarnings("ConstantConditions")
    @SuppressLint("InlinedApi")
    public void reset_img_preview() {
        App.getInstance().getDatabaseHelper().saveSettings();
        Bitmap imageBitmap = null;
        try {
            imageBitmap = genbarcode.encodeAsBitmaps(content, BarcodeFormat.CODE_128);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (imageBitmap != null) {
            image_preference_preview.setImageBitmap(imageBitmap);
        }
        pref_code_color.setBackgroundColor(App.CODE_COLOR);
        pref_fore_color.setBackgroundColor(App.FORE_COLOR);
    }

    /**
     * Opens the picker at color; onOk stores the pick in App.FORE_COLOR when isFore_color is true,
     * otherwise in App.CODE_COLOR, then saves and redraws through reset_img_preview. Cancel
     * changes nothing.
     */
    private void change_color(boolean isFore_color, int color) {
        AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(this, color,
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int pickedColor) {
                        // pickedColor is the color selected by the user.
                        if (isFore_color) {
                            App.FORE_COLOR = pickedColor;
                        } else {
                            App.CODE_COLOR = pickedColor;
                        }
                        reset_img_preview();
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                        // cancel was selected by the user
                    }
                });
        ambilWarnaDialog.show();
    }

    @Override
    public void onBackPressed() {
        loadAd();
        Intent upIntent = new Intent(this, MainActivity.class);
        navigateUpTo(upIntent);
    }

    /**
     * Hides the banner when ads are off; otherwise each call builds a fresh request and loads it
     * into the banner.
     */
    private void loadAd() {
        if (Others.isAdsOff()) {
            banner_ad_unit_id_pref.setVisibility(View.GONE);
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        banner_ad_unit_id_pref.loadAd(adRequest);
    }

    /**
     * Validates the height or width field after each edit and stores accepted values in App before
     * redrawing.
     */
    class watch implements TextWatcher {

        boolean isHeight;

        watch(boolean isHeight) {
            super();
            this.isHeight = isHeight;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                if (!TextUtils.isEmpty(editable.toString())) {
                    int val;
                    try {
                        val = Integer.parseInt(editable.toString());
                    } catch (NumberFormatException e) {
                        // The field takes digits only, so this is a number too large for an int.
                        val = Integer.MAX_VALUE;
                    }
                    // Values from 100 to 2160 inclusive are stored. For example, 99 shows the "At
                    // least 100px" hint, and 2161 or more shows the too-large hint and returns
                    // without a redraw. Rejected or empty input leaves the stored size unchanged.
                    if (val > 99) {
                        if (val > 2160) {
                            Snackbar.make(image_preference_preview, getString(R.string.image_too_large), Snackbar.LENGTH_INDEFINITE).show();
                            return;
                        }
                        if (isHeight) App.IMG_HEIGHT = val;
                        else App.IMG_WIDTH = val;
                    } else
                        Snackbar.make(image_preference_preview, "At least 100px", Snackbar.LENGTH_INDEFINITE).show();
                    reset_img_preview();
                } else reset_img_preview();
            }
        }
    }
}
