/*
 * Plain data holders shared by Firebase decoding, Gson and the UI. Notification and Users have
 * public fields and empty constructors, so snapshot.getValue can fill them by field name.
 * AppUpdate, HttpResponse and BackUp have private fields with getters only and no setters or
 * constructors, so their fields can only be set reflectively, as Gson deserialization does.
 * Product and CodeImageView are built through their constructors.
 */
package com.fennevik.barcodegeneratorandscanner.classes;

import android.widget.ImageView;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Models {
    /**
     * Field names are upper case, so stored keys must be exactly NO, DEVICE and so on for decoding
     * to fill them.
     */
    public static class Notification {
        public String NO, DEVICE, TITLE, BODY, TOKEN, STATUS;

        public Notification() {
        }

        public Notification(String NO, String DEVICE, String TITLE, String BODY, String TOKEN, String STATUS) {
            this.NO = NO;
            this.DEVICE = DEVICE;
            this.TITLE = TITLE;
            this.BODY = BODY;
            this.TOKEN = TOKEN;
            this.STATUS = STATUS;
        }

        @Override
        public String toString() {
            return "Notification{" +
                    "NO='" + NO + '\'' +
                    ", DEVICE='" + DEVICE + '\'' +
                    ", TITLE='" + TITLE + '\'' +
                    ", BODY='" + BODY + '\'' +
                    ", TOKEN='" + TOKEN + '\'' +
                    ", STATUS='" + STATUS + '\'' +
                    '}';
        }
    }

    /**
     * Also upper case: stored keys must match these field names exactly.
     */
    public static class Users {
        public String DATETIME, UID, NAMES, CONTACT, CONTACT_TYPE, PROVIDER, COUNTRY;

        public Users() {

        }

        public Users(String UID, String NAMES, String CONTACT, String CONTACT_TYPE, String PROVIDER, String COUNTRY, String DATETIME) {
            this.UID = UID;
            this.NAMES = NAMES;
            this.CONTACT = CONTACT;
            this.CONTACT_TYPE = CONTACT_TYPE;
            this.PROVIDER = PROVIDER;
            this.COUNTRY = COUNTRY;
            this.DATETIME = DATETIME;
        }

        /**
         * This overload leaves NAMES null; Gson omits null fields by default, so toString then has
         * no NAMES entry.
         */
        public Users(String UID, String CONTACT, String CONTACT_TYPE, String PROVIDER, String COUNTRY, String DATETIME) {
            this.UID = UID;
            this.CONTACT = CONTACT;
            this.CONTACT_TYPE = CONTACT_TYPE;
            this.PROVIDER = PROVIDER;
            this.COUNTRY = COUNTRY;
            this.DATETIME = DATETIME;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Pairs a product name with a count of its codes. With no empty constructor, it cannot be
     * decoded by Firebase's getValue.
     */
    public static class Product {
        public String product_name;
        public int codes_count;

        public Product(String product_name, int codes_count) {
            this.product_name = product_name;
            this.codes_count = codes_count;
        }

        @Override
        public String toString() {
            return "Product{" +
                    "product_name='" + product_name + '\'' +
                    ", codes_count=" + codes_count +
                    '}';
        }
    }

    /**
     * Pairs an image view with the code record it shows.
     */
    public static class CodeImageView {
        public ImageView imageView;
        public Codes codes;

        public CodeImageView(ImageView imageView, Codes codes) {
            this.imageView = imageView;
            this.codes = codes;
        }
    }

    /**
     * Unset fields take Java defaults: ints 0, booleans false and strings null. A JSON source
     * without forceUpdate therefore reads as no forced update.
     */
    public static class AppUpdate {
        private String version_app_id;
        private int version_code;
        private String version_name;
        private String version_release_note;
        private String version_release_date;
        private String version_url;
        private String version_title;
        private boolean show_update_message;
        private boolean forceUpdate;

        public boolean isShow_update_message() {
            return show_update_message;
        }

        public String getVersion_url() {
            return version_url;
        }

        public String getVersion_app_id() {
            return version_app_id;
        }

        public String getVersion_title() {
            return version_title;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }

        public int getVersion_code() {
            return version_code;
        }

        public String getVersion_name() {
            return version_name;
        }

        public String getVersion_release_note() {
            return version_release_note;
        }

        public String getVersion_release_date() {
            return version_release_date;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * status reads false when the field is absent.
     */
    public static class HttpResponse {
        private String message;
        private boolean status;

        public boolean isStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * products is held as one String, while codes is a list of Codes records, each filled through
     * Codes' public fields.
     */
    public static class BackUp {
        private ArrayList<Codes> codes;
        private String products;

        public ArrayList<Codes> getCodes() {
            return codes;
        }

        public String getProducts() {
            return products;
        }
    }
}
