/*
 * Base activity for the app's screens, built on AppCompatActivity. It handles the options menu
 * (scan, device sync, contact, PDF export and home/back), camera scanning and its result dialog,
 * PDF export of saved codes, Firebase sign-in with upload of local data, and the ads-free status
 * check. Sign-in and scan results arrive through two launchers registered at construction. Sign-in
 * then flows on to doSync, the stored profile, App.setListeners and the backup fetch in
 * getOldDataForContact. The view fields and db/genbarcode are not assigned here, so they must be
 * filled before scan_results, live_preview or the export snackbar run.
 */
package com.fennevik.barcodegeneratorandscanner.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.classes.AdsFree;
import com.fennevik.barcodegeneratorandscanner.classes.Backs;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Constants;
import com.fennevik.barcodegeneratorandscanner.classes.Genbarcode;
import com.fennevik.barcodegeneratorandscanner.classes.Models;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.DatabaseHelper;
import com.fennevik.barcodegeneratorandscanner.utils.Events;
import com.fennevik.barcodegeneratorandscanner.utils.SharedPref;
import com.fennevik.barcodegeneratorandscanner.utils.VolleyRequest;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import crl.android.pdfwriter.PDFWriter;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

public abstract class BaseActivity extends AppCompatActivity {

    private static final int RC_SIGN_IN = 1212;
    /**
     * Besides logging, this is the Volley tag for the ads-free request, so the
     * cancelPendingRequests(TAG) call in onStop can drop it.
     */
    private static final String TAG = "BaseActivity.java";

    TextInputEditText input_text;

    ImageView new_code_preview;
    protected TextView new_code_text;
    /**
     * image_code_format starts as CODE_128 and scan_results overwrites it. image_content is only
     * read here, by live_preview and scan_results. add_new_product is reloaded from resources on
     * every onResume.
     */
    String add_new_product = "", image_content = "", image_code_format = "CODE_128", image_product = null;
    DatabaseHelper db;
    Genbarcode genbarcode;
    private ProgressDialog progressDialog;

    /**
     * Launchers are created as field initializers because registerForActivityResult must run
     * before the activity is started. A cancelled scan returns null contents, and those results
     * are ignored.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeScanLauncher = registerForActivityResult(new ScanContract(), result -> {
        if (result.getContents() != null) {
            scan_results(result);
        }
    });

    /**
     * The FirebaseUI result is routed to onSignInResult whether sign-in succeeded or not.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new FirebaseAuthUIActivityResultContract(), this::onSignInResult);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume calls getAdsFree as well, so a fresh start sends the check twice.
        getAdsFree();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only requests added with TAG are cancelled, so the backup request from
        // getOldDataForContact is not stopped here.
        VolleyRequest.cancelPendingRequests(TAG);
    }

    /**
     * Held so onDestroy can cancel an export that is still writing.
     */
    private ExportOperation export_task;

