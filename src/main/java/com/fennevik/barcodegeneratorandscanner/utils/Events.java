/*
 * Each public method puts string values into a fresh Bundle and passes it to log, which sends it
 * through App's FirebaseAnalytics instance. App must already exist when any of these is called.
 * Every method fixes its event name, except custom, which takes both the name and the keys from
 * the caller.
 */
package com.fennevik.barcodegeneratorandscanner.utils;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events. Each call logs one event through App's FirebaseAnalytics, with its values in
 * the Bundle.
 */
public class Events {

    private static void log(String name, Bundle bundle) {
        App.getInstance().getmFirebaseAnalytics().logEvent(name, bundle);
    }

    public static void methodEvent(String method) {
        Bundle b = new Bundle();
        b.putString("method", method);
        log("method_event", b);
    }

    public static void itemUsage(String item, String key, String value) {
        Bundle b = new Bundle();
        b.putString("item", item);
        // The caller picks this key, so a key of "item" overwrites the item value put just above.
        b.putString(key, value);
        log("item_usage", b);
    }

    public static void SignInUp(String step) {
        Bundle b = new Bundle();
        b.putString("step", step);
        log("sign_in_up", b);
    }

    public static void OpenActivityEvent(String activity) {
        Bundle b = new Bundle();
        b.putString("activity", activity);
        log("open_activity", b);
    }

    public static void custom(String name, HashMap<String, String> params) {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> p : params.entrySet()) {
            b.putString(p.getKey(), p.getValue());
        }
        // Analytics event names cannot contain spaces, so "code saved" is sent as "code_saved";
        // any other characters pass through unchanged.
        log(name.replace(' ', '_'), b);
    }
}
