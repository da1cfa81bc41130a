/*
 * Opens each screen reached from MainActivity the way the drawer or menu does, then checks what it
 * shows and stores. opened selects a drawer item, takes the intent MainActivity started, checks
 * its target class and builds that activity from the same intent; open returns just the activity.
 * save puts a CODE_128 code in the local database. settle moves the main looper 1.5 seconds ahead
 * so that delayed dialogs and posted work run. The tests read and change static state in App and
 * Codes directly: the settings fields, list_codes and the list adapter.
 */
package com.fennevik.barcodegeneratorandscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.fennevik.barcodegeneratorandscanner.activities.ContactUs;
import com.fennevik.barcodegeneratorandscanner.activities.MainActivity;
import com.fennevik.barcodegeneratorandscanner.activities.Preferences;
import com.fennevik.barcodegeneratorandscanner.activities.SavedCodes;
import com.fennevik.barcodegeneratorandscanner.activities.SavedProductsList;
import com.fennevik.barcodegeneratorandscanner.adapters.CodesList;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.DatabaseHelper;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The screens opened from MainActivity: saved products, saved codes, preferences, contact us.
 */
public class ScreensTest extends AppTest {

    static <T extends android.app.Activity> ActivityController<T> opened(MainActivity main, int drawerItem, Class<T> screen) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(drawerItem));
        Intent next = nextStarted(main);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building from the started intent keeps any extras MainActivity passed, and setup carries
        // the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(screen, next).setup();
    }

    static <T extends android.app.Activity> T open(MainActivity main, int drawerItem, Class<T> screen) {
        return opened(main, drawerItem, screen).get();
    }

    static void save(String no, String code, String product) {
        app().getDatabaseHelper().saveCode(new Codes(no, code, product, "CODE_128", "2026-12-17 10:00:00"));
    }

    static void settle() {
        // Unlike idle, this moves the clock on, so tasks posted with a delay of up to 1500 ms also
        // run.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void savedProductsAreListedAddedAndDeletedWithTheirCodes() {
        MainActivity main = launch();
        save("1", "123", "General");
        SavedProductsList screen = open(main, R.id.nav_saved, SavedProductsList.class);
        ListView list = screen.findViewById(R.id.saved_products_list);
        // Lays out the ListView's rows so that getChildAt returns real views.
        shadowOf(list).populateItems();
        View general = list.getChildAt(0);
        assertEquals("General", ((TextView) general.findViewById(R.id.single_p_name)).getText().toString());
        assertEquals("1", ((TextView) general.findViewById(R.id.single_p_counter)).getText().toString());
        // The counters come from the one code saved above: position 1 and a count of 1 codes.
        assertEquals("1 codes", ((TextView) general.findViewById(R.id.single_p_codes_counter)).getText().toString());

        // Clicking add with an empty name sets the add_product_hint error instead of saving
        // anything.
        screen.findViewById(R.id.saved_product_new_btn).performClick();
        assertEquals(screen.getString(R.string.add_product_hint),
                ((TextView) screen.findViewById(R.id.saved_product_new_name)).getError().toString());
        type(screen, R.id.saved_product_new_name, "Hats");
        screen.findViewById(R.id.saved_product_new_btn).performClick();
        // With Hats added there are three rows; deleting General below leaves two.
        assertEquals(3, list.getAdapter().getCount());

        // Remove asks for confirmation first. settle lets the dialog appear before "Yes, delete"
        // is clicked, and the delete also removes 123, General's only code.
        general.findViewById(R.id.single_p_remove).performClick();
        settle();
        click(screen, "Yes, delete");
        assertFalse(app().getDatabaseHelper().getAllProducts().contains("General"));
        assertTrue(app().getDatabaseHelper().getAllCodes().isEmpty());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void signedInDeleteRemovesTheRemoteProductAndItsCodes() {
        signIn("u3", "u3@example.com");
        MainActivity main = launch();
        Others.saveRemoteProduct("Hats");
        app().getrCodes().child("c1").setValue(new Codes("c1", "999", "Hats", "CODE_128", "now"));
        // Runs the remote listeners, so the remote code is mirrored into the local database before
        // the screen opens.
        idle();
        assertTrue(app().getDatabaseHelper().isDuplicate("999", "CODE_128"));
        SavedProductsList screen = open(main, R.id.nav_saved, SavedProductsList.class);
        ListView list = screen.findViewById(R.id.saved_products_list);
        shadowOf(list).populateItems();
        int at = app().getDatabaseHelper().getAllProducts().indexOf("Hats");
        list.getChildAt(at).findViewById(R.id.single_p_remove).performClick();
        settle();
        click(screen, "Yes, delete");
        idle();
        // A signed-in delete removes the remote product node, keyed by the md5 of its name, and
        // its remote code, as well as the local rows.
        assertNull(remote(app().getrProducts().child(Others.md5("Hats"))));
        assertNull(remote(app().getrCodes().child("c1")));
        assertFalse(app().getDatabaseHelper().getAllProducts().contains("Hats"));
        assertFalse(app().getDatabaseHelper().isDuplicate("999", "CODE_128"));
    }

    @Test
    public void savedCodesAreGroupedSearchedDeletedAndSavedToTheGallery() {
        MainActivity main = launch();
        ActivityController<SavedCodes> empty = opened(main, R.id.nav_saved_codes, SavedCodes.class);
        assertEquals(View.VISIBLE, empty.get().findViewById(R.id.no_codes_saved).getVisibility());
        // Tears down the empty screen so that it does not stay alive while the second SavedCodes
        // opens against the shared Codes state.
        empty.pause().stop().destroy();

        save("1", "111", "Stock");
        save("2", "222", "General");
        save("3", "1234", "General");
        SavedCodes screen = open(main, R.id.nav_saved_codes, SavedCodes.class);
        idle();
        assertEquals(View.GONE, screen.findViewById(R.id.no_codes_saved).getVisibility());
        // list_codes is grouped by product: General's 222 and 1234 come first and Stock's 111 is
        // at index 2. Positions 0 and 1 share one header id.
        assertEquals("222", Codes.list_codes.get(0).code);
        assertEquals("111", Codes.list_codes.get(2).code);
        View header = Codes.getList_adapter().getHeaderView(2, null, null);
        assertEquals("Stock", ((TextView) header.findViewById(R.id.header_text)).getText().toString());
        assertEquals(Codes.getList_adapter().getHeaderId(0), Codes.getList_adapter().getHeaderId(1));

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        android.view.MenuItem search = toolbar.getMenu().findItem(R.id.search_items);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("123", false);
        // The query 123 narrows the list to 1234 alone. Collapsing the search does not restore the
        // list, so the test refills it from the database by hand.
        assertEquals(1, Codes.list_codes.size());
        search.collapseActionView();
        Codes.list_codes.clear();
        Codes.list_codes.addAll(app().getDatabaseHelper().getAllCodes());
        Codes.getList_adapter().notifyDataSetChanged();
        idle();

        click(screen, "Delete"); // a LENGTH_LONG snackbar: Robolectric's accessibility times it out at once
        click(screen, "Yes");
        // The confirmed delete removes 222, the first row's code, from both the database and the
        // list.
        assertFalse(app().getDatabaseHelper().isDuplicate("222", "CODE_128"));
        assertEquals(2, Codes.list_codes.size());

        // A share refused the permission: Allow asks for that permission again, and the gallery
        // request that follows is not taken for a share.
        click(screen, "Share");
        settle();
        // Without media permission, Share first starts a permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(screen).getAction());
        screen.onRequestPermissionsResult(33, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // After a denied share request, Allow must ask again for exactly READ_MEDIA_IMAGES.
        click(screen, "Allow");
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // With IMG_ASK_NAME on, Gallery asks for a name first. The image is written under that
        // name plus .png in the external files directory, and then an image viewer is started.
        App.IMG_ASK_NAME = true;
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        idle();
        click(screen, "Gallery");
        Dialog ask = ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.name_text)).setText("mycode");
        ask.findViewById(R.id.set_name_btn).performClick();
        settle();
        File png = new File(app().getExternalFilesDir(null), "mycode.png");
        assertTrue(png.length() > 0);
        Intent viewer = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());

        click(screen, "Share");
        settle();
        // Share starts a chooser that wraps an ACTION_SEND; its subject is "Code: " plus the code
        // of the row shared, here 1234.
        Intent share = nextStarted(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Code: 1234", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnCodeAndProduct() {
        MainActivity main = launch();
        save("1", "111", "Stock");
        app().getDatabaseHelper().saveCode(new Codes("2", "abc", "Tools", "EAN_13", "now"));
        SavedCodes screen = open(main, R.id.nav_saved_codes, SavedCodes.class);
        CodesList rows = Codes.getList_adapter();
        FrameLayout parent = new FrameLayout(screen);
        // Rows are built straight into a throwaway parent so that the recycling path can be driven
        // directly.
        View row = rows.getView(0, null, parent);
        ImageView image = row.findViewById(R.id.img);
        assertNotNull(image.getDrawable());
        // Passing the row back as convertView must reuse it. Row 1 holds EAN_13 text and is
        // expected to leave no drawable, so row 0's picture must be cleared.
        assertSame(row, rows.getView(1, row, parent));
        assertNull(image.getDrawable());
        // Both names' md5 end in 7.
        assertNotEquals(rows.getHeaderId(0), rows.getHeaderId(1));
    }

    @Test
    public void closedScreensStopReloadingAdsAndPolling() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SavedCodes> codes = opened(home.get(), R.id.nav_saved_codes, SavedCodes.class);
        ActivityController<SavedProductsList> products = opened(home.get(), R.id.nav_saved, SavedProductsList.class);
        codes.pause().stop().destroy();
        products.pause().stop().destroy();
        home.pause().stop().destroy();
        // All screens are destroyed before a fresh imageView is set and the clock moves two ad
        // delays on. The view surviving, with nothing left scheduled, shows that each screen
        // stopped its repeating ad reloads and polling on destroy.
        Codes.imageView = new ImageView(app());
        ShadowLooper.idleMainLooper(2L * App.ADS_DELAY, TimeUnit.MILLISECONDS);
        assertNotNull(Codes.imageView);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void preferencesBoundTheSizeAndKeepTheChoices() {
        MainActivity main = launch();
        Preferences prefs = open(main, R.id.nav_preferences, Preferences.class);
        // 99 shows the minimum warning and 2161 shows image_too_large, so 100 to 2160 is the
        // accepted range. Neither value, nor one too big for an int, changes IMG_WIDTH from 480.
        type(prefs, R.id.pref_width, "99");
        assertNotNull(find(prefs.getWindow().getDecorView(), "At least 100px"));
        type(prefs, R.id.pref_width, "2161");
        settle();
        assertNotNull(find(prefs.getWindow().getDecorView(), prefs.getString(R.string.image_too_large)));
        assertEquals(480, App.IMG_WIDTH);
        type(prefs, R.id.pref_width, "99999999999");
        assertEquals(480, App.IMG_WIDTH);
        type(prefs, R.id.pref_width, "100");
        type(prefs, R.id.pref_height, "2160");
        ((CheckBox) prefs.findViewById(R.id.pref_show_code_text)).performClick();
        ((CheckBox) prefs.findViewById(R.id.pref_ask_for_name)).performClick();

        prefs.findViewById(R.id.pref_fore_color).performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View satVal = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // A touch at the centre of the saturation and brightness square picks a colour other than
        // white; OK stores it in FORE_COLOR.
        satVal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                satVal.getMeasuredWidth() / 2f, satVal.getMeasuredHeight() / 2f, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        int picked = App.FORE_COLOR;
        assertTrue(picked != Color.WHITE);

        // Resetting memory and reading through a new helper proves that every choice was stored.
        App.loadDefaultSettings();
        new DatabaseHelper(app()).getSettings();
        assertEquals(100, App.IMG_WIDTH);
        assertEquals(2160, App.IMG_HEIGHT);
        assertEquals(picked, App.FORE_COLOR);
        assertFalse(App.IMG_SHOW_TEXT);
        assertTrue(App.IMG_ASK_NAME);

        shadowOf(prefs).clickMenuItem(R.id.pre_restore_defaults);
        // Restore defaults runs first; setting the width to 0 makes reading 480 back prove the
        // value came from storage.
        App.IMG_WIDTH = 0;
        app().getDatabaseHelper().getSettings();
        assertEquals(480, App.IMG_WIDTH);
        assertEquals(Color.WHITE, App.FORE_COLOR);
        assertTrue(App.IMG_SHOW_TEXT);
    }

    @Test
    public void contactUsNeedsSubjectAndMessageThenPostsAndThanks() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_contact_us);
        Intent next = nextStarted(main);
        ContactUs form = Robolectric.buildActivity(ContactUs.class, next).setup().get();
        View send = form.findViewById(R.id.contact_form_btn);
        // An empty form sets the required error on the subject, then on the message once the
        // subject is filled. Nothing reaches contact_us until both are set.
        send.performClick();
        assertEquals(form.getString(R.string.required), ((TextView) form.findViewById(R.id.contact_form_subject)).getError().toString());
        type(form, R.id.contact_form_subject, "Hello");
        send.performClick();
        assertEquals(form.getString(R.string.required), ((TextView) form.findViewById(R.id.contact_form_message)).getError().toString());
        assertNull(remote(app().getFirebaseDatabase().getReference("contact_us")));

        type(form, R.id.contact_form_message, "It works");
        send.performClick();
        Map<?, ?> copies = (Map<?, ?>) remote(app().getFirebaseDatabase().getReference("contact_us"));
        // The post is stored under a generated key, so the test takes the single child and reads
        // the fields by their entry keys.
        Map<?, ?> copy = (Map<?, ?>) copies.values().iterator().next();
        assertEquals("Hello", copy.get("entry_1166974658"));
        assertEquals("It works", copy.get("entry_839337160"));
        // After the post the form finishes, shows the thank_you toast and starts MainActivity.
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextStarted(form).getComponent().getClassName());
    }
}
