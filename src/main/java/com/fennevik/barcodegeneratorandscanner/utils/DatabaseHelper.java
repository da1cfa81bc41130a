/*
 * Wraps one SQLite file holding three tables, all created in onCreate. Products are keyed by a
 * unique name. Codes point to their product only through the productName text, and settings has a
 * single row with id 1. With no foreign key joining them, deleteProduct must delete the matching
 * codes itself before the product row. saveSettings and getSettings move the image settings
 * between that row and App's static fields in both directions. Every query method closes its
 * cursor through try-with-resources, even when reading throws.
 */
package com.fennevik.barcodegeneratorandscanner.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The local database: products (unique names), codes filed under a product name, and one row of
 * image settings mirrored in App's statics.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "barcodes.db";
    private static final String PRODUCTS = "products", CODES = "codes", SETTINGS = "settings";

    public DatabaseHelper(Context context) {
        // Version 1, and onUpgrade is empty, so raising this number would leave the existing
        // tables exactly as they are.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on name is what lets saveProduct ignore a repeated name.
        db.execSQL("CREATE TABLE " + PRODUCTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE)");
        // This table has no uniqueness constraint, so the same code and type can be stored twice;
        // isDuplicate is the check offered for that.
        db.execSQL("CREATE TABLE " + CODES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, no TEXT, code TEXT, "
                + "productName TEXT, type TEXT, date_gen TEXT)");
        // The id is not autoincremented; saveSettings always writes id 1.
        db.execSQL("CREATE TABLE " + SETTINGS + " (id INTEGER PRIMARY KEY, width INTEGER, height INTEGER, "
                + "fore_color INTEGER, code_color INTEGER, ask_name INTEGER, show_text INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row's id, or -1 when the name is stored already.
     */
    public long saveProduct(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // A repeated name leaves the first row and its id in place, so the name keeps its position
        // in getAllProducts' id order.
        return getWritableDatabase().insertWithOnConflict(PRODUCTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<String> getAllProducts() {
        ArrayList<String> names = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM " + PRODUCTS + " ORDER BY id", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /**
     * Deletes the product together with the codes filed under it.
     */
    public void deleteProduct(String name) {
        SQLiteDatabase db = getWritableDatabase();
        // Codes match the product only by name text, so they are removed here by hand. A product
        // with no codes deletes zero code rows without error.
        db.delete(CODES, "productName = ?", new String[]{name});
        db.delete(PRODUCTS, "name = ?", new String[]{name});
    }

    public ArrayList<Models.Product> saved_products() {
        ArrayList<Models.Product> products = new ArrayList<>();
        // The LEFT JOIN keeps products that have no codes, and COUNT(c.id) skips their NULL ids.
        // For example, General with two codes and Stock with none give (General, 2) and (Stock,
        // 0); COUNT(*) would report 1 for Stock.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT p.name, COUNT(c.id) FROM " + PRODUCTS + " p LEFT JOIN "
                + CODES + " c ON c.productName = p.name GROUP BY p.id ORDER BY p.id", null)) {
            while (c.moveToNext()) {
                products.add(new Models.Product(c.getString(0), c.getInt(1)));
            }
        }
        return products;
    }

    public long saveCode(Codes code) {
        ContentValues values = new ContentValues();
        values.put("no", code.no);
        values.put("code", code.code);
        values.put("productName", code.productName);
        values.put("type", code.type);
        values.put("date_gen", code.date_gen);
        // SQLite returns the new row id here, or -1 on failure. This insert makes no duplicate
        // check.
        return getWritableDatabase().insert(CODES, null, values);
    }

    public boolean isDuplicate(String code, String type) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + CODES + " WHERE code = ? AND type = ? LIMIT 1",
                new String[]{code, type})) {
            // The match needs both values, so the same text saved as CODE_128 and as QR_CODE
            // counts as two different codes.
            return c.moveToFirst();
        }
    }

    public void deleteCode(String code, String type) {
        // Every row with this code and type is deleted, so stored repeats go together.
        getWritableDatabase().delete(CODES, "code = ? AND type = ?", new String[]{code, type});
    }

    /**
     * Ordered by product name, so that the sticky headers group the codes of one product.
     */
    public ArrayList<Codes> getAllCodes() {
        return codes("", null);
    }

    /**
     * The codes whose code contains text.
     */
    public ArrayList<Codes> getAllCodes(String text) {
        // instr finds a case-sensitive substring. For example, instr('4006381', '638') is 5, so
        // that code is kept.
        return codes(" WHERE instr(code, ?) > 0", new String[]{text});
    }

    /**
     * The codes that pass the WHERE clause filter, in getAllCodes' order.
     */
    private ArrayList<Codes> codes(String filter, String[] args) {
        ArrayList<Codes> codes = new ArrayList<>();
        // Only the fixed filter text is spliced into the SQL; the search text goes in through args
        // as a bound value. The filter must begin with a space, and an empty filter means no
        // WHERE. Within a product, rows come out in save order, by id.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT no, code, productName, type, date_gen FROM " + CODES
                + filter + " ORDER BY productName, id", args)) {
            while (c.moveToNext()) {
                codes.add(new Codes(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        }
        return codes;
    }

    public String getDateTime() {
        // This uses the default locale, unlike the stamp in Others, so digits and format symbols
        // can follow the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Empties products and codes; the settings stay.
     */
    public void emptyTable() {
        SQLiteDatabase db = getWritableDatabase();
        // The settings table is not touched.
        db.delete(CODES, null, null);
        db.delete(PRODUCTS, null, null);
    }

    public void saveSettings() {
        ContentValues values = new ContentValues();
        // The fixed id 1 together with CONFLICT_REPLACE inserts the row on the first call and
        // replaces it afterwards, so the table keeps at most one row.
        values.put("id", 1);
        values.put("width", App.IMG_WIDTH);
        values.put("height", App.IMG_HEIGHT);
        values.put("fore_color", App.FORE_COLOR);
        values.put("code_color", App.CODE_COLOR);
        // Booleans are stored as 1 or 0 and read back by comparing with 1.
        values.put("ask_name", App.IMG_ASK_NAME ? 1 : 0);
        values.put("show_text", App.IMG_SHOW_TEXT ? 1 : 0);
        getWritableDatabase().insertWithOnConflict(SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads the stored settings into App's statics. With nothing stored, App keeps its values.
     */
    public void getSettings() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT width, height, fore_color, code_color, ask_name, show_text FROM "
                + SETTINGS + " WHERE id = 1", null)) {
            // With no row stored, moveToFirst is false and none of App's fields change.
            if (c.moveToFirst()) {
                App.IMG_WIDTH = c.getInt(0);
                App.IMG_HEIGHT = c.getInt(1);
                App.FORE_COLOR = c.getInt(2);
                App.CODE_COLOR = c.getInt(3);
                App.IMG_ASK_NAME = c.getInt(4) == 1;
                App.IMG_SHOW_TEXT = c.getInt(5) == 1;
            }
        }
    }
}
