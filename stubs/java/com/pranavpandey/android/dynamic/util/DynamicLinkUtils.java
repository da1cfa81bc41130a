/*
 * Stand-in for dynamic-utils' DynamicLinkUtils, which no registry here serves: it opens
 * addresses with ACTION_VIEW.
 */
package com.pranavpandey.android.dynamic.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DynamicLinkUtils {

    public static void viewUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The store's page of the publisher's apps.
     */
    public static void moreApps(Context context, String publisher) {
        viewUrl(context, "https://play.google.com/store/apps/developer?id=" + Uri.encode(publisher));
    }
}
