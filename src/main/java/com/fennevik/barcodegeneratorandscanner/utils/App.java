/*
 * Boots the app's shared services once per process and then serves them lazily to the rest of the
 * code through the static instance set in onCreate. onCreate starts Firebase and App Check, AdMob,
 * analytics, the local database and the saved settings, reads remote parameters and ads-free
 * status from SharedPref, and schedules the first job. Realtime Database references are built on
 * first use under a path made from the package id and the signed-in uid, and the product and code
 * references are rebuilt whenever that path changes. One interstitial ad is cached at a time and
 * replaced after each show or failed load.
 */
package com.fennevik.barcodegeneratorandscanner.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.gson.Gson;
import com.fennevik.barcodegeneratorandscanner.BuildConfig;
import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.classes.AdsFree;
import com.fennevik.barcodegeneratorandscanner.classes.Backs;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Constants;
import com.fennevik.barcodegeneratorandscanner.classes.Genbarcode;
import com.fennevik.barcodegeneratorandscanner.classes.Listeners;
import com.fennevik.barcodegeneratorandscanner.classes.Others;

import java.util.Arrays;
import java.util.Locale;

public class App extends Application {

    private FirebaseCrashlytics crashlytics;
    private FirebaseDatabase firebaseDatabase = null;
    private String TAG = "App.java";
    /**
     * Process-wide image settings. loadDefaultSettings gives them their first values in onCreate,
     * before their values are recorded as Crashlytics keys.
     */
    public static int FORE_COLOR, CODE_COLOR, IMG_WIDTH, IMG_HEIGHT;
    public static boolean IMG_SHOW_TEXT, IMG_ASK_NAME;
    /**
     * Assigned at the start of onCreate; getInstance returns null before that runs.
     */
    private static App app;
    public static int ADS_DELAY = 30000;

    private DatabaseReference notifications = null;
    private FirebaseAuth mAuth = null;
    private NotificationUtils notificationUtils;


    /**
     * With dots replaced by underscores this becomes the root segment of every database path built
     * here, for example com_fennevik_barcodegeneratorandscanner/t_users.
     */
    public static String APP_ID = "com.fennevik.barcodegeneratorandscanner";

    /**
     * Each reference stays null until its getter first builds it. followUser can reset rProducts
     * and rCodes to null so that they are built again.
     */
    private DatabaseReference rProducts, rCodes, rUsers, adsFree = null;
    /**
     * The user path that rProducts and rCodes were built under.
     */
    private String refsBase;
    /**
     * Each listener is created once and reused, so removeListeners detaches the same objects that
     * setListeners attached.
     */
    private Backs.Codes listenerCodes = null;
    private Backs.Product listenerProducts = null;

    private DatabaseHelper databaseHelper;
    private FirebaseAnalytics mFirebaseAnalytics;

