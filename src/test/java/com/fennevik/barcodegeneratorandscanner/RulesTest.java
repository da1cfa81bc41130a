/*
 * Checks the rules the screens lean on, away from any screen: the local database helper's
 * products, codes and settings, how Genbarcode maps format names to ZXing formats, when Others
 * turns ads off, and the shape of the keys Others makes. Each test takes the helper from app() and
 * works on shared state. The settings test reads values back through a new helper, so it shows
 * they were stored and not just held in memory.
 */
package com.fennevik.barcodegeneratorandscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.fennevik.barcodegeneratorandscanner.classes.AdsFree;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Genbarcode;
import com.fennevik.barcodegeneratorandscanner.classes.Models;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.DatabaseHelper;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the jobs rest on: the local database, the format names, the ads-free check, the keys.
 */
public class RulesTest extends AppTest {

    /**
     * Turns a list of Codes into their code strings, so order and filtering can be compared with a
     * plain list; an empty input gives an empty list.
     */
    private static ArrayList<String> codesOf(ArrayList<Codes> codes) {
        ArrayList<String> out = new ArrayList<>();
        for (Codes c : codes) out.add(c.code);
        return out;
    }

    @Test
    public void productsAreUniqueAndDeletingOneTakesItsCodes() {
        DatabaseHelper db = app().getDatabaseHelper();
        // A first save returns a positive id, and saving the same name again returns zero or less,
        // which is how the helper reports a duplicate product.
        assertTrue(db.saveProduct("Tea") > 0);
        assertTrue(db.saveProduct("Tea") <= 0);
        db.saveProduct("Milk");
        db.saveCode(new Codes("1", "T1", "Tea", "CODE_128", "now"));
        db.saveCode(new Codes("2", "M1", "Milk", "CODE_128", "now"));
        Models.Product tea = db.saved_products().get(0);
        assertEquals("Tea", tea.product_name);
        // codes_count counts only the codes filed under Tea, so Milk's M1 does not add to it.
        assertEquals(1, tea.codes_count);
        // Deleting a product also deletes its codes: T1 goes, and M1 stays with Milk.
        db.deleteProduct("Tea");
        assertEquals(Arrays.asList("Milk"), db.getAllProducts());
        assertEquals(Arrays.asList("M1"), codesOf(db.getAllCodes()));
    }

    @Test
    public void codesAreOrderedByProductFilteredByTextAndDuplicatedByCodeAndType() {
        DatabaseHelper db = app().getDatabaseHelper();
        db.saveCode(new Codes("1", "50%", "Zinc", "CODE_128", "now"));
        db.saveCode(new Codes("2", "A_1", "Apples", "QR_CODE", "now"));
        db.saveCode(new Codes("3", "A11", "Apples", "CODE_128", "now"));
        // Codes come grouped by product name, so Apples' two codes come before Zinc's 50% whatever
        // order they were saved in.
        assertEquals(Arrays.asList("A_1", "A11", "50%"), codesOf(db.getAllCodes()));
        // The filter text must match literally. As unescaped SQL LIKE wildcards, "_" would also
        // match A11 and "%" would match every code.
        assertEquals(Arrays.asList("A_1"), codesOf(db.getAllCodes("_")));
        assertEquals(Arrays.asList("50%"), codesOf(db.getAllCodes("%")));
        // A duplicate needs both the code and the type to match, so A_1 saved as QR_CODE is not a
        // duplicate as CODE_128.
        assertTrue(db.isDuplicate("A_1", "QR_CODE"));
        assertFalse(db.isDuplicate("A_1", "CODE_128"));
        db.deleteCode("A_1", "QR_CODE");
        assertFalse(db.isDuplicate("A_1", "QR_CODE"));
        db.emptyTable();
        assertTrue(db.getAllCodes().isEmpty());
    }

    @Test
    public void settingsOutliveTheHelperAndNothingStoredKeepsTheDefaults() {
        // With nothing stored, getSettings leaves the static App defaults as they are: width 480
        // and a white foreground.
        new DatabaseHelper(app()).getSettings();
        assertEquals(480, App.IMG_WIDTH);
        assertEquals(Color.WHITE, App.FORE_COLOR);
        App.IMG_WIDTH = 640;
        App.CODE_COLOR = Color.BLUE;
        App.IMG_ASK_NAME = true;
        // loadDefaultSettings resets the fields in memory, so the new helper's getSettings must
        // bring 640, blue and true back from storage.
        app().getDatabaseHelper().saveSettings();
        App.loadDefaultSettings();
        new DatabaseHelper(app()).getSettings();
        assertEquals(640, App.IMG_WIDTH);
        assertEquals(Color.BLUE, App.CODE_COLOR);
        assertTrue(App.IMG_ASK_NAME);
    }

    @Test
    public void formatNamesMapToZxingFormats() {
        Genbarcode g = new Genbarcode();
        // CONTACT maps to QR_CODE and an empty name to UPC_EAN_EXTENSION. A name that is not a
        // format falls back to CODE_128.
        assertEquals(BarcodeFormat.QR_CODE, g.getFormat("CONTACT"));
        assertEquals(BarcodeFormat.UPC_EAN_EXTENSION, g.getFormat(""));
        assertEquals(BarcodeFormat.CODE_128, g.getFormat("NOT_A_FORMAT"));
        // Each name in the code_types array must map to the ZXing format of the same name.
        for (String name : app().getResources().getStringArray(R.array.code_types)) {
            assertEquals(name, g.getFormat(name).name());
        }
    }

    @Test
    public void adsGoOffOnlyForAPaidAnswer() {
        assertFalse(Others.isAdsOff());
        AdsFree answer = new AdsFree();
        Others.setAdsFree(answer);
        assertFalse(Others.isAdsOff());
        // setFull is called after setAdsFree, so the test passes only if Others reads the flag
        // from that same object when asked.
        answer.setFull(true);
        assertTrue(Others.isAdsOff());
    }

    @Test
    public void keysAreHashesAndDigits() {
        // md5 returns 32 lowercase hex digits; the expected value is the MD5 digest of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Others.md5("abc"));
        assertTrue(Others.random_number().matches("\\d+"));
        // Two calls in a row must differ, so random_number cannot return a fixed value.
        assertNotEquals(Others.random_number(), Others.random_number());
        // The timestamp must be exactly 17 digits with no separators.
        assertTrue(Others.getDateTimeStamp().matches("\\d{17}"));
    }
}
