/*
 * Serves as the code record that Firebase decodes and also holds app-wide static state: the
 * in-memory list of codes, a lazily built list adapter over it, and image fields for the current
 * view. startShare turns a rendered view into a gallery image and opens a share chooser for it.
 */
package com.fennevik.barcodegeneratorandscanner.classes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.snackbar.Snackbar;
import com.fennevik.barcodegeneratorandscanner.adapters.CodesList;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.Events;

import java.util.ArrayList;

public class Codes {
    /**
     * Shared across the app; Backs refills it in place when a remote code is removed.
     */
    public static ArrayList<Codes> list_codes = new ArrayList<>();
    private static CodesList list_adapter = null;
    public static View image_with_text_view = null;
    public static ImageView imageView = null;
    public static String image_content = null, image_name = null;

    public static String CODE_128 = "CODE_128",
            QR_CODE = "QR_CODE", PDF_417 = "PDF_417",
            UPC_EAN_EXTENSION = "UPC_EAN_EXTENSION", CODE_39 = "CODE_39";
    public static final String FID_RECEIVER = "FID_RECEIVER", FID_TOKEN = "FID_TOKEN";

    /**
     * Creates the adapter on the first call from the application instance and list_codes, then
     * returns that same instance on later calls.
     */
    public static CodesList getList_adapter() {
        if (list_adapter == null) {
            list_adapter = new CodesList(App.getInstance(), list_codes);
        }
        return list_adapter;
    }

    /**
     * Renders picView to a bitmap and inserts it into the shared image store, titled "Code: " plus
     * the decoded text. If the insert returns a location, the image URI, subject and text go into
     * an ACTION_SEND chooser with read permission granted on the URI. A null location is logged as
     * a storage permission event and answered with an indefinite snackbar that opens settings.
     */
    public static void startShare(Context context, View picView, String decode_code) {
        Events.methodEvent(Codes.class.getSimpleName() + "$startShare");
        String text_content = "Code: " + decode_code;

        Bitmap bitmap = Others.getBitMapFromView(picView);

        String imageLocation = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, text_content, null);
        if (imageLocation != null) {
            Uri imageUri = Uri.parse(imageLocation);

            String share_text = text_content + "\n\nGenerate yours at: https://play.google.com/store/apps/details?id=com.fennevik.barcodegeneratorandscanner";

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);

            share.putExtra(Intent.EXTRA_SUBJECT, text_content);
            share.putExtra(Intent.EXTRA_TEXT, share_text);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);

            share.setType("image/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(share, "Share via ..."));
        } else {
            Events.itemUsage("Permissions", "Type", "Write sd card");
            Snackbar.make(picView, "Go to settings under security and allow storage access and try again", Snackbar.LENGTH_INDEFINITE).setAction("Take me there", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Others.goToSettings();
                }
            }).show();
        }
    }

    public interface ShareError {
        public void onError(Error error, ImageView imageView);
    }

    //Data
    public String productName, code, no, type, date_gen;

    public Codes() {

    }

    /**
     * The argument order (no, code, productName, type, date_gen) differs from the field
     * declaration order, so check positions at call sites.
     */
    public Codes(String no, String code, String productName, String type, String date_gen) {
        this.productName = productName;
        this.code = code;
        this.type = type;
        this.date_gen = date_gen;
        this.no = no;
    }
}
