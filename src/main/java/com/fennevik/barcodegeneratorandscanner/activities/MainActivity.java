/*
 * Drives the main screen, where typed text, a code format and a product picked from two spinners
 * feed the inherited preview state (image_content, image_code_format, image_product), and
 * live_preview redraws it on each change. Saving goes through saveImage: it checks for duplicates,
 * requires a real product, then writes either to the local database or to the remote store,
 * depending on sign-in and the NO_SYNC preference. A broadcast receiver reports a remote save once
 * an incoming code number matches the pending one. A product dialog adds and deletes products, and
 * a second receiver refreshes the product spinner when products change. Banner ads reload on a
 * timer, and interstitials are skipped for users listed in a stored preference.
 */
package com.fennevik.barcodegeneratorandscanner.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseUser;
import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.classes.AdListen;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Constants;
import com.fennevik.barcodegeneratorandscanner.classes.Genbarcode;
import com.fennevik.barcodegeneratorandscanner.classes.Listeners;
import com.fennevik.barcodegeneratorandscanner.classes.Models;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.Events;
import com.fennevik.barcodegeneratorandscanner.utils.SharedPref;
import com.pranavpandey.android.dynamic.util.DynamicLinkUtils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Fields such as image_content, image_product, db, input_text, new_code_preview and
 * add_new_product are used here but declared in BaseActivity, so they must be set (as onCreate
 * does) before any listener below fires.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Filled once in LaunchApp; later product changes rebuild products_array instead of this list.
     */
    ArrayList<String> allUsedProducts = new ArrayList<String>();
    /**
     * Reloaded from the database on every add_products_to_list call and backs the dialog's product
     * list.
     */
    private ArrayList<String> savedProducts = new ArrayList<String>();
    private AppCompatImageButton savebtn = null;
    private Button new_save, new_share;
    private Button closebtn;
    private ImageView savedCodeView = null;//the view of the code being saved
    private ListView productLists;
    private Spinner codeTypes, products_s;
    private AdView mAdView;
    private AdView banner_ad_unit_id_home_;
    private AdView banner_ad_unit_id_home_2;
    private AdView banner_ad_unit_id_home_2_2;
    /**
     * The code sent to the remote store by the last remote save; codeBroadcast compares its no
     * with an incoming code_no and then sets it to null, so a second matching broadcast reports
     * nothing.
     */
    private Codes codes = null;
    /**
     * True only when the inflated layout contains content_w900; the two extra banners are looked
     * up only then and stay null otherwise, so show_adds checks this flag before touching them.
     */
    private boolean w900_size = false;
    private boolean content_w520 = false;
    /**
     * onCreate creates one without a dialog, and add_product_dialog replaces it with one bound to
     * the dialog; onResume and onStop register and unregister whichever instance the field holds
     * at that moment.
     */
    private getRes getRes;
    /**
     * Request code used by shareImage's permission prompt; onRequestPermissionsResult handles it
     * next to request code 1, which it uses for export.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    private String TAG = "MainActivity.java";
    private codeBroadcast codeBroadcast;
    private String app_url = "https://play.google.com/store/apps/details?id=com.fennevik.barcodegeneratorandscanner";
    /**
     * Sorted product names with add_new_product appended last; this list backs the products
     * spinner.
     */
    List<String> products_array;
    private ArrayAdapter<String> products_adapter;
    /**
     * Reassigned each time the product dialog opens, which is why the no-argument updateList
     * checks it for null.
     */
    EditText getProductName;
    private View code_with_text;
    /**
     * Last text accepted by the watcher; when a non-ASCII character is typed, it is written back
     * into the field.
     */
    String previewingText = "";
    /**
     * Runs the ads reload loop; onDestroy removes it.
     */
    private final Handler h = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        getRes = new getRes();
        code_with_text = findViewById(R.id.code_with_text);
        //record that the notification was opened
        if (intent != null) {
            // Only an intent carrying a body extra is treated as an opened notification: an Opened
            // record keyed by its NO is written remotely and the notification is marked read; the
            // title extra may be null.
            String notify_body = intent.getStringExtra("body");
            String notify_title = intent.getStringExtra("title");
            if (notify_body != null) {
                String notify_time = Others.getDateTimeStamp();
                Models.Notification mNotification = new Models.Notification(notify_time, Others.getDevice(), notify_title, notify_body, Others.getToken(), "Opened");
                App.getInstance().getNotifications().child(mNotification.NO).setValue(mNotification, new Listeners.Completion());
                App.getInstance().readNotification(MainActivity.this, notify_title, notify_body);
            }
        }

        TextView app_title = findViewById(R.id.app_title);
        // Selecting the title lets a marquee-ellipsized TextView scroll.
        app_title.setSelected(true);
        mAdView = findViewById(R.id.banner_ad_unit_id_home);
        banner_ad_unit_id_home_2 = findViewById(R.id.banner_ad_unit_id_home_2);
        // Each banner gets its own AdListen, built with that banner's unit id.
        mAdView.setAdListener(new AdListen(mAdView.getAdUnitId()));
        banner_ad_unit_id_home_2.setAdListener(new AdListen(banner_ad_unit_id_home_2.getAdUnitId()));
        new_code_text = findViewById(R.id.new_code_text);

        //check if tablet
        if (findViewById(R.id.content_w900) != null) {
            w900_size = true;
            banner_ad_unit_id_home_ = findViewById(R.id.banner_ad_unit_id_home_);
            banner_ad_unit_id_home_.setAdListener(new AdListen(banner_ad_unit_id_home_.getAdUnitId()));
            banner_ad_unit_id_home_2_2 = findViewById(R.id.banner_ad_unit_id_home_2_2);
            banner_ad_unit_id_home_2_2.setAdListener(new AdListen(banner_ad_unit_id_home_2_2.getAdUnitId()));
        }

        // show_adds loads the banners once now; auto_load_ads repeats that every ADS_DELAY
        // milliseconds.
        show_adds();
        auto_load_ads();

        new_code_preview = findViewById(R.id.new_code_preview);

        new_save = findViewById(R.id.new_save);
        new_share = findViewById(R.id.new_share);

        // db, codeTypes, input_text and products_s are all set before LaunchApp runs, because
        // setUpProducts reads products from db and LaunchApp attaches listeners to both spinners.
        db = App.getInstance().getDatabaseHelper();

        genbarcode = new Genbarcode();

        codeTypes = findViewById(R.id.codeSelector);

        input_text = findViewById(R.id.code_text);

        products_s = findViewById(R.id.products_spinner);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //all other widgets will be created here
        LaunchApp();

        //check the text that has been typed live
        input_text.addTextChangedListener(new check_live_preview());

        //save an image
        new_save.setOnClickListener(v -> {
            // The save runs as the callback passed to loadAd, so the ad step comes first; empty
            // content only shows an alert.
            if (!image_content.isEmpty()) {
                App.getInstance().loadAd(MainActivity.this, () -> saveImage(new_code_preview));
            } else {
                Others.alertMessage(MainActivity.this, getString(R.string.can_not_save_empty_code), null, null);
            }
        });
        //share an image
        new_share.setOnClickListener(v -> shareImage(new_code_preview));

        // Created here but registered in onResume, which runs after onCreate, so the field is
        // never null at registration.
        codeBroadcast = new codeBroadcast();

        getOldDataForContact();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Events.OpenActivityEvent("MainActivity");
        //Now register the save_code broadcast receiver
        try {
            // Exceptions from registering are swallowed, so a failed registration does not stop
            // the rest of onResume.
            registerReceiver(codeBroadcast, new IntentFilter(Constants.FILTER_CODE_CHANGE));
        } catch (Exception ignored) {
        }

        try {
            // Registers whatever receiver getRes holds now, which may be the instance bound to the
            // last product dialog.
            registerReceiver(getRes, new IntentFilter(Constants.FILTER_PRODUCT_CHANGE));
        } catch (Exception ignored) {
        }
        setUpProducts();//in case settings were changed then the product list needs to change
        Others.checkForceUpdate(this);//check for force update
        // The caption under the preview is shown only when App.IMG_SHOW_TEXT is set.
        new_code_text.setVisibility(App.IMG_SHOW_TEXT ? View.VISIBLE : View.GONE);
        show_adds();
    }

    /**
     * The runnable reposts itself every ADS_DELAY milliseconds until onDestroy removes it.
     */
    private void auto_load_ads() {
        // The delay is read once, so later changes to App.ADS_DELAY do not affect a loop that is
        // already running.
        final int delay = App.ADS_DELAY;
        h.postDelayed(new Runnable() {
            public void run() {
                show_adds();
                // Reposting the same runnable keeps one chain alive on handler h, which onDestroy
                // clears with removeCallbacksAndMessages(null).
                h.postDelayed(this, delay);
            }
        }, delay);
    }

    private void show_adds() {
        // With ads off the banners are hidden instead of loaded; otherwise each banner gets its
        // own freshly built AdRequest.
        if (Others.isAdsOff()) {
            mAdView.setVisibility(View.GONE);
            banner_ad_unit_id_home_2.setVisibility(View.GONE);
            if (w900_size) {
                banner_ad_unit_id_home_.setVisibility(View.GONE);
                banner_ad_unit_id_home_2_2.setVisibility(View.GONE);
            }
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            adRequest = new AdRequest.Builder().build();
            banner_ad_unit_id_home_2.loadAd(adRequest);

            if (w900_size) {
                adRequest = new AdRequest.Builder().build();
                banner_ad_unit_id_home_.loadAd(adRequest);

                adRequest = new AdRequest.Builder().build();
                banner_ad_unit_id_home_2_2.loadAd(adRequest);
            }
        }
    }

    private void setUpProducts() {
        // Products come from the local database on every call, so this also picks up products
        // saved by the dialog.
        products_array = db.getAllProducts();
        Collections.sort(products_array);

        // Chooses a default product when none is set or the placeholder is selected: stored
        // ["Milk","Bread"] sorts to ["Bread","Milk"], so image_product becomes "Bread". With no
        // products it stays as it was, and saveImage then asks for a product.
        if (image_product == null || image_product.equals(add_new_product)) {
            if (products_array.size() > 0) {
                image_product = products_array.get(0);
            }
        }
        // Appended after sorting, so the placeholder always sits last; position 0, which the
        // dialog listeners select, is the first product, or the placeholder itself when the list
        // is empty.
        products_array.add(add_new_product);
        // Application of the Array to the Spinner
        products_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, products_array);
        products_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        products_s.setAdapter(products_adapter);
    }

    //initiate all other widgets
    public void LaunchApp() {
        setUpProducts();
        products_s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the placeholder opens the dialog and leaves image_product unchanged.
                String product = products_s.getItemAtPosition(position).toString();
                if (product.equals(add_new_product)) {
                    add_product_dialog();
                } else {
                    image_product = product;
                    live_preview();//refresh the preview image
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        codeTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen format is the spinner's display text, and it is what saveImage stores
                // and hashes.
                image_code_format = codeTypes.getItemAtPosition(position).toString();
                live_preview();//refresh the preview image
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //load the products
        allUsedProducts = db.getAllProducts();
    }


    /**
     * Encodes with the platform default charset and then decodes strictly as US-ASCII. "Hello"
     * gives bytes all below 128 and returns true; "é" encodes to bytes above 127, the decoder
     * reports an error and the method returns false. An empty string returns true.
     */
    public static boolean isPureAscii(String v) {
        CharsetDecoder d = StandardCharsets.US_ASCII.newDecoder();
        try {
            d.decode(ByteBuffer.wrap(v.getBytes()));
        } catch (CharacterCodingException e) {
            return false;
        }
        return true;
    }

    /**
     * Each part is nextInt(900) + 100, so it lies in 100 to 999; for example 417 and 802 give
     * "C-417-802".
     */
    private String getRandomCode() {
        String code = "C-";
        int randomPIN1 = new Random().nextInt(900) + 100;
        int randomPIN2 = new Random().nextInt(900) + 100;

        code = code + randomPIN1 + "-" + randomPIN2;
        return code;
    }

    /**
     * Order of checks: an existing content-and-format pair blocks the save, then a missing or
     * placeholder product opens the add dialog, and only then does the code go to local or remote
     * storage.
     */
    private void saveImage(@NonNull ImageView savedImageView) {
        Events.methodEvent("MainActivity$saveImage");
        Toast.makeText(this, getString(R.string.exporting_please_wait), Toast.LENGTH_SHORT).show();
        // Duplicates are judged on content and format together, so the same text in another format
        // is saved as a separate code.
        if (db.isDuplicate(image_content, image_code_format)) {
            //notify the user about the duplicate data and offer option to edit
            View.OnClickListener mClickListener = v -> startActivity(new Intent(MainActivity.this, SavedCodes.class));
            Others.alertMessage(MainActivity.this, getString(R.string.this_has_been_saved), getString(R.string.you_can_do_changes_in_code_or_code_type) + "\n\n" + getString(R.string.click_to_view_saved_code), mClickListener);
        } else {
            // With no real product the dialog opens and a message explains why; nothing is saved.
            if (image_product == null || image_product.equals(add_new_product)) {
                add_product_dialog();
                Events.itemUsage("No product", "link", "Add product");
                DialogMessage(getString(R.string.add_product), getString(R.string.you_need_to_add_atleast_one_product), null);
            } else {
                //save it in the db
                this.savedCodeView = savedImageView;
                // The save is local when no user is signed in or when the NO_SYNC preference holds
                // any non-empty value; an empty value means remote sync is on.
                if (App.getInstance().getmAuth().getCurrentUser() == null || !SharedPref.getSharedPref(Constants.NO_SYNC).equals("")) {
                    //user not logged in or sync disabled so save locally
                    Log.e(TAG, "Attempt saving without login");
                    offlineSave(savedImageView);
                } else {
                    //user is logged in so save remotely
                    Log.e(TAG, "Attempt saving with user logged in");
                    // The remote key is Others.md5 of content followed by format, for example
                    // "123" + "QR_CODE"; the same pair always yields the same key, so saving it
                    // again writes to the same child. An empty key stops the save with an error.
                    String code_no = Others.md5(image_content.concat(image_code_format));
                    if (code_no.isEmpty()) {
                        Others.alertMessage(MainActivity.this, getString(R.string.saving_error), getString(R.string.saving_in_remote_error), null);
                    } else {
                        // Kept in the field so that codeBroadcast can match the code_no of a later
                        // broadcast against codes.no.
                        codes = new Codes(code_no, image_content, image_product, image_code_format, db.getDateTime());
                        // The success listener shows its own message; a matching broadcast handled
                        // by codeBroadcast can also show codeSaved.
                        App.getInstance().getrCodes().child(code_no).
                                setValue(codes).
                                addOnFailureListener(e -> {
                                    Log.e(TAG, "Failed adding " + e.getMessage());
                                    Others.alertMessage(MainActivity.this, getString(R.string.failed), getString(R.string.code_saving_failed_error_msg), null);
                                }).
                                addOnSuccessListener(aVoid -> {
                                    Others.alertMessage(MainActivity.this, getString(R.string.success), getString(R.string.code_saved), v -> startActivity(new Intent(MainActivity.this, SavedCodes.class)));
                                });
                    }
                }
            }
        }
    }

    private void offlineSave(ImageView savedImageView) {
        Events.methodEvent("MainActivity$offlineSave");
        // Local codes get a key from Others.random_number, unlike remote codes, which are keyed by
        // the content-and-format hash.
        String code_no = Others.random_number();
        Codes codes = new Codes(code_no, image_content, image_product, image_code_format, db.getDateTime());
        long save_code = db.saveCode(codes);

        // Only a result above zero counts as saved; the retry link calls saveImage again, so every
        // check runs once more.
        if (save_code > 0) {
            codeSaved();
        } else {
            //Failed, let try Again
            Others.alertMessage(MainActivity.this, getString(R.string.failed_try_again_later), getString(R.string.click_here_to_retry), v -> saveImage(savedImageView));
        }
    }

    /**
     * Opens the product editor: typing a name and pressing save adds it, and long-pressing a
     * listed product deletes it; both the Close button and dismissal reset the spinner to position
     * 0.
     */
    void add_product_dialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.add_product);
        dialog.setTitle(R.string.add_product_you_sell);

        // These fields are reassigned for every dialog, so both updateList variants work on the
        // dialog opened last.
        getProductName = dialog.findViewById(R.id.productName);
        savebtn = dialog.findViewById(R.id.add_product_btn);
        closebtn = dialog.findViewById(R.id.close_btn);


        dialog.setOnDismissListener(dialogInterface -> {
            //reset spinner to prevent add_new_product from being set
            products_s.setSelection(0, true);
        });
        dialog.setOnCancelListener(dialogInterface -> {
            //reset spinner to prevent add_new_product from being set
            products_s.setSelection(0, true);
        });

        closebtn.setOnClickListener(view -> {
            dialog.dismiss();
        });
        // Fills the list before the dialog is shown, so the empty-state hints appear at once.
        add_products_to_list(dialog);

        savebtn.setOnClickListener(view -> {
            String value = getProductName.getText().toString();

            // Only exact, case-sensitive matches are rejected, so "add product" or a single space
            // is accepted as a name.
            if ("Search".equals(value) || value.length() <= 0 || "Add product".equals(value)) {
                getProductName.setError(getString(R.string.product_name_required));
            } else {
                // Uses the same local-or-remote rule as saveImage; a local save refreshes the
                // lists at once, while a remote save waits for the FILTER_PRODUCT_CHANGE broadcast
                // handled by the receiver registered below.
                if (App.getInstance().getmAuth().getCurrentUser() == null || !SharedPref.getSharedPref(Constants.NO_SYNC).equals("")) {
                    db.saveProduct(value);//save value into lists of products
                    updateList(dialog);
                } else {
                    Others.saveRemoteProduct(value);//save value into lists of products. Let the broadcast change the list

                }
            }
        });

        //register the product change broadcast receiver
        getRes = new getRes(dialog);
        // Registered while the dialog is open; its broadcasts call updateList(dialog), which
        // refreshes both the dialog list and the spinner.
        registerReceiver(getRes, new IntentFilter(Constants.FILTER_PRODUCT_CHANGE));

        // A Dialog keeps only one dismiss listener, so this replaces the one set above and also
        // resets the spinner, which the cancel listener does too.
        dialog.setOnDismissListener(dialogInterface -> {
            //reset spinner to prevent add_new_product from being set
            products_s.setSelection(0, true);
            //remove the broadcast receiver
            try {
                // A failed unregister is recorded in Crashlytics instead of thrown, for example
                // when onStop has already unregistered this receiver.
                unregisterReceiver(getRes);
            } catch (Exception e) {
                App.getInstance().getCrashlytics().recordException(e);
            }
        });
        //now open the dialog for editing
        dialog.show();
    }

    /**
     * Refreshes the spinner and the open dialog's list after a product change, clears the name
     * field and relabels Close as Done.
     */
    private void updateList(Dialog dialog) {
        closebtn.setText(R.string.done);
        getProductName.setText("");
        setUpProducts();
        add_products_to_list(dialog);
        // Every product change attempts an interstitial, subject to the user exclusion in
        // loadAdInterstitial.
        loadAdInterstitial();
    }

    /**
     * Variant for broadcasts that arrive with no dialog bound: the dialog widgets may never have
     * been created, hence the null checks.
     */
    private void updateList() {
        if (closebtn != null) {
            closebtn.setText(R.string.done);
        }

        if (getProductName != null) {
            getProductName.setText("");
        }
        setUpProducts();
        loadAdInterstitial();
    }

    /**
     * Shared by offlineSave and by codeBroadcast, so local and confirmed remote saves end with the
     * same message.
     */
    private void codeSaved() {
        Events.methodEvent("MainActivity$codeSaved");
        String msg = getString(R.string.code_saved_successfully)
                + "\n"
                + getString(R.string.click_here_to_view_in_saved_code_list);
        View.OnClickListener mClickListener = v -> startActivity(new Intent(MainActivity.this, SavedCodes.class));
        Others.alertMessage(MainActivity.this, getString(R.string.view_saved_codes), msg, mClickListener);
    }

    //builds a single-entry map for the products list adapter
    private HashMap<String, String> createProductEntry(String key, String product) {
        HashMap<String, String> productEntry = new HashMap<String, String>();
        productEntry.put(key, product);
        return productEntry;
    }

    //get all the entries from the database and display them to the user
    void add_products_to_list(final Dialog dialog) {
        Events.methodEvent("MainActivity$add_products_to_list");
        // The list always shows what the local database holds, not products_array, so it carries
        // no placeholder entry.
        savedProducts = db.getAllProducts();
        List<HashMap<String, String>> productEntries = new ArrayList<HashMap<String, String>>();
        int x = savedProducts.size();

        //if there are no products, show the message
        TextView productsHint = dialog.findViewById(R.id.productsHint);
        TextView productsHint2 = dialog.findViewById(R.id.productsHint2);
        // The two hints are visible only when there are no products.
        if (x > 0) {
            productsHint.setVisibility(View.GONE);
            productsHint2.setVisibility(View.GONE);
        } else {
            productsHint.setVisibility(View.VISIBLE);
            productsHint2.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < x; i++) {
            // The key "product" must match the from-array passed to the SimpleAdapter below, or
            // the rows show blank text.
            productEntries.add(createProductEntry("product", savedProducts.get(i)));
        }

        SimpleAdapter simpleAdpt = new SimpleAdapter(this, productEntries, android.R.layout.simple_list_item_1,
                new String[]{"product"}, new int[]{android.R.id.text1});
        productLists = dialog.findViewById(R.id.productsList);
        productLists.setAdapter(simpleAdpt);
        // Long-pressing a row deletes that product.
        productLists.setOnItemLongClickListener((parent, view, position, id) -> {
            TextView tv = (TextView) view;
            String product_name = (String) tv.getText();

            //if the user is logged in, then delete remotely else locally
            //remove the product and then reload the list and use the returned data to refresh the spinner
            if (App.getInstance().getmAuth().getCurrentUser() == null) {
                db.deleteProduct(product_name);
                add_products_to_list(dialog);
                closebtn.setText(R.string.done);
                Others.alertMessage(MainActivity.this, getString(R.string.deleted), "", null);
                setUpProducts();
            } else {
                Others.removeRemoteProduct(product_name);
                Others.removeRemoteProduct(product_name);
            }
            return false;
        });
    }

    public void shareApp() {
        // The link is built from App.APP_ID and sent as plain text through the system chooser.
        String shareBody = getString(R.string.hey_check_out_this_app_at) + " https://play.google.com/store/apps/details?id=" + App.APP_ID;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.best_barcode_app));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each item logs its usage first; doExport, synchronize and scan_image come from
        // BaseActivity.
        if (id == R.id.nav_saved) {
            Events.itemUsage("Drawer", "link", "Saved products");
            // An interstitial is attempted before the saved-products screen opens.
            loadAdInterstitial();
            startActivity(new Intent(MainActivity.this, SavedProductsList.class));
        } else if (id == R.id.nav_scan) {
            Events.itemUsage("Drawer", "link", "Scan code");
            scan_image();
        } else if (id == R.id.nav_share) {
            Events.itemUsage("Drawer", "link", "Share app");
            shareApp();
        } else if (id == R.id.nav_watch_video) {
            Events.itemUsage("Drawer", "link", "Watch video");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://vendor.example/app-videos/?app=" + App.APP_ID));
            startActivity(intent);
        } else if (id == R.id.nav_saved_codes) {
            Events.itemUsage("Drawer", "link", "Saved codes");
            startActivity(new Intent(MainActivity.this, SavedCodes.class));
        } else if (id == R.id.nav_more_apps) {
            Events.itemUsage("Drawer", "link", "More apps");
            DynamicLinkUtils.moreApps(MainActivity.this, "Sample Apps Ltd");
        } else if (id == R.id.nav_preferences) {
            Events.itemUsage("Drawer", "link", "Preferences");
            startActivity(new Intent(MainActivity.this, Preferences.class));
        } else if (id == R.id.nav_check_updates) {
            Events.itemUsage("Drawer", "link", "Check updates");
            Events.itemUsage("Check for update", "Action", "Drawer");
            Genbarcode.openPlay(MainActivity.this);
        } else if (id == R.id.nav_export_to_pdf) {
            Events.itemUsage("Drawer", "link", "Export to pdf");
            doExport();
        } else if (id == R.id.nav_synchronize) {
            Events.itemUsage("Drawer", "link", "Synchronize");
            synchronize();
        } else if (id == R.id.nav_privacy) {
            Others.open_url(MainActivity.this, "https://vendor.example/pages/legal/privacy-policy/barcode-generator");
        } else if (id == R.id.nav_terms_of_use) {
            Others.open_url(MainActivity.this, "https://vendor.example/pages/legal/terms-of-use/barcode-generator");
        }

        // Reached for every id, matched or not, so the drawer always closes and the selection is
        // always reported as handled.
        Events.itemUsage("Drawer", "Status", "Close");
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Settings are read at every start, before onResume applies values such as
        // App.IMG_SHOW_TEXT.
        App.getInstance().getDatabaseHelper().getSettings();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls return the newest intent, but the notification extras are read
        // only in onCreate, so a new intent's extras are not recorded here.
        setIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Pairs with the registrations in onResume; exceptions for receivers that are not
            // registered are ignored.
            unregisterReceiver(codeBroadcast);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(getRes);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 comes from shareImage; on denial an indefinite Snackbar offers Allow,
        // which asks for READ_MEDIA_IMAGES again with the same code, so this branch runs again.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE)//from shareImage
        {
            // Check if the only required permission has been denied
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Denial counts as anything other than exactly one granted result, including an
                // empty array from an interrupted request.
                Snackbar.make(new_code_preview, getString(R.string.these_permissions_are_needed_for) + "\n" + getString(R.string.for_share_to_work), Snackbar.LENGTH_INDEFINITE)
                        .setAction("Allow", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String[] items = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                                requestPermissions(items, REQUEST_WRITE_EXTERNAL_STORAGE);

                            }
                        }).show();
            }
        } else if (requestCode == 1) {
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted; proceed with export
                doExport();
            } else {
                // Request code 1 belongs to export; a grant runs doExport directly, and a denial
                // offers the same re-ask loop as above.
                Snackbar.make(new_code_preview, getString(R.string.these_permissions_are_needed_for_exporting_to_file), Snackbar.LENGTH_INDEFINITE)
                        .setAction("Allow", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String[] items = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                                requestPermissions(items, 1);
                            }
                        }).show();
            }
        }

        // The superclass is called after the local handling for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void shareImage(ImageView savedImageView) {
        //we shall create and share an image of the/
        //what the user is previewing

        if (image_content.trim().isEmpty()) {
            // Empty or whitespace-only content is refused with both an alert and a Snackbar.
            Others.alertMessage(MainActivity.this, getString(R.string.can_not_share_empty_image), null, null);
            Snackbar.make(savedImageView, getString(R.string.can_not_share_empty_image), Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Sharing stops when the inherited READ_MEDIA_IMAGES check returns false; it gets the
        // request code that onRequestPermissionsResult handles.
        if (!READ_MEDIA_IMAGES(savedImageView, REQUEST_WRITE_EXTERNAL_STORAGE)) {
            Events.itemUsage("Permissions", "Type", "Write sd card");
            return;
        }
        if (savedImageView != null) {
            // What gets shared is the code_with_text view together with the content, not the
            // ImageView passed in.
            Codes.startShare(MainActivity.this, code_with_text, image_content);
        } else {
            DialogMessage("", getString(R.string.failed_to_generate_image), null);
            Toast.makeText(MainActivity.this, getString(R.string.failed_to_generate_image), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the input pure ASCII and mirrors accepted text into image_content, which triggers a
     * redraw of the preview.
     */
    private class check_live_preview implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Captures the text before every change so that a rejected edit can be rolled back.
            previewingText = String.valueOf(s);
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null && s.length() > 0) {
                Events.methodEvent("check_live_preview$onTextChanged");
            }
        }

        public void afterTextChanged(Editable s) {
            Events.methodEvent("check_live_preview$afterTextChanged");
            if (s != null) {
                String text = s.toString();

                // Clearing the field clears the content and removes the preview image.
                if (TextUtils.isEmpty(text)) {
                    image_content = "";
                    new_code_preview.setImageBitmap(null);
                } else if (!isPureAscii(text)) {
                    // setText re-enters this watcher with the old ASCII text, which sets
                    // image_content and previewingText again. For example, typing "é" after "ab"
                    // puts back "ab" with the cursor at index 2.
                    input_text.setText(previewingText);

                    Toast.makeText(MainActivity.this, R.string.invalid_character,
                            Toast.LENGTH_SHORT).show();
                    input_text.setSelection(previewingText.length());
                    // Returning here skips the assignment below; the nested call made by setText
                    // has already updated previewingText.
                    return;
                } else {
                    image_content = text;
                    live_preview();
                }
            }

            // After an empty edit or an accepted one, previewingText matches image_content.
            previewingText = image_content;
        }
    }

    /**
     * Loads an ad with an empty callback, so nothing follows it.
     */
    private void doLoad() {
        App.getInstance().loadAd(MainActivity.this, () -> {
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the ad-reload runnable before the activity goes away.
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void loadAdInterstitial() {
        Events.methodEvent("MainActivity$loadAdInterstitial");
        //users for whom interstitial ads are disabled
        String interstitial_ad_disabled_users = SharedPref.getSharedPref("no_interstitial_ad");
        FirebaseUser user = App.getInstance().getmAuth().getCurrentUser();
        if (interstitial_ad_disabled_users == null || user == null) {
            doLoad();
        } else {
            // The user identifier falls back from email to phone number to uid when the earlier
            // value is null or empty.
            String user_id = user.getEmail();

            if (user_id == null || user_id.isEmpty()) {
                user_id = user.getPhoneNumber();
                if (user_id == null || user_id.isEmpty()) {
                    user_id = user.getUid();
                }
            }

            // This is a substring test, so stored text "user12" also excludes a user whose
            // identifier is "user1".
            if (!interstitial_ad_disabled_users.contains(user_id)) {
                doLoad();
            } else {
                Events.itemUsage("Interstitial ads except action", "user", user_id);
            }
        }
    }

    //local class to get the broadcasts
    class getRes extends BroadcastReceiver {
        /**
         * Null when built with the no-argument constructor in onCreate; set when built by
         * add_product_dialog.
         */
        Dialog dialog;

        public getRes() {
        }

        public getRes(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Chooses the refresh variant: with a bound dialog its list is rebuilt too; otherwise
            // only the spinner and any leftover dialog fields are updated.
            if (dialog != null) {
                updateList(dialog);
            } else {
                updateList();
            }
        }
    }

    /**
     * Reports a remote save as complete only when the broadcast's code_no equals the pending
     * codes.no.
     */
    private class codeBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code_no = intent.getStringExtra("code_no");
            // Intents with no code_no, or arriving when no remote save is pending, are ignored.
            if (codes != null && code_no != null && code_no.equals(codes.no)) {
                codes = null;
                codeSaved();
            }
        }

    }
}