    //Advertisement
    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that getInstance works for the helpers and callbacks
        // used later in this method.
        app = this;
        //Initialize Firebase App and App Check
        FirebaseApp.initializeApp(this);
        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
        firebaseAppCheck.setTokenAutoRefreshEnabled(true);
        // Debuggable builds get the debug App Check provider and all other builds get the Play
        // Integrity provider.
        boolean isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebug) {
            firebaseAppCheck.installAppCheckProviderFactory(DebugAppCheckProviderFactory.getInstance());
        } else {
            firebaseAppCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
        }
        Log.i(TAG, "Running in debug: " + isDebug);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        //Configure AdMob for debugging on test devices
        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("33A2A4B981B70869ABBA4BF082FCC310", "213359A3491241E662B3642AF3EED817", "BBA0686C1C2B1A0E8E5CBA4B548692B1", "0CB2B6A61B3934C957D44941CD16B21D"))
                .build();
        // Set before the interstitial load below so that the listed test devices receive test ads.
        MobileAds.setRequestConfiguration(requestConfiguration);

        //Set Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //Initialize Database
        databaseHelper = new DatabaseHelper(getApplicationContext());
        App.loadDefaultSettings();
        //Load settings
        getDatabaseHelper().getSettings();

        //Configure Token
        LocalBroadcastManager.getInstance(App.this).registerReceiver(tokenReceiver, new IntentFilter(Codes.FID_RECEIVER));
        // The id arrives asynchronously. tokenReceiver and onNewToken in FirebaseNotification also
        // set the Crashlytics user id, so whichever runs last decides it.
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(id -> {
            Log.e("TOKEN: ", id);
            getmFirebaseAnalytics().setUserId(id);
            Others.setToken(id);
            getCrashlytics().setUserId(id);
        });

        //Track app startup
        Bundle b = new Bundle();
        b.putString("VersionCode", String.valueOf(BuildConfig.VERSION_CODE));
        b.putString("COUNTRY", Others.getUserCountry(App.this));
        // getmAuth also starts the ads-free listener when a user is signed in at this first call.
        if (getmAuth().getCurrentUser() != null) {
            //There is a logged in user
            b.putString("LOGGED_IN", "Yes");
            b.putString("User", getmAuth().getCurrentUser().getUid());
        } else {
            b.putString("LOGGED_IN", "No");
        }
        getmFirebaseAnalytics().logEvent("AppDetails", b);

        getCrashlytics().setCustomKey("IMG_WIDTH", IMG_WIDTH);
        getCrashlytics().setCustomKey("IMG_HEIGHT", IMG_HEIGHT);
        getCrashlytics().setCustomKey("IMG_ASK_NAME", IMG_ASK_NAME);
        getCrashlytics().setCustomKey("FORE_COLOR", FORE_COLOR);
        getCrashlytics().setCustomKey("CODE_COLOR", CODE_COLOR);

        // Reads only values already stored in SharedPref; nothing is fetched here.
        setRemoteParams();

        //Init Ads
        Thread thread = new Thread() {
            @Override
            public void run() {
                //Mobile Advertisement
                MobileAds.initialize(app, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });
            }
        };
        // MobileAds.initialize runs on its own thread so onCreate does not wait for it; the ad
        // load below is not ordered after it.
        thread.start();
        //Load ads if any
        AdRequest mAdRequest = new AdRequest.Builder().build();
        // Requests the first interstitial at start-up; InterstitialAdLoad stores it in
        // mInterstitialAd for loadAd.
        InterstitialAd.load(app, getString(R.string.adunit_ad_interstitial), mAdRequest, new InterstitialAdLoad());


        //Monitor language
        String language = Locale.getDefault().getLanguage();
        Bundle i = new Bundle();
        i.putString("lang", language);
        getmFirebaseAnalytics().logEvent("LanguageMonitor", i);

        // An empty string means no status was saved. Otherwise the stored JSON is parsed into an
        // AdsFree object and handed to Others.
        String adsFree = SharedPref.getSharedPref(Constants.ADSFREE);
        if (!adsFree.isEmpty()) {
            Log.i(TAG, "Ads free status: " + adsFree);
            Gson g = new Gson();
            AdsFree af = g.fromJson(adsFree, AdsFree.class);
            Others.setAdsFree(af);
        }
        // JobSchService schedules each next run itself; this is its first.
        Schedules.scheduleJob(this);
    }

    /**
     * Fetches the Crashlytics singleton on the first call and returns the cached one afterwards.
     */
    public FirebaseCrashlytics getCrashlytics() {
        if (crashlytics == null) {
            crashlytics = FirebaseCrashlytics.getInstance();
        }
        return crashlytics;
    }

    public FirebaseAnalytics getmFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    /**
     * Derives the force-update flag. It is true only when the stored flag is exactly "yes" and the
     * installed VERSION_CODE is below the stored current version. For example, a stored version
     * "12" with flag "yes" gives true for installed code 10 and false for installed code 12.
     */
    private void setRemoteParams() {
        String IS_MEDIATION_ENABLED = SharedPref.getSharedPref(Constants.isMediationEnabled_);
        Events.itemUsage("RemoteParams", Constants.isMediationEnabled_, IS_MEDIATION_ENABLED);

        //App version
        String version = SharedPref.getSharedPref(Constants.current_version_);
        // An empty string leaves current_version_code unchanged. A non-numeric string makes
        // parseInt throw NumberFormatException.
        if (!version.isEmpty())
            Constants.current_version_code = Integer.parseInt(version);
        Events.itemUsage("RemoteParams", Constants.current_version_, version);

        //Force update
        String forceUpdate = SharedPref.getSharedPref(Constants.is_force_update_);

        // The match is case-sensitive, so "Yes" is treated like any other value that is not "yes".
        if (forceUpdate.equals("yes")) {
            if (BuildConfig.VERSION_CODE < Constants.current_version_code) {
                Events.itemUsage("RemoteParams", Constants.is_force_update_, "Not updated");
                Constants.is_force_update = true;
            } else {
                Events.itemUsage("RemoteParams", Constants.is_force_update_, "Updated");
                Constants.is_force_update = false;
            }
        } else {
            Constants.is_force_update = false;
        }
        Events.itemUsage("RemoteParams", Constants.is_force_update_, forceUpdate);
    }


    /**
     * Persistence has to be enabled before any reference is taken, so every reference getter goes
     * through this one place. For a signed-in user it also records a Crashlytics key: the phone
     * number if there is one, otherwise the email and display name, with "null" for a missing
     * value.
     */
    public FirebaseDatabase getFirebaseDatabase() {
        if (firebaseDatabase == null) {
            Log.e(TAG, "Firebase db init");
            firebaseDatabase = FirebaseDatabase.getInstance();
            firebaseDatabase.setPersistenceEnabled(true);
            FirebaseUser user = getmAuth().getCurrentUser();
            if (user != null) {
                //Add custom key
                getCrashlytics().setCustomKey("DATA_URL", baseUrl());
                String phone = user.getPhoneNumber();
                if (phone != null && !phone.isEmpty()) {
                    getCrashlytics().setCustomKey("Phone", phone);
                } else {
                    String email = getmAuth().getCurrentUser().getEmail();
                    if (email == null) email = "null";
                    getCrashlytics().setCustomKey("Email", email);
                    String names = getmAuth().getCurrentUser().getDisplayName();
                    if (names == null) names = "null";
                    getCrashlytics().setCustomKey("Names", names);
                }
            }
        }
        return firebaseDatabase;
    }

    /**
     * Built once with keepSynced, and the ChildAdd listener is attached only on that first call
     * because later calls return the cached reference.
     */
    public DatabaseReference getNotifications() {
        Events.methodEvent("App$getNotification");
        if (notifications == null) {
            // Gives "com_fennevik_barcodegeneratorandscanner/notifications". The path is shared
            // by all users, not per uid.
            String myBaseUrl = APP_ID.replace(".", "_") + "/notifications";
            notifications = getFirebaseDatabase().getReference(myBaseUrl);
            notifications.keepSynced(true);
            notifications.addChildEventListener(new Listeners.ChildAdd());
        }
        return notifications;
    }

    public DatabaseReference getrUsers() {
        Events.methodEvent("App$getrUsers");
        if (rUsers == null) {
            // Like notifications, this path has no uid segment, so every user shares it.
            String myBaseUrl = APP_ID.replace(".", "_") + "/t_users";
            rUsers = getFirebaseDatabase().getReference(myBaseUrl);
            rUsers.keepSynced(true);
        }
        return rUsers;
    }


    /**
     * The uid is used only on the first call. Later calls return the cached reference whatever uid
     * is passed.
     */
    public DatabaseReference getAdsFree(String uid) {
        Events.methodEvent("App$getAdsFree");
        if (adsFree == null) {
            Log.e("adsFree", "Init with " + uid);
            adsFree = getFirebaseDatabase().getReference("t_ads_free");
            adsFree.keepSynced(true);
            adsFree.child("uid").orderByChild("uid").equalTo(uid).addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                    Log.e("adsFree", "User account added");
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                    Log.e("adsFree", "User account changed");
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                    Log.e("adsFree", "User account removed");
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.e("adsFree", "User account error: " + error.getDetails());
                }
            });
        }
        return adsFree;
    }


    /**
     * Static, so it can be called without an instance. Only IMG_SHOW_TEXT is also written to
     * SharedPref; the other defaults stay in memory.
     */
    public static void loadDefaultSettings() {
        IMG_HEIGHT = 300;
        IMG_WIDTH = 480;
        FORE_COLOR = Color.WHITE;
        CODE_COLOR = Color.BLACK;
        IMG_ASK_NAME = false;
        IMG_SHOW_TEXT = true;
        SharedPref.setSharedPref("IMG_SHOW_TEXT", IMG_SHOW_TEXT);
    }

    /**
     * Normally already set in onCreate; the null check covers a call made before that.
     */
    public DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(getInstance());
        }
        return databaseHelper;
    }

    public static synchronized App getInstance() {
        return app;
    }

    /**
     * Shows a notification as a cancelable dialog, so context has to be able to host a dialog,
     * such as an Activity. A body containing the lowercase word "update" adds a button that opens
     * the store through Genbarcode.openPlay; because the check is case-sensitive, "Update" alone
     * adds no button.
     */
    public void readNotification(Context context, String title, String body) {
        Events.itemUsage("Notification", "title", title);
        Events.methodEvent("App$readNotification");
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(body);
        alertBuilder.setCancelable(true);
        if (body != null && body.contains("update")) {
            alertBuilder.setPositiveButton(getString(R.string.check_for_update), (dialog, which) -> {
                Events.itemUsage("Check for update", "Action", "Notification button");
                Genbarcode.openPlay(context);
            });
        }
        alertBuilder.show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so that the extra dex files are loaded before onCreate.
        MultiDex.install(this);
    }

    /**
     * On any result other than SUCCESS it shows Google's error dialog with request code 1 and
     * returns false.
     */
    public static boolean IsPlayServicesAvailable(Activity activity) {
        Events.methodEvent("App$IsPlayServicesAvailable");
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            return true;
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 1).show();
            return false;
        }
    }

    /**
     * The ads-free listener is started only on the first call, and only if a user is signed in at
     * that moment.
     */
    public FirebaseAuth getmAuth() {
        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
            if (mAuth.getCurrentUser() != null) {
                //Listen for ads-free status
                App.getInstance().getAdsFree(mAuth.getCurrentUser().getUid());
            }
        }
        return mAuth;
    }

    /**
     * followUser runs first so that a change of user is caught before the cached reference is
     * returned.
     */
    public DatabaseReference getrProducts() {
        Events.methodEvent("App$getrProducts");
        followUser();
        if (rProducts == null) {
            rProducts = getFirebaseDatabase().getReference(baseUrl() + "/t_products");
            rProducts.keepSynced(true);
        }
        return rProducts;
    }

    public DatabaseReference getrCodes() {
        Events.methodEvent("App$getrCodes");
        followUser();
        if (rCodes == null) {
            rCodes = getFirebaseDatabase().getReference(baseUrl() + "/t_barcodes");
            rCodes.keepSynced(true);
        }
        return rCodes;
    }

    /**
     * Created with the app instance and kept, so the same object can later be removed from the
     * reference.
     */
    private Backs.Codes getListenerCodes() {
        Events.methodEvent("App$getListenerCodes");
        if (listenerCodes == null) {
            listenerCodes = new Backs.Codes(getInstance());
        }
        return listenerCodes;
    }

    private Backs.Product getListenerProducts() {
        Events.methodEvent("App$getListenerProducts");
        if (listenerProducts == null) {
            listenerProducts = new Backs.Product(getInstance());
        }
        return listenerProducts;
    }

    /**
     * After signing in, out or into another account, drops rProducts and rCodes so that they are
     * built again under the current user's path.
     */
    private void followUser() {
        // refsBase starts as null, so the first call always stores the path. For example, signing
        // out changes the path from .../abc to .../___, which clears both references.
        if (!baseUrl().equals(refsBase)) {
            refsBase = baseUrl();
            rProducts = rCodes = null;
        }
    }

    /**
     * A signed-out user maps to "com_fennevik_barcodegeneratorandscanner/___".
     */
    private String baseUrl() {
        FirebaseUser user = getmAuth().getCurrentUser();
        String uid = "___";
        if (user != null)
            uid = user.getUid();
        return APP_ID.replace(".", "_") + "/" + uid;
    }

    /**
     * Both references go through followUser, so the listeners attach under the path of whoever is
     * signed in at the time of the call.
     */
    public void setListeners() {
        getrCodes().addChildEventListener(getListenerCodes());
        getrProducts().addChildEventListener(getListenerProducts());
    }

    /**
     * Called before signing out, while the references still stand under the user's path.
     */
    public void removeListeners() {
        // getrCodes and getrProducts still resolve through followUser here, so listeners are
        // removed from the references for the uid current at the time of the call.
        getrCodes().removeEventListener(getListenerCodes());
        getrProducts().removeEventListener(getListenerProducts());
    }

    public NotificationUtils getNotificationUtils() {
        if (notificationUtils == null) {
            notificationUtils = new NotificationUtils(getInstance());
        }
        return notificationUtils;
    }

    /**
     * Calls onComplete once on each path: at once when ads are off, at once when no ad is cached
     * (a new load is also started then), and otherwise when the shown ad is dismissed or fails to
     * show.
     */
    public void loadAd(Activity activity, OnComplete onComplete) {
        if (Others.isAdsOff()) {
            onComplete.complete();
        } else {
            if (mInterstitialAd != null) {
                // The callback is set on the cached ad just before showing it, because each call
                // brings its own onComplete.
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        onComplete.complete();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        //Cache next ad
                        AdRequest mAdRequest = new AdRequest.Builder().build();
                        // Starts loading the next ad as soon as this one shows; InterstitialAdLoad
                        // replaces mInterstitialAd when that load succeeds.
                        InterstitialAd.load(app, getString(R.string.adunit_ad_interstitial), mAdRequest, new InterstitialAdLoad());
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        onComplete.complete();
                    }
                });
                mInterstitialAd.show(activity);
            } else {
                AdRequest mAdRequest = new AdRequest.Builder().build();
                InterstitialAd.load(app, getString(R.string.adunit_ad_interstitial), mAdRequest, new InterstitialAdLoad());
                onComplete.complete();
            }
        }

    }

    /**
     * Keeps at most one loaded ad. A success replaces the cached one, and a failure clears it so
     * that loadAd completes at once and tries again.
     */
    private class InterstitialAdLoad extends InterstitialAdLoadCallback {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            mInterstitialAd = interstitialAd;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            mInterstitialAd = null;
        }
    }

    /**
     * Registered with LocalBroadcastManager for Codes.FID_RECEIVER in onCreate. An intent without
     * the FID_TOKEN extra is ignored.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra(Codes.FID_TOKEN);
            if (token != null) {
                Log.e("NEW TOKEN:", token);
                getCrashlytics().setUserId(token);
            }
        }
    };

    /**
     * Callback that loadAd runs when its caller may carry on.
     */
    public interface OnComplete {
        void complete();
    }

}
