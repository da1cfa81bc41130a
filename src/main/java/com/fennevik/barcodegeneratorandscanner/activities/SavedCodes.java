/*
 * Lists the saved codes from the database in a sticky-header list, optionally filtered by a
 * SCAN_RESULT extra that also fills the search box. The list lives in the static Codes.list_codes
 * behind the shared Codes adapter, so each load clears it, refills it from DatabaseHelper and
 * notifies the adapter. One Handler drives two self-reposting loops. One reloads the banners every
 * App.ADS_DELAY milliseconds. The other polls each second, updates the empty-state view and acts
 * on a share or save request left in Codes' static image fields.
 */
package com.fennevik.barcodegeneratorandscanner.activities;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.classes.AdListen;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Genbarcode;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.DatabaseHelper;
import com.fennevik.barcodegeneratorandscanner.utils.Events;

import java.util.Objects;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SavedCodes extends BaseActivity {

    /**
     * Request code for the image permission request; onRequestPermissionsResult matches on it to
     * resume a pending share.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 33;
    /**
     * Search text from the opening intent; getStringExtra yields null when the extra is absent, so
     * this may be null after onCreate, and both its uses check for that.
     */
    private String SCAN_RESULT = "";
    /**
     * Image view and text of a share waiting for permission, copied from Codes by the poll so the
     * share can resume once access is granted.
     */
    private View codeImage = null;
    private String contents = null;
    private DatabaseHelper db;
    private StickyListHeadersListView saved_codes_list;
    private AdView mAdView_top_list, mAdBellow_list, mAdView_top_list_2, mAdBellow_list_1;
    private LinearLayout no_codes_saved;
    /**
     * True when the wide layout with a second pair of banners is loaded; the fields for that pair
     * are set and used only when this is true.
     */
    private boolean w900_size = false;
    private String TAG = "SavedCodes.java";
    /**
     * Runs the ads reload and the polling loops; onDestroy removes both.
     */
    private final Handler h = new Handler();

    /**
     * Override method to create the layout.
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_codes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Events.OpenActivityEvent("SavedCodes");
        mAdBellow_list = findViewById(R.id.adView_bellow_list);
        mAdBellow_list.setAdListener(new AdListen(mAdBellow_list.getAdUnitId()));
        mAdView_top_list = findViewById(R.id.adView_top_list);
        mAdView_top_list.setAdListener(new AdListen(mAdView_top_list.getAdUnitId()));
        no_codes_saved = findViewById(R.id.no_codes_saved);
        if (findViewById(R.id.adView_bellow_list_view) != null) {
            //Means that we are on 900dp screens
            w900_size = true;
            mAdBellow_list_1 = findViewById(R.id.adView_bellow_list_2);
            mAdBellow_list_1.setAdListener(new AdListen(mAdBellow_list_1.getAdUnitId()));
            mAdView_top_list_2 = findViewById(R.id.adView_top_list_2);
            mAdView_top_list_2.setAdListener(new AdListen(mAdView_top_list_2.getAdUnitId()));
        }
        // Codes.list_codes is static and shared with the adapter, so it outlives this activity and
        // is emptied before refilling; otherwise a second visit would list each code twice.
        Codes.list_codes.clear();
        // Loads the banners now; auto_load_ads reloads them only after one delay.
        show_adds();
        auto_load_ads();
        db = new DatabaseHelper(this);
        saved_codes_list = findViewById(R.id.saved_list_codes);
        // setImportantForAutofill exists only from API 26, so it goes through ApiHelper behind
        // this check; the value excludes the list and its children from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiHelper.setImportantForAutofill(saved_codes_list, View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        if (getIntent() != null) {
            // A failure reading the extra is reported to Crashlytics and leaves SCAN_RESULT empty,
            // so all codes load.
            try {
                SCAN_RESULT = getIntent().getStringExtra("SCAN_RESULT");
            } catch (Exception e) {
                App.getInstance().getCrashlytics().recordException(e);
            }
            // A non-empty SCAN_RESULT loads only matching codes through getAllCodes(query); null
            // or empty loads all of them.
            if (!TextUtils.isEmpty(SCAN_RESULT)) {
                Codes.list_codes.addAll(db.getAllCodes(SCAN_RESULT));
            } else {
                Codes.list_codes.addAll(db.getAllCodes());
            }
        } else {
            Codes.list_codes.addAll(db.getAllCodes());
        }

        Others.setCurrentContext(this);
        saved_codes_list.setAdapter(Codes.getList_adapter());
        // Initial empty-state check; auto_check repeats it every second because search reloads the
        // list later.
        if (Codes.getList_adapter().isEmpty()) {
            no_codes_saved.setVisibility(View.VISIBLE);
        } else {
            no_codes_saved.setVisibility(View.GONE);
        }

        auto_check();
        getOldDataForContact();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Others.checkForceUpdate(this);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending runnable, which stops both loops, since each
        // continues only by reposting itself.
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Resumes the saved share when the single requested permission is granted. Otherwise an
        // indefinite snackbar explains why, and its Allow action asks again with the same request
        // code, which lands back here.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (codeImage != null)
                    Codes.startShare(this, codeImage, contents);
            } else {
                Snackbar.make(saved_codes_list, getString(R.string.these_permissions_are_needed_for) + "\n" + getString(R.string.for_share_to_work), Snackbar.LENGTH_INDEFINITE)
                        .setAction("Allow", v -> requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_WRITE_EXTERNAL_STORAGE)).show();
            }
        }
    }

    /**
     * Each run reloads the banners and schedules itself App.ADS_DELAY milliseconds later, so
     * reloads repeat until onDestroy clears the handler.
     */
    private void auto_load_ads() {

        final int delay = App.ADS_DELAY; //milliseconds

        h.postDelayed(new Runnable() {
            public void run() {
                show_adds();
                h.postDelayed(this, delay);
            }
        }, delay);
    }

    /**
     * Polls every 1000 ms. A non-null Codes.imageView signals that a share or save was requested
     * elsewhere: image_content set means share, null means save to the gallery under
     * Codes.image_name. Clearing Codes.imageView afterwards makes each request run once.
     */
    private void auto_check() {
        h.postDelayed(new Runnable() {
            public void run() {
                if (Codes.getList_adapter().isEmpty()) {
                    no_codes_saved.setVisibility(View.VISIBLE);
                } else {
                    no_codes_saved.setVisibility(View.GONE);
                }
                if (Codes.imageView != null) {
                    SavedCodes.this.codeImage = Codes.imageView;
                    SavedCodes.this.contents = Codes.image_content;
                    // READ_MEDIA_IMAGES is given the image view and the request code; its boolean
                    // result decides whether the image is used now or waits for the permission
                    // callback.
                    boolean read = READ_MEDIA_IMAGES(Codes.image_with_text_view, REQUEST_WRITE_EXTERNAL_STORAGE);
                    if (read) {
                        if (Codes.image_content != null) {
                            // The share runs in the callback passed to App's loadAd, and
                            // image_content is cleared only after sharing.
                            App.getInstance().loadAd(SavedCodes.this,
                                    () -> {
                                        Codes.startShare(SavedCodes.this, Codes.image_with_text_view, Codes.image_content);
                                        Codes.image_content = null;
                                    });
                        } else {
                            // saveBitmapImage may return null, and then no viewer is opened.
                            Uri uri = Genbarcode.saveBitmapImage(Codes.image_with_text_view, SavedCodes.this, Codes.image_name);
                            if (uri != null) {
                                App.getInstance().loadAd(SavedCodes.this, () -> viewGallery(uri));
                            }
                        }
                    } else {
                        // A share waiting for the permission goes on from the copy in contents, so
                        // a later gallery request is not taken for a share.
                        Codes.image_content = null;
                    }
                    Codes.imageView = null;
                }
                // Reposts itself whether or not a request was handled, until onDestroy removes it.
                h.postDelayed(this, 1000);
            }
        }, 1000);
    }

    void viewGallery(Uri path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        //set uri and mime type for image
        intent.setDataAndType(path, "image/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the stored settings through the database helper each time the screen starts.
        App.getInstance().getDatabaseHelper().getSettings();
    }

    /**
     * With ads off, hides every banner, and the wide-layout pair only when it exists; otherwise
     * each banner gets its own new request.
     */
    private void show_adds() {
        if (Others.isAdsOff()) {
            mAdBellow_list.setVisibility(View.GONE);
            mAdView_top_list.setVisibility(View.GONE);
            if (w900_size) {
                mAdView_top_list_2.setVisibility(View.GONE);
                mAdBellow_list_1.setVisibility(View.GONE);
            }
            return;
        }
        AdRequest adContentAppRequest = new AdRequest.Builder().build();
        mAdBellow_list.loadAd(adContentAppRequest);
        adContentAppRequest = new AdRequest.Builder().build();
        mAdView_top_list.loadAd(adContentAppRequest);
        if (w900_size) {
            adContentAppRequest = new AdRequest.Builder().build();
            mAdView_top_list_2.loadAd(adContentAppRequest);
            adContentAppRequest = new AdRequest.Builder().build();
            mAdBellow_list_1.loadAd(adContentAppRequest);
        }
    }

    @Override
    public void onBackPressed() {
        loadAd();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // The export and scan items are hidden whenever the inflated menu has an export item.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.saved_codes, menu);
        MenuItem m_export = menu.findItem(R.id.action_export);
        if (m_export != null) {
            m_export.setVisible(false);
            menu.findItem(R.id.action_scan).setVisible(false);
        }
        // doSearch always returns true, so the menu is shown.
        return doSearch(menu);
    }

    /**
     * Wires the search view: opening or closing it reloads all codes, and each non-empty query,
     * typed or submitted, reloads only the matches. An empty query is ignored, so clearing the box
     * keeps the last results until the search view is closed.
     */
    private boolean doSearch(Menu menu) {

        MenuItem m_search = menu.findItem(R.id.search_items);
        if (m_search != null) {
            Events.methodEvent("SavedCodes$doSearch");
            SearchView sv = (SearchView) MenuItemCompat.getActionView(m_search);
            sv.setOnCloseListener(() -> {
                Codes.list_codes.clear();
                Codes.list_codes.addAll(db.getAllCodes());
                Codes.getList_adapter().notifyDataSetChanged();
                return false;
            });
            sv.setOnSearchClickListener(v -> {
                Codes.list_codes.clear();
                Codes.list_codes.addAll(db.getAllCodes());
                Codes.getList_adapter().notifyDataSetChanged();
            });
            EditText searchEditText = sv.findViewById(androidx.appcompat.R.id.search_src_text);
            searchEditText.setHint(getString(R.string.search_title));
            // Prefills the box with the intent's search text and puts the cursor at its end. The
            // query listener is attached only afterwards, so this text does not query again;
            // onCreate already loaded the matching codes.
            if (SCAN_RESULT != null) {
                if (!TextUtils.isEmpty(SCAN_RESULT)) {
                    searchEditText.setText(SCAN_RESULT);
                    searchEditText.setSelection(SCAN_RESULT.length());
                }
            }

            // Makes the plate behind the search text transparent.
            sv.findViewById(androidx.appcompat.R.id.search_plate).setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {

                    if (!TextUtils.isEmpty(query)) {
                        Codes.list_codes.clear();
                        Codes.list_codes.addAll(db.getAllCodes(query));
                        Codes.getList_adapter().notifyDataSetChanged();
                    }
                    // Returning false leaves the default submit action to SearchView.
                    return false;
                }

                public boolean onQueryTextChange(String newText) {
                    if (!TextUtils.isEmpty(newText)) {
                        Codes.list_codes.clear();
                        Codes.list_codes.addAll(db.getAllCodes(newText));
                        Codes.getList_adapter().notifyDataSetChanged();
                    }
                    return false;
                }
            });

            // Assumes current activity is the searchable activity
            sv.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getComponentName()));
        }
        return true;
    }

    private void loadAd() {
        //Do not show Interstitial here
    }

    /**
     * Shows a share error message in an indefinite snackbar on the image view; requireNonNull
     * throws if the error has no message.
     */
    private static class Error_ implements Codes.ShareError {
        @Override
        public void onError(Error e, ImageView imageView) {
            Snackbar.make(imageView, Objects.requireNonNull(e.getMessage()), Snackbar.LENGTH_INDEFINITE).show();
        }
    }


}
