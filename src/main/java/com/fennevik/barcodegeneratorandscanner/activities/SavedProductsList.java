/*
 * Shows the saved products, lets the user add a product by name and delete one through the
 * adapter's remove callback, and keeps an ad banner reloading. The products list is shared by
 * reference with the ProductsList adapter. repopulate refills that list from the local database
 * and notifies the adapter; it runs on create, after a successful local save, and whenever either
 * broadcast receiver fires. Receivers are registered in onResume and unregistered in onStop, and
 * the ad loop posted on the handler is cleared in onDestroy. Where a product is saved or deleted
 * depends on whether a user is signed in and, for saving, on the NO_SYNC preference.
 */
package com.fennevik.barcodegeneratorandscanner.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.adapters.ProductsList;
import com.fennevik.barcodegeneratorandscanner.classes.AdListen;
import com.fennevik.barcodegeneratorandscanner.classes.Backs;
import com.fennevik.barcodegeneratorandscanner.classes.Constants;
import com.fennevik.barcodegeneratorandscanner.classes.Models;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.Events;
import com.fennevik.barcodegeneratorandscanner.utils.SharedPref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class SavedProductsList extends BaseActivity {
    /**
     * The adapter holds this same list object, so it must be changed in place with clear and
     * addAll, never reassigned, or the adapter keeps drawing the old list.
     */
    private ArrayList<Models.Product> products = new ArrayList<>();
    /**
     * Set in the constructor to the activity itself, before onCreate runs; used as the context for
     * the adapter and for the delete broadcast.
     */
    private Context context;
    private String TAG = "SavedProductsList.java";
    private ProductsList productsListAdapter;

    /**
     * Both receivers are created in onCreate and do nothing but call repopulate.
     */
    private productChanged productChanged;
    private codeChanged codeChanged;
    private AppCompatEditText saved_product_new_name;

    /**
     * Advertising
     */
    private AdView adView;
    /**
     * Runs the ads reload loop; onDestroy removes it.
     */
    private final Handler handler = new Handler();

    public SavedProductsList() {
        this.context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_products_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Events.OpenActivityEvent("SavedProductsList");
        // Runs once the user confirms deletion in a row. When signed in, deletion goes through
        // Others.removeRemoteProduct and the list is not refreshed here. When signed out, the
        // product is deleted locally by name and a broadcast is sent under FILTER_PRODUCT_CHANGE,
        // the filter productChanged is registered for, which in turn triggers repopulate.
        productsListAdapter = new ProductsList(context, products, product -> {
            if (App.getInstance().getmAuth().getCurrentUser() != null) {
                String name = product.product_name;
                Others.removeRemoteProduct(name);
                Others.removeRemoteProduct(name);
            } else {
                App.getInstance().getDatabaseHelper().deleteProduct(product.product_name);
                // Notify listeners of the product change
                HashMap<String, String> detail = new HashMap<>();
                detail.put("action", "deleted");
                Backs.broadcast(context, detail, Constants.FILTER_PRODUCT_CHANGE);
            }
        });

        productChanged = new productChanged();
        codeChanged = new codeChanged();

        saved_product_new_name = findViewById(R.id.saved_product_new_name);
        AppCompatImageButton saveProduct = findViewById(R.id.saved_product_new_btn);
        ListView productsList = findViewById(R.id.saved_products_list);
        productsList.setAdapter(productsListAdapter);
        // The list is still empty at this point; repopulate just below fills it and notifies
        // again.
        productsListAdapter.notifyDataSetChanged();

        repopulate();

        saveProduct.setOnClickListener(v -> {
            // requireNonNull throws a NullPointerException if the field has no Editable. The name
            // is not trimmed, so a name of only spaces counts as non-empty.
            String name = Objects.requireNonNull(saved_product_new_name.getText()).toString();
            if (!name.isEmpty()) {
                if (App.getInstance().getmAuth().getCurrentUser() != null) {
                    // Signed in with an empty NO_SYNC preference: the product is saved remotely
                    // and the field is cleared at once without waiting for a result, and no
                    // repopulate happens here. Any other NO_SYNC value takes the same local save
                    // used when signed out.
                    if (SharedPref.getSharedPref(Constants.NO_SYNC).equals("")) {
                        Others.saveRemoteProduct(name);
                        saved_product_new_name.setText(null);
                    } else {
                        long err = App.getInstance().getDatabaseHelper().saveProduct(name);
                        // saveProduct returns a long; any value below 1, such as 0 or -1, is
                        // treated as failure and shown in a dialog, and the typed name stays in
                        // the field for a retry.
                        if (err < 1) {
                            DialogMessage("", "Saving product failed, try again.", null);
                        } else {
                            saved_product_new_name.setText(null);
                            repopulate();
                        }
                    }
                } else {
                    long err = App.getInstance().getDatabaseHelper().saveProduct(name);
                    if (err < 1) {
                        DialogMessage("", "Saving product failed, try again.", null);
                    } else {
                        saved_product_new_name.setText(null);
                        repopulate();
                    }
                }
            } else {
                // An empty name shows the add-product hint as the field's error and moves focus
                // back to it.
                saved_product_new_name.setError(getString(R.string.add_product_hint));
                saved_product_new_name.requestFocus();
            }
        });

        // Advertising
        adView = findViewById(R.id.adView_products_list_top);
        // The first request is made immediately, because the loop's first run only comes after
        // App.ADS_DELAY.
        loadAd_(); // Make a request for now
        auto_load_ads();
        getOldDataForContact();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, including the self-reposting ad runnable;
        // without it loadAd_ would keep running after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // If the menu built by the superclass has an export item, both export and scan are hidden;
        // the scan item is assumed to exist whenever export does.
        MenuItem export = menu.findItem(R.id.action_export);
        if (export != null) {
            export.setVisible(false);
            MenuItem scan = menu.findItem(R.id.action_scan);
            scan.setVisible(false);
        }
        return true;
    }

    /**
     * Each run posts itself again, so ads reload every App.ADS_DELAY milliseconds on the main
     * looper until onDestroy removes it.
     */
    private void auto_load_ads() {
        final int delay = App.ADS_DELAY;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd_();
                handler.postDelayed(this, delay);
            }
        }, delay);
    }

    private void loadAd_() {
        // Each loop run checks the ads setting again, so switching ads off hides the banner on the
        // next tick without making a request.
        if (Others.isAdsOff()) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // A new listener built from the banner's ad unit id is attached on every load.
            adView.setAdListener(new AdListen(adView.getAdUnitId()));
        }
    }

    /**
     * Reads only the local database, so products saved only remotely show up here only once they
     * are in local storage.
     */
    private void repopulate() {
        products.clear();
        products.addAll(App.getInstance().getDatabaseHelper().saved_products());
        productsListAdapter.notifyDataSetChanged();
    }

    /**
     * Register events
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are registered on every resume to pair with the unregister in onStop.
        registerReceiver(productChanged, new IntentFilter(Constants.FILTER_PRODUCT_CHANGE));
        registerReceiver(codeChanged, new IntentFilter(Constants.FILTER_CODE_CHANGE));
        Others.checkForceUpdate(this);
    }

    /**
     * Unregister events
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(productChanged);
        unregisterReceiver(codeChanged);
    }

    /**
     * Reacts to product-change broadcasts, including the one sent after a local delete.
     */
    private class productChanged extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            repopulate();
        }
    }

    /**
     * Any code-change broadcast also refreshes the product list.
     */
    private class codeChanged extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            repopulate();
        }
    }
}
