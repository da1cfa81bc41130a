/*
 * Static helpers used across the screens, with no instances. They show dialogs, read device,
 * country and time details, and use Gson to turn the update and user records in shared preferences
 * back into objects. Three static fields hold process-wide state: the current Context, a token and
 * the latest AdsFree answer. isAdsOff reads only the AdsFree field, so ads count as on until
 * setAdsFree receives a paid answer, and again after setAdsFree(null). The product helpers write
 * either to the local database through App's DatabaseHelper or to the remote products node, keyed
 * by the MD5 of the name.
 */
package com.fennevik.barcodegeneratorandscanner.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.activities.ErrorActivity;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.SharedPref;
import com.google.gson.Gson;
import com.pranavpandey.android.dynamic.util.DynamicLinkUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * Static helpers shared by the screens: dialogs, device and user details, the ads-free state and
 * the remote products.
 */
public class Others {
    /**
     * Nothing here clears this, so it holds whichever Context was passed last until the process
     * ends.
     */
    private static Context currentContext;
    private static String token;
    /**
     * Null until setAdsFree runs; isAdsOff treats null the same as an unpaid answer.
     */
    private static AdsFree adsFree;

    /**
     * A dialog with OK. With a listener, a second button closes it and runs the listener.
     */
    public static void alertMessage(Context context, String title, String message, View.OnClickListener listener) {
        final MaterialDialog dialog = new MaterialDialog(context);
        dialog.setTitle(title);
        // With a null message the dialog shows only the title and the buttons.
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.setCanceledOnTouchOutside(true);
        if (listener != null) {
            // The dialog is dismissed before the listener runs, and the listener gets the clicked
            // button's view.
            dialog.setPositiveButton(context.getString(R.string.continue_), v -> {
                dialog.dismiss();
                listener.onClick(v);
            });
        }
        // This button is added in every case, so without a listener OK is the only button.
        dialog.setNegativeButton(context.getString(R.string.ok), v -> dialog.dismiss());
        dialog.show();
    }

    public static void checkForceUpdate(Activity activity) {
        // When the flag is set, the activity is replaced by ErrorActivity, and finish() removes it
        // from the back stack, so Back does not return to it.
        if (Constants.is_force_update) {
            activity.startActivity(new Intent(activity, ErrorActivity.class));
            activity.finish();
        }
    }

    public static Bitmap getBitMapFromView(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out;
        // Bitmap.createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without a background the view would draw onto transparent pixels; the white fill gives
        // an opaque image.
        if (view.getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    public static void setCurrentContext(Context context) {
        currentContext = context;
    }

    public static Context getCurrentContext() {
        return currentContext;
    }

    public static void setToken(String t) {
        token = t;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Digits only, e.g. 20261217094501123, so it fits a database key and a file name.
     */
    public static String getDateTimeStamp() {
        // Locale.US keeps ASCII digits whatever the device language. Two calls in the same
        // millisecond return the same stamp.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    public static String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The SIM's country, else the network's, else the locale's.
     */
    public static String getUserCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String sim = tm.getSimCountryIso();
            // The length must be exactly 2, so an empty ISO code falls through to the network
            // check. Upper-casing with Locale.US turns "de" into "DE" on any device locale.
            if (sim != null && sim.length() == 2) {
                return sim.toUpperCase(Locale.US);
            }
            String network = tm.getNetworkCountryIso();
            if (network != null && network.length() == 2) {
                return network.toUpperCase(Locale.US);
            }
        }
        // This can be an empty string when the default locale names no country.
        return Locale.getDefault().getCountry();
    }

    public static Models.AppUpdate getUpdateDetails() {
        String update = SharedPref.getSharedPref(Constants.APPUPDATE);
        // An empty stored value gives null instead of a parse, so callers must handle null.
        return update.isEmpty() ? null : new Gson().fromJson(update, Models.AppUpdate.class);
    }

    public static Models.Users getUser() {
        String user = SharedPref.getSharedPref(SharedPref.USER_PROFILE);
        return user.isEmpty() ? null : new Gson().fromJson(user, Models.Users.class);
    }

    public static void setAdsFree(AdsFree status) {
        adsFree = status;
    }

    /**
     * Ads are off only while the last answer says the user paid.
     */
    public static boolean isAdsOff() {
        return adsFree != null && adsFree.isFull();
    }

    public static void open_url(Context context, String url) {
        DynamicLinkUtils.viewUrl(context, url);
    }

    public static void goToSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", App.getInstance().getPackageName(), null));
        // The intent is started from the application context rather than an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getInstance().startActivity(intent);
    }

    /**
     * Saves each default product; a name stored already stays single.
     */
    public static void populateDefaultProducts() {
        for (String name : App.getInstance().getResources().getStringArray(R.array.default_products)) {
            // saveProduct ignores names that are already stored, so running this again adds no
            // rows.
            App.getInstance().getDatabaseHelper().saveProduct(name);
        }
    }

    public static String random_number() {
        // nextInt(900000) gives 0 to 899999, so the suffix always has six digits, from 100000 to
        // 999999. For example, a time of 12345 ms and a draw of 42 give 12345100042.
        return System.currentTimeMillis() + String.valueOf(100000 + new Random().nextInt(900000));
    }

    public static String md5(String text) {
        try {
            // Any exception, including a missing algorithm, is caught below, and the method
            // returns an empty string instead of throwing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger(1, …) reads the digest as a positive number, and %032x pads it to 32 hex
            // digits, so a digest that starts with 0x0a keeps its leading "0a".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Backs.Product mirrors the new child into the local database.
     */
    public static void saveRemoteProduct(String name) {
        // The MD5 key gives the same child for the same name, so saving the name twice overwrites
        // one child. It also keeps characters that database keys forbid, such as '.' or '#', out
        // of the key.
        App.getInstance().getrProducts().child(md5(name)).setValue(name);
    }

    /**
     * Backs.Product then deletes the product and its codes locally.
     */
    public static void removeRemoteProduct(String name) {
        // This uses the same MD5 key as saveRemoteProduct, so it removes only the exact same name
        // string.
        App.getInstance().getrProducts().child(md5(name)).removeValue();
    }
}