    @Override
    protected void onDestroy() {
        // The task is cancelled and the progress dialog dismissed before super.onDestroy, so
        // neither stays tied to a destroyed activity.
        if (export_task != null) {
            export_task.cancel(true);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Signed out, it shows the add-device dialog with data=false, whose Continue button opens the
     * sign-in UI. Signed in, it shows the profile and sync dialog instead.
     */
    void synchronize() {
        Events.methodEvent("BaseActivity$synchronize");
        if (App.getInstance().getmAuth().getCurrentUser() == null) {
            Events.SignInUp("Add device start");
            DialogMessage(getString(R.string.add_a_device), getString(R.string.add_a_device_desc), false);
        } else {
            profileView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_scan) {
            scan_image();
            return true;
        } else if (id == R.id.action_sync_device) {
            synchronize();
            return true;
        } else if (id == R.id.action_contact_us) {
            startActivity(new Intent(this, ContactUs.class));
            return true;
        } else if (id == R.id.action_export) {
            doExport();
            return true;
        } else if (id == android.R.id.home) {
            // Home does not navigate at once: onBackPressed is handed to loadAd as the callback to
            // run once the ad step ends.
            App.getInstance().loadAd(this, this::onBackPressed);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Without the permission the method returns after possibly asking for it, so the user must tap
     * Export again once it is granted. input_text is the snackbar anchor and 1 is the request
     * code.
     */
    void doExport() {
        // check if has major permissions
        if (!READ_MEDIA_IMAGES(input_text, 1)) {
            App.getInstance().getCrashlytics().log("Permission required to export");
            return;
        }
        Events.methodEvent("BaseActivity$doExport");
        // get all codes from the database
        ArrayList<Codes> codes = App.getInstance().getDatabaseHelper().getAllCodes();
        Genbarcode barcode = new Genbarcode();
        // With nothing saved, the user gets an alert and no PDF or background task is created.
        if (codes.isEmpty()) {
            Others.alertMessage(this, getString(R.string.no_code_saved_for_export), null, null);
            return;
        }
        // Pages are 612 by 936 units, and y is the distance from the top. The first image sits at
        // 936 - 250 = 686. If the next bitmap is 100 high, y becomes 360 and it sits at 576.
        PDFWriter pdfWriter = new PDFWriter(612, 936);
        int y = 250, cw;
        Bitmap imgBitmap = null;

        pdfWriter.setFont("Type1", "Times-Bold", "WinAnsiEncoding");

        for (Codes code : codes) {
            Bitmap nextBitmap;
            try {
                // Each stored type string is mapped to a barcode format by getFormat before
                // encoding.
                nextBitmap = barcode.encodeAsBitmaps(code.code, barcode.getFormat(code.type));

                // move below the previously placed image
                if (imgBitmap != null) {
                    // Each image is drawn upward from 936 - y, so the offset grows by the current
                    // image's height plus a 10-unit gap to keep it below the previous one. Once it
                    // passes the 936-unit page height, a new page starts and the offset resets to
                    // 250. The check runs before the current image is placed.
                    y += nextBitmap.getHeight() + 10;
                    if (y > 936) {
                        y = 250;
                        pdfWriter.newPage();
                    }
                }
            } catch (Exception ex) {
                App.getInstance().getCrashlytics().recordException(ex);
                // A code that fails to encode is skipped and leaves imgBitmap alone, so the next
                // image still counts as following a placed one.
                continue;
            }
            // The marker is set before addImage, so if placing this image fails, the next one is
            // still moved down.
            imgBitmap = nextBitmap;
            try {
                // Centers horizontally. For example, a 400-wide bitmap gives (612 - 400) / 2 =
                // 106.
                cw = (612 - nextBitmap.getWidth()) / 2;
                pdfWriter.addImage(cw, 936 - y, nextBitmap);
            } catch (Exception ex) {
                App.getInstance().getCrashlytics().recordException(ex);
            }
        }

        // run export here
        export_task = new ExportOperation(pdfWriter);
        // PDF assembly above runs on the main thread, and only the file write moves to the
        // background task.
        export_task.execute();
    }

    /**
     * Skipped when no user profile is stored. The uid is POSTed to the check-ads-free endpoint,
     * and the raw reply is kept in SharedPref under ADSFREE before it is parsed and installed
     * through Others.setAdsFree. Errors are ignored, so whatever was stored earlier stays in
     * place.
     */
    private void getAdsFree() {
        Models.Users user = Others.getUser();
        if (user == null) {
            return;
        }
        Map<String, String> mParams = new HashMap<>();
        mParams.put("uid", user.UID);
        StringRequest request = new StringRequest(Request.Method.POST, Constants.BASE_URL.concat("check-ads-free"), (String response) -> {
            // save the response locally
            SharedPref.setSharedPref(Constants.ADSFREE, response);
            AdsFree adsFree = new Gson().fromJson(response, AdsFree.class);
            Others.setAdsFree(adsFree);
        }, (VolleyError error) -> {
        }) {
            // Volley form-encodes these params as the POST body.
            @Override
            protected Map<String, String> getParams() {
                return mParams;
            }
        };

        VolleyRequest.addRequest(request, TAG);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker. The
     * progress dialog it creates lives in the outer field so onDestroy can dismiss it.
     */
    private class ExportOperation extends AsyncTask<Void, Void, File> {

        private final PDFWriter pdfWriter;

        ExportOperation(PDFWriter pdfWriter) {
            this.pdfWriter = pdfWriter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BaseActivity.this);
            progressDialog.setMessage(getString(R.string.exporting_please_wait));
            // Not cancelable, so the user cannot dismiss it while the file is being written.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected File doInBackground(Void... voids) {
            return outputToFile(pdfWriter);
        }

        @Override
        protected void onPostExecute(final File file) {
            super.onPostExecute(file);
            progressDialog.dismiss();
            // A null file means outputToFile hit an IO error; it is only logged, and the user sees
            // no message.
            if (file != null) {
                // The snackbar stays until dismissed and shows the saved path. Its action opens
                // the file in a PDF viewer.
                Snackbar.make(input_text, getString(R.string.codes_exported_success) + "\n" + file.getAbsolutePath(), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.open_file), view -> {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The authority string must match the FileProvider declared for
                                // the app, or getUriForFile throws and the catch below runs.
                                Uri uri = FileProvider.getUriForFile(BaseActivity.this,
                                        "com.fennevik.barcodegeneratorandscanner.fileprovider", file);
                                intent.setDataAndType(uri, "application/pdf");
                                // Without this grant, the viewer app could not read a file in this
                                // app's private external directory.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } catch (Exception ex) {
                                // Every failure here, including having no activity that handles
                                // application/pdf, ends in the same "no application" alert.
                                Others.alertMessage(BaseActivity.this, getString(R.string.saving_error),
                                        getString(R.string.you_have_no_application_to_open_pdf_files), null);
                                App.getInstance().getCrashlytics().recordException(ex);
                            }
                        }).show();

            } else {
                App.getInstance().getCrashlytics().log("Returned null file");
            }

        }

    }

    /**
     * Called from doInBackground, so it must not touch views. The file is named "ex-" plus a
     * timestamp and lives in the app-specific external files directory. It returns the file on
     * success and null on any IO failure.
     */
    private File outputToFile(PDFWriter pdfWriter) {
        Events.methodEvent("BaseActivity$outputToFile");
        String export_name = "ex-" + Others.getDateTimeStamp() + ".pdf";
        // save a binary version to disk
        String downloadsPath = pdfWriter.asString();
        File file;
        File root = App.getInstance().getExternalFilesDir(null);


        // The directory is created only if missing, and the mkdirs result is just logged.
        if (root != null && !root.isDirectory()) {
            Log.e(TAG, "outputToFile mkdir: " + root.mkdirs());
        }
        file = new File(root, export_name);
        try {
            // createNewFile returns false if the name already exists. The write still goes ahead
            // and overwrites the file.
            Log.e(TAG, "outputToFile createFile: " + file.createNewFile());
            // The stream is closed on every path, a failed write included.
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                fOut.write(downloadsPath.getBytes("ISO-8859-1"));
                Log.e(TAG, "outputToFile saved at: " + file.getAbsolutePath());
                return file;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "outputToFile not found: " + e.toString());
            }
        } catch (IOException e) {
            Log.e(TAG, "outputToFile IO: " + e.toString());
        }
        return null;
    }

