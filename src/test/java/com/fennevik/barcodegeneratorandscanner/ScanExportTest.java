/*
 * Drives MainActivity through a camera scan and through the PDF export, the way a user would. The
 * scan helper clicks the scan item, checks that the ZXing scan intent started, and answers it with
 * contents and a format as the camera screen would. Each test then reads what the activity did
 * from the dialogs it showed or the next intent it started. The export test goes through the
 * permission paths and the empty case, then parses the PDF it wrote to check the images and where
 * they sit.
 */
package com.fennevik.barcodegeneratorandscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.fennevik.barcodegeneratorandscanner.activities.MainActivity;
import com.fennevik.barcodegeneratorandscanner.activities.SavedCodes;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scanning with the camera screen, and the export of every saved code to a PDF.
 */
public class ScanExportTest extends AppTest {

    /**
     * Opens the scan screen from the menu and plays the camera's part with a result.
     */
    private static void scan(MainActivity main, String contents, String format) {
        shadowOf(main).clickMenuItem(R.id.action_scan);
        // The result is delivered against this same intent, so the activity takes it as the answer
        // to its own scan request.
        Intent scan = nextStarted(main);
        assertEquals(Intents.Scan.ACTION, scan.getAction());
        Intent result = new Intent().putExtra(Intents.Scan.RESULT, contents).putExtra(Intents.Scan.RESULT_FORMAT, format);
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        // Runs the main looper so the dialogs and intents posted in response exist before the test
        // checks them.
        idle();
    }

    /**
     * Joins the visible text of every dialog shown so far, one per line. The list is not reset
     * between scans in a test, so each check must look for a name that no earlier dialog holds.
     */
    private static String shownDialogs() {
        StringBuilder all = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            all.append(texts(d.getWindow().getDecorView())).append('\n');
        }
        return all.toString();
    }

    @Test
    public void aScannedUrlFillsTheInputShowsTheCodeAndOffersTheLink() {
        MainActivity main = launch();
        scan(main, "https://example.org/a", "QR_CODE");
        assertEquals("https://example.org/a", ((TextView) main.findViewById(R.id.code_text)).getText().toString());
        // The dialog shows the format followed by the kind of content found in brackets, here URL.
        assertTrue(shownDialogs().contains("QR_CODE(URL)"));
        // Continue opens the scanned link as ACTION_VIEW, with the scanned text as its data.
        click(main, main.getString(R.string.continue_));
        Intent browse = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.org/a", browse.getDataString());
    }

    @Test
    public void aScannedVCardOffersANewContact() {
        MainActivity main = launch();
        // For vCard contents an insert-contact intent starts without any click, with FN, TEL and
        // EMAIL copied into the name, phone and email extras.
        scan(main, "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nTEL:+4712345678\nEMAIL:ann@example.org\nEND:VCARD", "QR_CODE");
        Intent insert = nextStarted(main);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+4712345678", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("ann@example.org", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void scanFormatsMapToTheCodeTypes() {
        MainActivity main = launch();
        scan(main, "CODE-39", "CODE_39");
        assertTrue(shownDialogs().contains("CODE_39"));
        // EAN_13 is expected to show as CODE_128, while CODE_39 and UPC_EAN_EXTENSION keep their
        // own names.
        scan(main, "4006381333931", "EAN_13");
        assertTrue(shownDialogs().contains("CODE_128"));
        scan(main, "12", "UPC_EAN_EXTENSION");
        assertTrue(shownDialogs().contains("UPC_EAN_EXTENSION"));
    }

    @Test
    public void aCodeSavedBeforeOpensSavedCodesFiltered() {
        MainActivity main = launch();
        // The code is saved before the scan, so scanning the same code and type opens SavedCodes
        // with the contents passed as SCAN_RESULT.
        app().getDatabaseHelper().saveCode(new Codes("1", "777", "General", "CODE_128", "now"));
        scan(main, "777", "CODE_128");
        Intent saved = nextStarted(main);
        assertEquals(SavedCodes.class.getName(), saved.getComponent().getClassName());
        assertEquals("777", saved.getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void exportWritesEveryCodeIntoAPdfAndOffersToOpenIt() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_export);
        // At the default SDK, with no permission granted, the first export click asks for
        // permissions.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(main).getAction());
        // Android 12 has no READ_MEDIA_IMAGES, so the export goes on without it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        // The finally puts SDK_INT back to 35 even if the click throws, because the field is
        // static and would carry over into later code.
        try {
            shadowOf(main).clickMenuItem(R.id.action_export);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        idle();
        // With nothing saved, both the old-SDK path and the granted-permission path end in the
        // no-code-saved dialog.
        assertTrue(dialogText().contains(main.getString(R.string.no_code_saved_for_export)));
        // Clears the shown dialogs so that the next check cannot be met by the earlier dialog.
        ShadowDialog.reset();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(main).clickMenuItem(R.id.action_export);
        idle();
        assertTrue(dialogText().contains(main.getString(R.string.no_code_saved_for_export)));

        // A short code above a tall one: images go up from their place, so they must not meet.
        app().getDatabaseHelper().saveCode(new Codes("1", "12345", "General", "PDF_417", "now"));
        app().getDatabaseHelper().saveCode(new Codes("2", "hello", "Stock", "QR_CODE", "now"));
        shadowOf(main).clickMenuItem(R.id.action_export);
        File dir = app().getExternalFilesDir(null);
        // The export finishes after the click returns; waitFor polls until the Open file button
        // appears, which comes after the file is written.
        waitFor(() -> find(main.getWindow().getDecorView(), main.getString(R.string.open_file)) != null);
        // Only files named ex- plus digits plus .pdf count, and exactly one must exist.
        File[] pdfs = dir.listFiles((d, name) -> name.matches("ex-\\d+\\.pdf"));
        assertEquals(1, pdfs.length);
        // ISO-8859-1 maps each byte to one char, so the binary image streams keep their length and
        // the text markers can be searched.
        String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4"));
        // Splitting on the image marker gives one piece more than the number of matches, so two
        // images mean both codes were drawn.
        assertEquals(2, pdf.split("/Subtype /Image").length - 1);
        assertTrue(pdf.endsWith("%%EOF\n"));
        // Each image is placed by a "q w 0 0 h x y cm" matrix, with group 2 the height and group 4
        // the bottom y. PDF y grows upward, so the second image's top must be at or below the
        // first image's bottom. For example, a first bottom of 500 and a second image of height
        // 120 at y 370 gives a top of 490, which is at most 500.
        Matcher at = Pattern.compile("q (\\d+) 0 0 (\\d+) (\\d+) (\\d+) cm").matcher(pdf);
        assertTrue(at.find());
        int firstBottom = Integer.parseInt(at.group(4));
        assertTrue(at.find());
        assertTrue(Integer.parseInt(at.group(4)) + Integer.parseInt(at.group(2)) <= firstBottom);

        // Open file must view the PDF as application/pdf through the app's FileProvider authority.
        click(main, main.getString(R.string.open_file));
        Intent open = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("com.fennevik.barcodegeneratorandscanner.fileprovider", open.getData().getAuthority());
    }
}
