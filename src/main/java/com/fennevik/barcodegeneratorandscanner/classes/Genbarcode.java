/*
 * Turns text into barcode bitmaps with ZXing and saves rendered views. getFormat maps a format
 * name to a BarcodeFormat. encodeAsBitmaps encodes the content at the app's image size, adds a
 * character set hint when needed, and paints the module matrix into an RGB_565 bitmap.
 * saveBitmapImage writes a view as a PNG into app-specific external storage and returns a URI to
 * it.
 */
package com.fennevik.barcodegeneratorandscanner.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.Events;
import com.pranavpandey.android.dynamic.util.DynamicLinkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

public class Genbarcode {

    /**
     * Returns null after a toast on any failure, so callers must check the result. The file is
     * name plus ".png" in the getExternalFilesDir(null) directory, and an existing file of that
     * name is overwritten.
     */
    public static Uri saveBitmapImage(View picView, Context context, String name) {
        Events.methodEvent(Genbarcode.class.getSimpleName() + "$saveBitmapImage");
        String file = name + ".png";

        Uri uri;
        OutputStream fOutputStream;

        picView.buildDrawingCache();
        Bitmap bitmap = Others.getBitMapFromView(picView);

        try {
            File sd = context.getExternalFilesDir(null);
            if (sd != null && !sd.isDirectory()) sd.mkdirs();

            File fileReal = new File(sd, file);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                uri = FileProvider.getUriForFile(context, "com.fennevik.barcodegeneratorandscanner" + Constants.FILES_PROVIDER, fileReal);
            } else {
                uri = Uri.fromFile(fileReal);
            }
            fOutputStream = new FileOutputStream(fileReal);
        } catch (Exception e) {
            Toast.makeText(context, "Make sure you have a writable sd card", Toast.LENGTH_LONG).show();
            App.getInstance().getCrashlytics().log("Save Image Error: " + e.getMessage());
            return null;
        }

        try {
            // PNG is lossless, so the quality value 100 is ignored; flush and close must both
            // succeed before the URI is returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
            fOutputStream.flush();
            fOutputStream.close();
            return uri;
        } catch (Exception e) {
            // Closes the stream best-effort so the file handle is released even when compression
            // fails.
            try {
                fOutputStream.close();
            } catch (Exception ignored) {
            }
            App.getInstance().getCrashlytics().recordException(e);
            Toast.makeText(context, "Error saving the image at " + uri, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Matches the format name exactly and case-sensitively. "CONTACT" also encodes as QR_CODE, and
     * any unrecognised name falls back to CODE_128.
     */
    public BarcodeFormat getFormat(String format) {
        switch (format) {
            case "DATA_MATRIX":
                return BarcodeFormat.DATA_MATRIX;

            case "ITF":
                return BarcodeFormat.ITF;

            case "QR_CODE":
                return BarcodeFormat.QR_CODE;

            case "CODABAR":
                return BarcodeFormat.CODABAR;

            case "CODE_39":
                return BarcodeFormat.CODE_39;

            case "CODE_93":
                return BarcodeFormat.CODE_93;

            case "UPC_A":
                return BarcodeFormat.UPC_A;

            case "UPC_E":
                return BarcodeFormat.UPC_E;

            case "CONTACT":
                return BarcodeFormat.QR_CODE;

            case "PDF_417":
                return BarcodeFormat.PDF_417;

            case "RSS_14":
                return BarcodeFormat.RSS_14;

            case "RSS_EXPANDED":
                return BarcodeFormat.RSS_EXPANDED;

            case "MAXICODE":
                return BarcodeFormat.MAXICODE;

            case "AZTEC":
                return BarcodeFormat.AZTEC;

            case "EAN_13":
                return BarcodeFormat.EAN_13;
            case "EAN_8":
                return BarcodeFormat.EAN_8;
            case "":
                return BarcodeFormat.UPC_EAN_EXTENSION;
            default:
                return BarcodeFormat.CODE_128;
        }
    }

    /**
     * Returns null for null content, or when ZXing rejects the content for the format with
     * IllegalArgumentException, which is logged with the content and format. A WriterException
     * still reaches the caller.
     */
    public Bitmap encodeAsBitmaps(String content, BarcodeFormat format) throws WriterException, OutOfMemoryError {
        int desiredWidth = App.IMG_WIDTH,
                desiredHeight = App.IMG_HEIGHT;

        if (content == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(content);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(content, format, desiredWidth,
                    desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            App.getInstance().getCrashlytics().log("Encoding error: " + iae.getMessage() + " for content: " + content + " and format: " + format.name());
            return null;
        }

        // Takes the size from the matrix, because the writer can return a size different from the
        // requested one.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];

        // Pixels are stored row by row: with width 300, the module at x 5, y 2 lands at index 2 ×
        // 300 + 5 = 605.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? App.CODE_COLOR
                        : App.FORE_COLOR;
            }
        }
        Bitmap bitmap = null;

        // A failing createBitmap is recorded and null is returned; OutOfMemoryError is an Error,
        // not caught here, so it propagates as declared.
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } catch (Exception ex) {
            App.getInstance().getCrashlytics().recordException(ex);
        }
        if (bitmap != null) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return bitmap;
    }

    /**
     * Any character above 0xFF selects UTF-8; otherwise null means no hint, and the writer uses
     * its default set. For "café" every char is at most 0xFF, giving null, while "€" (U+20AC)
     * gives UTF-8.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    public static void openPlay(Context context) {
        openPlay(context, "com.fennevik.barcodegeneratorandscanner");
    }

    public static void openPlay(Context context, String packageName) {
        DynamicLinkUtils.viewUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
    }
}