    private void in_scan() {
        Events.methodEvent("BaseActivity$in_scan");
        // Accepts every format ZXing knows. The beep is on, the scanned image is kept, and
        // rotation is allowed. The launcher sends the result to scan_results.
        ScanOptions so = new ScanOptions();
        so.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
        so.setPrompt("Focus camera to the code");
        so.setCameraId(0);
        so.setBeepEnabled(true);
        so.setBarcodeImageEnabled(true);
        so.setOrientationLocked(false);
        barcodeScanLauncher.launch(so);
    }

    /**
     * Public entry used by the menu and by the Rescan button.
     */
    public void scan_image() {
        in_scan();
    }

    /**
     * Called after a successful sign-in. It POSTs the user's toString form as "user" to
     * check-data-backup. The reply is parsed twice: first as an HttpResponse for its status flag,
     * then, only if the status is true, as a BackUp. The request has no tag, so onStop does not
     * cancel it.
     */
    public void getOldDataForContact() {
        Models.Users user = Others.getUser();
        if (user == null) {
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, Constants.BASE_URL.concat("check-data-backup"), (String response) -> {
            Models.HttpResponse http_response = new Gson().fromJson(response, Models.HttpResponse.class);
            if (http_response != null && http_response.isStatus()) {
                processBackUp(new Gson().fromJson(response, Models.BackUp.class));
            }
        }, (VolleyError error) -> Log.e(TAG, "Check backup error " + error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> mParams = new HashMap<>();
                mParams.put("user", user.toString());
                return mParams;
            }
        };

        VolleyRequest.addRequest(request);
    }

