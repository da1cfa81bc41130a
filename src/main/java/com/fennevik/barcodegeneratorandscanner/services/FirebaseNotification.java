/*
 * Receives Firebase Cloud Messaging callbacks. A message whose notification has a non-empty title
 * is shown briefly as a toast and is then stored as a record with status "New" under the shared
 * notifications node that App provides. A new registration token is stored through Others and set
 * as the Crashlytics user id.
 */
package com.fennevik.barcodegeneratorandscanner.services;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fennevik.barcodegeneratorandscanner.classes.Listeners;
import com.fennevik.barcodegeneratorandscanner.classes.Models;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;

public class FirebaseNotification extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null && notification.getTitle() != null && !notification.getTitle().isEmpty()) {
            String title = notification.getTitle();
            // Show the toast on the main thread so the save below still runs
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(this, "Notice: " + title, Toast.LENGTH_SHORT).show());
            //Handle save notification
            String no = Others.getDateTimeStamp();
            // The timestamp string is both the record's NO and its child key under notifications,
            // so two messages stamped with the same value write to the same child and the later
            // one replaces the earlier.
            Models.Notification ln = new Models.Notification(no, Others.getDevice(), notification.getTitle(), notification.getBody(), Others.getToken(), "New");
            App.getInstance().getNotifications().child(ln.NO).setValue(ln, new Listeners.Completion());

        }
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        Log.e("New", "Token: " + s);
        Others.setToken(s);
        App.getInstance().getCrashlytics().setUserId(s);
    }
}
