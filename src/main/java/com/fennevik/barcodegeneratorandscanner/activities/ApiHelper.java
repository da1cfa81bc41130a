/*
 * Wraps two Android calls that exist only from API 26: creating a notification channel and setting
 * a list view's autofill importance. Callers must check the SDK level first, as SavedCodes does
 * before calling setImportantForAutofill.
 */
package com.fennevik.barcodegeneratorandscanner.activities;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

final class ApiHelper {
    @NonNull
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(
            @NonNull String channelId,
            @NonNull CharSequence name,
            int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void setImportantForAutofill(
            @NonNull StickyListHeadersListView view,
            int importantForAutofill) {
        view.setImportantForAutofill(importantForAutofill);
    }
}