    /**
     * Codes are restored first, then products, which are restored only when the product string is
     * present and non-empty.
     */
    private void processBackUp(Models.BackUp backUp) {
        if (backUp == null) {
            Log.e(TAG, "BackUp null");
            return;
        }
        Log.e(TAG, "BackUp product " + backUp.getProducts());
        List<Codes> codes = backUp.getCodes();
        Log.e(TAG, "BackUp codes  " + codes.size());
        recoverCodes(codes);

        if (backUp.getProducts() != null && !backUp.getProducts().isEmpty()) {
            recoverProducts(backUp.getProducts());
        }
    }

    /**
     * Products come as a JSON array of strings. The anonymous TypeToken subclass keeps the
     * ArrayList<String> type that erasure would otherwise lose for Gson.
     */
    private void recoverProducts(String products) {
        // product
        Gson gson = new Gson();
        Type collectionType = new TypeToken<ArrayList<String>>() {
        }.getType();
        List<String> records = gson.fromJson(products, collectionType);
        for (String p : records) {
            Others.saveRemoteProduct(p);
        }
    }

    private void recoverCodes(List<Codes> codes) {
        // codes
        for (Codes code : codes) {
            // Each code is written under its own no key, so two codes with the same no end up as
            // one entry.
            App.getInstance().getrCodes().child(code.no).setValue(code);
        }
    }

