/*
 * Wraps a Context to register two notification channels and to hand out pre-filled
 * Notification.Builder objects. The constructor registers the channels on API 26 and later, using
 * the NotificationManager that getManager caches. Each NotificationBuilder overload applies the
 * same title and text fallbacks, large icon, expanded big-text style and auto-cancel. The
 * overloads differ only in whether they add a summary line under the expanded text, a "Read more"
 * action button, or both, and callers post the built notification themselves.
 */
package com.fennevik.barcodegeneratorandscanner.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.fennevik.barcodegeneratorandscanner.R;

public class NotificationUtils extends ContextWrapper
{

    /**
     * Filled lazily by getManager and reused for every later call.
     */
    private NotificationManager mManager;
    public static final String BUG_FIXES_AND_NEW_FEATURES_CHANNEL_NAME = "BUGS FIXES AND NEW FEATURES";
    /**
     * Channel IDs identify channels to the system, so changing one registers a new channel instead
     * of altering the existing one.
     */
    public static final String BUG_FIXES_AND_NEW_FEATURES_CHANNEL_ID = "com.fennevik.barcodegeneratorandscanner.bug_fixes_and_new_features";
    public static final String IMPORTANT_APP_UPDATES_CHANNEL_ID = "com.fennevik.barcodegeneratorandscanner.important_app_updates";
    public static final String IMPORTANT_APP_UPDATES_CHANNEL_NAME = "IMPORTANT APP UPDATES";

    /**
     * Channel creation is skipped below API 26, where NotificationChannel does not exist.
     */
    public NotificationUtils(Context base) {
        super(base);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        }
    }

    /**
     * Registers a default-importance channel for fixes and features and a high-importance channel
     * for important updates. It uses API 26 classes, so call it only on API 26 and later.
     * Registering the same IDs again on each construction does not reset settings the user has
     * changed.
     */
    public void createChannels() {

        // create android channel
        NotificationChannel bugFixesChannel = new NotificationChannel(BUG_FIXES_AND_NEW_FEATURES_CHANNEL_ID,
                BUG_FIXES_AND_NEW_FEATURES_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        // Sets whether notifications posted to this channel should display notification lights, on devices that support that feature
        bugFixesChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        bugFixesChannel.enableVibration(true);
        // Sets the notification light color for notifications posted to this channel, if the device supports this feature.
        bugFixesChannel.setLightColor(Color.GREEN);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        bugFixesChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getManager().createNotificationChannel(bugFixesChannel);


        // High importance lets these notifications appear as heads-up alerts, and
        // VISIBILITY_PUBLIC shows their full content on the lock screen, unlike the private fixes
        // channel.
        NotificationChannel appImportantUpdates = new NotificationChannel(IMPORTANT_APP_UPDATES_CHANNEL_ID,IMPORTANT_APP_UPDATES_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        appImportantUpdates.enableLights(true);
        appImportantUpdates.enableVibration(true);
        appImportantUpdates.setLightColor(Color.RED);
        appImportantUpdates.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(appImportantUpdates);
    }


    /**
     * Looks up the system NotificationManager on the first call and returns the cached instance
     * afterwards.
     */
    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * A null title becomes "Barcode Generator". A null message is replaced only in the collapsed
     * content text, because the big-text style receives the message as given. The builder is
     * created on the App instance rather than the wrapped context, and the large icon is decoded
     * from this wrapper's resources on every call.
     */
    public Notification.Builder NotificationBuilder(String title, String message)
    {
        return new Notification.Builder(App.getInstance())
                .setContentTitle(title == null ? "Barcode Generator" : title)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.barcodeicon))
                .setSmallIcon(R.mipmap.barcodeicon)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentText(message == null ? "Barcode Generator notification manager unit" : message)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true);
    }

    /**
     * Adds a summary line under the expanded text. For example, title "Update", message "New
     * scanner" and summaryText "Tap to open" show "Tap to open" beneath the expanded message.
     */
    public Notification.Builder NotificationBuilder(String title, String message, String summaryText)
    {
        return new Notification.Builder(App.getInstance())
                .setContentTitle(title == null ? "Barcode Generator" : title)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.barcodeicon))
                .setSmallIcon(R.mipmap.barcodeicon_round)
                .setStyle(new Notification.BigTextStyle().bigText(message).setSummaryText(summaryText))
                .setContentText(message == null ? "Barcode Generator notification manager unit" : message)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true);
    }

    /**
     * Adds a "Read more" button that fires the given PendingIntent and uses the system "more"
     * drawable as its icon.
     */
    public Notification.Builder NotificationBuilder(String title, String message, PendingIntent action)
    {
        Notification.Builder builder = new Notification.Builder(App.getInstance())
                .setContentTitle(title == null ? "Barcode Generator" : title)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.barcodeicon))
                .setSmallIcon(R.mipmap.barcodeicon_round)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentText(message == null ? "Barcode Generator notification manager unit" : message)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true);

        // Build action (button)
        Notification.Action readMore = new Notification.Action(android.R.drawable.stat_notify_more,"Read more",action);
        builder.addAction(readMore);
        return builder;
    }

    /**
     * Combines both variants: bigMessageTitle becomes the summary line under the expanded text,
     * and a "Read more" button fires the given PendingIntent.
     */
    public Notification.Builder NotificationBuilder(String title, String message, String bigMessageTitle, PendingIntent action)
    {
        Notification.Builder builder = new Notification.Builder(App.getInstance())
                .setContentTitle(title == null ? "Barcode Generator" : title)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.barcodeicon))
                .setSmallIcon(R.mipmap.barcodeicon_round)
                .setStyle(new Notification.BigTextStyle().bigText(message).setSummaryText(bigMessageTitle))
                .setContentText(message == null ? "Barcode Generator notification manager unit" : message)
                .setAutoCancel(true);

        Notification.Action readMore = new Notification.Action(android.R.drawable.stat_notify_more,"Read more",action);
        builder.addAction(readMore);
        return builder;
    }
}
