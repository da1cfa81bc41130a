/*
 * Holds shared key names, broadcast action strings, links and a few mutable static flags used
 * across the app.
 */
package com.fennevik.barcodegeneratorandscanner.classes;

public class Constants {
    /**
     * Mutable static state that starts at false; nothing here persists it.
     */
    public static boolean is_force_update = false;
    public static String BASE_URL = "https://apps.vendor.example/barcode/", update_message_ = "update_message", is_force_update_ = "is_force_update",
            PRIVACY_POLICY_URL = "https://vendor.example/pages/legal/privacy-policy/vendor",
            TERMS_OF_USE_URL = "https://vendor.example/pages/legal/terms-of-use/vendor",
            APPUPDATE = "appupdate",
            ADSFREE = "adsfree",
            topic_logged_in = "LOGGED_IN", topic_not_logged_in = "NOT_LOGGED_IN";
    public static String ads_delay_in_barcode = "ads_delay_in_barcode";

    /**
     * Intent actions that Backs sends with an "action" extra of added or deleted; receivers must
     * register for these exact strings.
     */
    public static final String FILTER_PRODUCT_CHANGE = "com.fennevik.barcodegeneratorandscanner.productchange";
    public static final String FILTER_CODE_CHANGE = "com.fennevik.barcodegeneratorandscanner.codechange";

    //Channel IDs
    public static String
            NOTIFICATION_CHANNEL_ID_MESSAGE = "com.fennevik.barcodegeneratorandscanner.message";

    /**
     * Starts at 0 until it is set at runtime.
     */
    public static int current_version_code = 0;
    public static String current_version_ = "current_version";

    public static String isMediationEnabled_ = "isMediationEnabled";

    public static final String NO_INTERSTITIAL_AD = "no_interstitial_ad";
    public static final String NO_SYNC = "no_sync";
    public static final String SYNCED = "synced";

    /**
     * Appended to the package name in Genbarcode to form the FileProvider authority, which must
     * match the provider declared for the app.
     */
    public static final String FILES_PROVIDER = ".fileprovider";
}