    /**
     * If the scanned text is already saved, it opens SavedCodes with SCAN_RESULT and stops there.
     * Otherwise it puts the text in input_text, picks a format and refreshes the preview. It then
     * shows a result dialog, may start a contact insert, and may offer to open a URL.
     */
    private void scan_results(ScanIntentResult result) {
        Events.methodEvent("BaseActivity$scan_results");
        String info = "", code_type = "";
        if (result.getContents() != null) {
            info = result.getContents();
            code_type = result.getFormatName();
        }
        Events.itemUsage("Code_Types", "Code", code_type);
        // check if we have saved this code before?
        ArrayList<Codes> codes = db.getAllCodes(info);
        if (!codes.isEmpty()) {
            startActivity(new Intent(this, SavedCodes.class).putExtra("SCAN_RESULT", info));
            return;
        }

        input_text.setText(info);
        // Puts the cursor after the scanned text.
        input_text.setSelection(info.length());

        // Formats are matched by substring and in order, so UPC_A and UPC_E both map to
        // UPC_EAN_EXTENSION. Names matching none of the checks fall back to CODE_128: for example
        // EAN_13, CODE_93 (it contains "93", not "39") and DATA_MATRIX.
        if (code_type.contains("128")) {
            image_code_format = Codes.CODE_128;
        } else if (code_type.contains("39")) {
            image_code_format = Codes.CODE_39;
        } else if (code_type.contains("QR")) {
            image_code_format = Codes.QR_CODE;
        } else if (code_type.contains("UPC")) {
            image_code_format = Codes.UPC_EAN_EXTENSION;
        } else if (code_type.contains("PDF")) {
            image_code_format = Codes.PDF_417;
        } else {
            image_code_format = Codes.CODE_128;
        }
        live_preview();
        // generate the barcode for the current content

        Bitmap image = null;
        try {
            // This encodes image_content, the field live_preview reads, rather than info itself.
            // If encoding throws a WriterException, image stays null and the dialog shows plain
            // text instead.
            image = genbarcode.encodeAsBitmaps(image_content, genbarcode.getFormat(image_code_format));
        } catch (WriterException e) {
            e.printStackTrace();
        }

        final MaterialDialog materialDialog = new MaterialDialog(this);
        materialDialog.setTitle(R.string.scan_results);
        materialDialog.setCanceledOnTouchOutside(true);
        if (image != null) {
            // With an image, the dialog uses the scan_results layout: the picture, the content and
            // the format name. The format name gets a "(URL)" suffix for http and https text.
            View view = LayoutInflater.from(this).inflate(R.layout.scan_results, null, false);
            ImageView imageView = view.findViewById(R.id.scan_results_img);
            imageView.setImageBitmap(image);

            TextInputEditText content = view.findViewById(R.id.scan_results_content);
            content.setText(info);

            String code_format_output = image_code_format;
            if (URLUtil.isHttpsUrl(info) || URLUtil.isHttpUrl(info)) {
                code_format_output = code_format_output.concat("(URL)");
            }
            // Runs before the dialog is shown and only on the image branch. For vCard text it
            // starts the contacts insert screen straight away.
            saveContact(info);
            TextInputEditText format = view.findViewById(R.id.scan_results_content_format);
            format.setText(code_format_output);

            materialDialog.setContentView(view);
        } else {
            materialDialog.setMessage(image_code_format + "\n" + info);
        }

        // Save or Share just closes the dialog. The scanned text is already in input_text for the
        // host screen to act on.
        materialDialog.setNegativeButton(R.string.save_or_share, v -> materialDialog.dismiss());

        materialDialog.setPositiveButton(R.string.rescan, v -> {
            materialDialog.dismiss();
            scan_image();
        });
        materialDialog.show();
        if (image != null) {
            // The URL confirm dialog opens on top of the result dialog and is only offered when an
            // image was generated.
            openUrl(info); // offer to open the link
        }
    }

    /**
     * Acts only when the text looks like a vCard with both markers, an FN: line and a phone or
     * email line. For example, BEGIN:VCARD, FN:Alex, TEL:123 and END:VCARD qualifies, but a card
     * with only FN and ADR does not.
     */
    private void saveContact(String info) {
        if (info == null) {
            return;
        }
        if (info.contains("BEGIN:VCARD") && info.contains("END:VCARD") && info.contains("FN:")
                && (info.contains("TEL;") || info.contains("EMAIL;") || info.contains("TEL:") || info.contains("EMAIL:"))) {

            List<VCard> vCards = Ezvcard.parse(info).all();
            if (vCards.isEmpty()) {
                return;
            }
            System.out.println("Scanned vCards: " + vCards.size());
            // add the first one for now.
            VCard vCard = vCards.get(0);
            String name = vCard.getFormattedName().getValue();
            String phone = vCard.getTelephoneNumbers().isEmpty() ? null : vCard.getTelephoneNumbers().get(0).getText();
            String email = vCard.getEmails().isEmpty() ? null : vCard.getEmails().get(0).getValue();

            Intent intent = new Intent(Intent.ACTION_INSERT);
            // With ACTION_INSERT and the RawContacts type, the contacts app opens a prefilled new
            // contact that the user still has to save.
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

            // Only values that are present are added, so the editor leaves the other fields blank.
            if (name != null) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }

            if (phone != null) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
            }

            if (email != null) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            }
            startActivity(intent);
        }
    }


    /**
     * Anything that is not an http or https URL is ignored. Otherwise the user must confirm before
     * a browser is started with ACTION_VIEW.
     */
    private void openUrl(String info) {
        if (!URLUtil.isHttpsUrl(info) && !URLUtil.isHttpUrl(info)) {
            return;
        }
        final MaterialDialog confirmDialog = new MaterialDialog(this);
        confirmDialog.setTitle("");
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setMessage(info);
        confirmDialog.setPositiveButton(getString(R.string.continue_), v -> {
            confirmDialog.dismiss();
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(info));
            startActivity(browse);
        });
        confirmDialog.setNegativeButton(getString(android.R.string.cancel), v -> confirmDialog.dismiss());
        confirmDialog.show();
    }

    /**
     * data is tri-state. null gives a single OK button. true adds Logout next to OK. false adds
     * Continue, which opens the sign-in UI, next to OK.
     */
    void DialogMessage(String title, String message, final Boolean data) {
        final MaterialDialog materialDialog = new MaterialDialog(this);
        materialDialog.setTitle(title);
        materialDialog.setCanceledOnTouchOutside(true);
        materialDialog.setMessage(message);

        if (data == null) {
            materialDialog.setNegativeButton(getString(R.string.ok), view -> {
                materialDialog.dismiss();
            });
        } else if (data) {
            materialDialog.setPositiveButton(getString(R.string.logout), view -> {
                materialDialog.dismiss();
                // Logout clears the local table, detaches the remote listeners while the user's
                // paths still stand, and ends the auth session. It tells listeners products were
                // deleted and restores the default products. It then drops the stored profile and
                // ads-free state before reopening sign-in.
                App.getInstance().getDatabaseHelper().emptyTable();
                App.getInstance().removeListeners();
                App.getInstance().getmAuth().signOut();
                HashMap<String, String> params = new HashMap<>();
                params.put("action", "deleted");
                Backs.broadcast(this, params, Constants.FILTER_PRODUCT_CHANGE);
                Others.populateDefaultProducts();
                // remove profile
                SharedPref.removeSharedPref(SharedPref.USER_PROFILE);
                SharedPref.removeSharedPref(Constants.ADSFREE);
                Others.setAdsFree(null);
                AuthUI();
            });
        } else {
            materialDialog.setPositiveButton(getString(R.string.continue_), view -> {
                materialDialog.dismiss();
                AuthUI();
            });
        }
        if (data != null) {
            // Both non-null cases get OK as the negative button.
            materialDialog.setNegativeButton(getString(R.string.ok), view -> materialDialog.dismiss());
        }
        materialDialog.show();
    }

    /**
     * Logs the chosen format, then encodes when there is a format and non-blank content; an
     * encoding error is recorded and the old preview is kept. Content of only spaces trims to
     * empty and clears both the text and the image, like null.
     */
    void live_preview() {
        if (image_code_format != null) {
            Events.itemUsage("Code_Types", "Code", image_code_format);
        }
        if (image_code_format != null && image_content != null && !image_content.trim().isEmpty()) {
            Bitmap image = null;
            try {
                image = genbarcode.encodeAsBitmaps(image_content, genbarcode.getFormat(image_code_format));
                if (image != null) {
                    new_code_text.setText(image_content);
                    new_code_preview.setImageBitmap(image);
                }
            } catch (Exception e) {
                App.getInstance().getCrashlytics().recordException(e);
            }
        } else {
            new_code_text.setText(null);
            new_code_preview.setImageBitmap(null);
        }
    }

    ///////////////// Authentication


    private void AuthUI() {
        // Offers email, phone, Google and Twitter sign-in with Smart Lock off and the terms and
        // privacy links shown. The result comes back through signInLauncher to onSignInResult.
        Events.SignInUp("Load Auth UI");

        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.PhoneBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.TwitterBuilder().build());

        // Create and launch sign-in intent
        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setIsSmartLockEnabled(false)
                .setTosAndPrivacyPolicyUrls(Constants.TERMS_OF_USE_URL, Constants.PRIVACY_POLICY_URL)
                .build();
        signInLauncher.launch(signInIntent);
    }

    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {
        IdpResponse response = result.getIdpResponse();
        // On success, provider ids are joined with a leading comma: Google alone gives
        // ",google.com". The phone number is preferred as contact, with email as the fallback.
        if (result.getResultCode() == RESULT_OK) {
            // Successfully signed in
            FirebaseUser user = App.getInstance().getmAuth().getCurrentUser();
            if (user == null) {
                return;
            }
            String provider_id = "";
            for (UserInfo profile : user.getProviderData()) {
                // Id of the provider (ex: google.com)
                provider_id = provider_id.concat("," + profile.getProviderId());
            }
            String contact = user.getPhoneNumber();
            String contact_type = "Phone";
            if (contact == null) {
                contact = user.getEmail();
                contact_type = "Email";
            }
            // An account with neither phone nor email is signed out. The error dialog is shown and
            // the sign-in UI reopens right away.
            if (contact == null || contact.isEmpty()) {
                Events.SignInUp("No phone number or email with: " + provider_id);
                App.getInstance().getmAuth().signOut();
                // Ask use to choose another authentication method
                DialogMessage(getString(R.string.account_error), getString(R.string.no_email_or_phone_error), null);
                AuthUI();
            } else {
                // doSync runs before the profile is written, uploading local products and codes
                // and setting SYNCED to "1".
                doSync();
                Models.Users userDetails = new Models.Users(
                        user.getUid(),
                        user.getDisplayName(),
                        contact,
                        contact_type,
                        provider_id,
                        Others.getUserCountry(this),
                        Others.getDateTimeStamp()
                );
                // The profile is stored locally and under the user's UID in the users node.
                SharedPref.setSharedPref(SharedPref.USER_PROFILE, userDetails.toString());
                App.getInstance().getrUsers().child(userDetails.UID).setValue(userDetails);

                // add rAds free
                AdsFree adsFree = new AdsFree();
                adsFree.setUid(userDetails.UID);
                adsFree.setContact(userDetails.CONTACT);
                adsFree.setFull(false);
                App.getInstance().getAdsFree(adsFree.getUid()).child(adsFree.getUid()).setValue(adsFree);

                // Listeners are attached before the backup fetch, which restores codes and
                // products from the server.
                App.getInstance().setListeners();
                DialogMessage("", getString(R.string.account_success_msg), null);

                getOldDataForContact(); // get user details

            }
        } else {
            // Sign in failed. If response is null the user canceled the
            // sign-in flow using the back button. Otherwise check
            // response.getError().getErrorCode() and handle the error.
            if (response == null) {
                Events.SignInUp("User pressed back button");
                DialogMessage("", getString(R.string.sign_cancelled), null);
            } else {
                Events.SignInUp("Unknown error code");
                DialogMessage(response.getError().getMessage(), getString(R.string.something_went_wrong), null);
            }

        }
    }

    /**
     * Contact shows email first and phone only without email, the reverse of the order in
     * onSignInResult. A sync runs only if SYNCED is not "1", and default products are added again
     * each time. The dialog uses data=true, so it offers Logout.
     */
    void profileView() {
        FirebaseUser user = App.getInstance().getmAuth().getCurrentUser();
        if (user == null) {
            DialogMessage("", getString(R.string.no_account_set), null);
            return;
        }

        String provider_id = "", contact = null;

        for (UserInfo profile : user.getProviderData()) {
            // Id of the provider (ex: google.com)
            provider_id = provider_id.concat("," + profile.getProviderId());
        }

        if (user.getEmail() != null) {
            contact = "Email: " + user.getEmail();
        } else {
            contact = "Phone: " + user.getPhoneNumber();
        }
        String synced = SharedPref.getSharedPref(Constants.SYNCED);
        if (!synced.equals("1")) {
            doSync();
        }

        Others.populateDefaultProducts(); // re-added all default products

        DialogMessage(getString(R.string.data_sync_status), getString(R.string.data_sync_msg_1)
                + "\n--------\n" + getString(R.string.data_sync_msg_2)
                + provider_id + "\n" + getString(R.string.data_sync_msg_3)
                + user.getDisplayName() + "\n" + contact + "\n" + getString(R.string.data_sync_msg_4)
                + user.isEmailVerified() + "\n" + getString(R.string.data_sync_msg_5)
                + "\n----------\n" + getString(R.string.data_sync_msg_6), true);

    }

    /**
     * SYNCED is set before the uploads. Codes without a no lose their local row and get a random
     * number. In this method, such a code is then written only to the remote store, under that new
     * key.
     */
    private void doSync() {
        Events.SignInUp("");
        SharedPref.setSharedPref(Constants.SYNCED, "1");

        // get all locally available products & codes
        List<String> product_ids = App.getInstance().getDatabaseHelper().getAllProducts();
        // save in realtime-database
        for (String i : product_ids) {
            Others.saveRemoteProduct(i);
        }

        // get saved codes
        ArrayList<Codes> codes = App.getInstance().getDatabaseHelper().getAllCodes();

        for (Codes code : codes) {
            if (code.no == null) {
                App.getInstance().getDatabaseHelper().deleteCode(code.code, code.type);
                code.no = Others.random_number();
            }
            App.getInstance().getrCodes().child(code.no).setValue(code);
        }

        Log.e(TAG, "doSync details: products=>" + product_ids.size() + ", codes=>" + codes.size());

    }

    /**
     * Returns true below Android 13, which has no READ_MEDIA_IMAGES, or when it is already
     * granted. Otherwise it may ask for the permission and returns false, so the caller stops and
     * the user has to retry.
     */
    boolean READ_MEDIA_IMAGES(View view, final int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // After an earlier denial, the request waits until the user taps OK on the snackbar.
        // Otherwise the system prompt is shown at once.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Snackbar.make(view, getString(R.string.permissions_needed),
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, v ->
                                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, requestCode)
                        ).show();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, requestCode);
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the product label, shows any pending update snackbar on input_text, then
        // re-checks the ads-free status.
        add_new_product = getString(R.string.add_product);
        // check for new update
        showNewUpdate(input_text);
        getAdsFree();
    }

    /**
     * Nothing is shown when the anchor view is null, when there are no update details, or when the
     * show flag is off.
     */
    public void showNewUpdate(View view) {
        if (view == null) {
            return;
        }
        // check for new app update
        Models.AppUpdate appUpdate = Others.getUpdateDetails();
        if (appUpdate == null) {
            return;
        }
        // Unless this flag is set, no snackbar is shown.
        if (!appUpdate.isShow_update_message()) {
            return;
        }
        Snackbar.make(view, appUpdate.getVersion_title(), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.read_more, v -> {
                    String version_app_id = appUpdate.getVersion_app_id();
                    String version_url = appUpdate.getVersion_url();
                    // Without a store app id the version URL is opened. Otherwise the store
                    // listing for that id is opened.
                    if (version_app_id == null || version_app_id.isEmpty()) {
                        Others.open_url(this, version_url);
                    } else {
                        Genbarcode.openPlay(this, version_app_id);
                    }
                }).show();
    }
}
