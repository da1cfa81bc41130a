/*
 * Runs MainActivity through the helpers in AppTest, which give each test a fresh app with its
 * static state reset. Results are checked in three places: the local database through App's
 * DatabaseHelper, remote nodes through remote, and intents the activity starts through
 * nextStarted. Dialog outcomes are matched by comparing dialogText with string resources rather
 * than literal text.
 */
package com.fennevik.barcodegeneratorandscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennevik.barcodegeneratorandscanner.activities.MainActivity;
import com.fennevik.barcodegeneratorandscanner.activities.Splash;
import com.fennevik.barcodegeneratorandscanner.classes.AdsFree;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * MainActivity, the generator: launch, live preview, save, share, products, drawer links, ads.
 */
public class GeneratorTest extends AppTest {

    private static ImageView preview(MainActivity main) {
        return main.findViewById(R.id.new_code_preview);
    }

    @Test
    public void launchSeedsProductsForwardsExtrasAndShowsTheGenerator() {
        Intent launcher = new Intent(app(), Splash.class).putExtra("title", "Hi").putExtra("body", "News");
        // Splash is built from a launcher intent that carries extras, so the test can check that
        // the extras reach MainActivity.
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Hi", next.getStringExtra("title"));
        assertEquals("News", next.getStringExtra("body"));
        assertTrue(splash.isFinishing());
        // The products are checked before MainActivity exists, so they were seeded during the
        // Splash step. containsAll also accepts further default products.
        assertTrue(app().getDatabaseHelper().getAllProducts().containsAll(Arrays.asList("General", "Stock")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Both banners must be visible here, because AppTest leaves no paid answer set.
        for (int id : new int[]{R.id.toolbar, R.id.drawer_layout, R.id.codeSelector, R.id.products_spinner, R.id.code_text,
                R.id.new_code_preview, R.id.new_save, R.id.new_share, R.id.banner_ad_unit_id_home, R.id.banner_ad_unit_id_home_2}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals("CODE_128", ((Spinner) main.findViewById(R.id.codeSelector)).getSelectedItem());
        assertEquals("General", ((Spinner) main.findViewById(R.id.products_spinner)).getSelectedItem());
    }

    @Test
    public void typingPreviewsTheCodeAndItsText() {
        MainActivity main = launch();
        type(main, R.id.code_text, "12345");
        // Typing alone renders the preview; no button is pressed.
        BitmapDrawable drawn = (BitmapDrawable) preview(main).getDrawable();
        assertTrue(drawn.getBitmap().getWidth() >= App.IMG_WIDTH);
        assertEquals("12345", ((TextView) main.findViewById(R.id.new_code_text)).getText().toString());

        ((Spinner) main.findViewById(R.id.codeSelector)).setSelection(1); // QR_CODE
        idle();
        BitmapDrawable qr = (BitmapDrawable) preview(main).getDrawable();
        // assertNotSame only proves that a new bitmap object was made for the new type, not that
        // its pixels differ.
        assertNotSame(drawn.getBitmap(), qr.getBitmap());
    }

    @Test
    public void aNonAsciiCharacterIsRefusedAndTheOldTextComesBack() {
        MainActivity main = launch();
        type(main, R.id.code_text, "ab");
        // Adding é, which is not ASCII, restores the previous "ab" and shows a toast.
        // isPureAscii("") is true, so an empty field is accepted.
        type(main, R.id.code_text, "abé");
        assertEquals("ab", ((TextView) main.findViewById(R.id.code_text)).getText().toString());
        assertEquals(main.getString(R.string.invalid_character), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isPureAscii("é"));
        assertTrue(MainActivity.isPureAscii(""));
    }

    @Test
    public void showTextOffHidesTheTextUnderTheCode() {
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_code_text).getVisibility());
        // The setting is saved before a second activity is built, so the change shows only in the
        // activity created afterwards.
        App.IMG_SHOW_TEXT = false;
        app().getDatabaseHelper().saveSettings();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.new_code_text).getVisibility());
    }

    @Test
    public void saveStoresTheCodeLocallyOnceAndRefusesEmptyInput() {
        MainActivity main = launch();
        // With the field empty, saving shows a dialog and stores nothing.
        main.findViewById(R.id.new_save).performClick();
        idle();
        assertTrue(dialogText().contains(main.getString(R.string.can_not_save_empty_code)));

        type(main, R.id.code_text, "4006381333931");
        main.findViewById(R.id.new_save).performClick();
        idle();
        assertEquals(1, app().getDatabaseHelper().getAllCodes().size());
        Codes saved = app().getDatabaseHelper().getAllCodes().get(0);
        assertEquals("4006381333931", saved.code);
        assertEquals("General", saved.productName);
        assertEquals("CODE_128", saved.type);
        assertTrue(dialogText().contains(main.getString(R.string.code_saved_successfully)));

        // A second save with the same code and type only shows the duplicate message, and the
        // count stays at 1.
        main.findViewById(R.id.new_save).performClick();
        idle();
        assertTrue(dialogText().contains(main.getString(R.string.this_has_been_saved)));
        assertEquals(1, app().getDatabaseHelper().getAllCodes().size());
    }

    @Test
    public void saveWithoutAnyProductOpensTheAddProductDialog() {
        // This activity is built without Splash, so the fresh database has no products and saving
        // asks for one first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.code_text, "77");
        main.findViewById(R.id.new_save).performClick();
        idle();
        assertTrue(dialogText().contains(main.getString(R.string.you_need_to_add_atleast_one_product)));
        assertTrue(app().getDatabaseHelper().getAllCodes().isEmpty());
    }

    @Test
    public void saveWhileSignedInGoesThroughTheRemoteCodes() {
        signIn("u1", "u1@example.com");
        MainActivity main = launch();
        type(main, R.id.code_text, "HELLO");
        main.findViewById(R.id.new_save).performClick();
        idle();
        // The remote key is the MD5 of the code text followed by the type name, here "HELLO" +
        // "CODE_128". isDuplicate being true shows that the saved code also reached the local
        // database.
        Map<?, ?> remote = (Map<?, ?>) remote(app().getrCodes().child(Others.md5("HELLOCODE_128")));
        assertEquals("HELLO", remote.get("code"));
        assertEquals("General", remote.get("productName"));
        assertTrue(app().getDatabaseHelper().isDuplicate("HELLO", "CODE_128"));
        assertTrue(dialogText().contains(main.getString(R.string.code_saved)));
    }

    @Test
    public void shareSendsTheImageOnlyWithContentAndPermission() {
        MainActivity main = launch();
        main.findViewById(R.id.new_share).performClick();
        idle();
        assertTrue(dialogText().contains(main.getString(R.string.can_not_share_empty_image)));

        type(main, R.id.code_text, "SHARE1");
        main.findViewById(R.id.new_share).performClick();
        // The first share with content starts a permission request instead of sharing.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(main).getAction());

        // Once the permission is granted, the same click starts a chooser that wraps ACTION_SEND
        // with an image stream.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        main.findViewById(R.id.new_share).performClick();
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theAddProductDialogAddsRefusesAndDeletesProducts() {
        MainActivity main = launch();
        Spinner products = main.findViewById(R.id.products_spinner);
        // The last spinner entry opens the add-product dialog instead of selecting a product.
        products.setSelection(products.getCount() - 1); // "Add product"
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.productName);
        for (String refused : new String[]{"", "Search", "Add product"}) {
            name.setText(refused);
            dialog.findViewById(R.id.add_product_btn).performClick();
            // Each refused name only sets this error on the field.
            assertEquals(main.getString(R.string.product_name_required), name.getError().toString());
        }
        name.setText("Shoes");
        dialog.findViewById(R.id.add_product_btn).performClick();
        idle();
        assertTrue(app().getDatabaseHelper().getAllProducts().contains("Shoes"));
        ListView list = dialog.findViewById(R.id.productsList);
        // The list holds General, Stock and Shoes; the spinner shows those 3 plus the add entry, 4
        // in all, and drops to 3 once Stock is deleted.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(4, products.getAdapter().getCount());

        // populateItems creates the list's child views so that getChildAt can return them.
        // Position 1 is Stock because products come back in id order.
        shadowOf(list).populateItems();
        View stock = list.getChildAt(1);
        list.getOnItemLongClickListener().onItemLongClick(list, stock, 1, 1);
        idle();
        assertFalse(app().getDatabaseHelper().getAllProducts().contains("Stock"));
        assertEquals(3, products.getAdapter().getCount());
    }

    @Test
    public void signedInLongPressRemovesTheRemoteProduct() {
        signIn("u2", "u2@example.com");
        MainActivity main = launch();
        // This writes only to the remote node; the local row that appears after idle shows the app
        // mirroring remote products into the database.
        Others.saveRemoteProduct("Shoes");
        idle();
        assertTrue(app().getDatabaseHelper().getAllProducts().contains("Shoes"));
        Spinner products = main.findViewById(R.id.products_spinner);
        products.setSelection(products.getCount() - 1);
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.productsList);
        shadowOf(list).populateItems();
        // The list position is taken from getAllProducts, so the test relies on the list following
        // the same id order.
        int at = app().getDatabaseHelper().getAllProducts().indexOf("Shoes");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at), at, at);
        idle();
        // A null remote value means the node was deleted, and the local product is gone too.
        assertNull(remote(app().getrProducts().child(Others.md5("Shoes"))));
        assertFalse(app().getDatabaseHelper().getAllProducts().contains("Shoes"));
    }

    @Test
    public void drawerLinksStartTheMatchingIntents() {
        MainActivity main = launch();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each pair holds a menu item id written as text and the URL that item must open; the id
        // is parsed back with Integer.parseInt.
        String[][] expected = {
                {String.valueOf(R.id.nav_watch_video), "http://vendor.example/app-videos/?app=" + App.APP_ID},
                {String.valueOf(R.id.nav_more_apps), "https://play.google.com/store/apps/developer?id=Sample%20Apps%20Ltd"},
                {String.valueOf(R.id.nav_check_updates), "https://play.google.com/store/apps/details?id=" + App.APP_ID},
                {String.valueOf(R.id.nav_privacy), "https://vendor.example/pages/legal/privacy-policy/barcode-generator"},
                {String.valueOf(R.id.nav_terms_of_use), "https://vendor.example/pages/legal/terms-of-use/barcode-generator"}};
        for (String[] link : expected) {
            main.onNavigationItemSelected(nav.getMenu().findItem(Integer.parseInt(link[0])));
            Intent view = nextStarted(main);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        // The share item starts a chooser, and the ACTION_SEND intent it wraps ends its text with
        // the store id.
        Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + App.APP_ID));
    }

    @Test
    public void bannersLoadAndReloadUnlessAdsFree() {
        MainActivity main = launch();
        AdView banner = main.findViewById(R.id.banner_ad_unit_id_home);
        assertEquals(main.getString(R.string.adunit_banner_home), banner.getAdUnitId());
        int[] loads = {0};
        // Load attempts are counted through onAdFailedToLoad, so the test expects each attempt
        // here to fail.
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loads[0]++;
            }
        });
        // Advancing the looper by App.ADS_DELAY lets exactly one load attempt happen.
        ShadowLooper.idleMainLooper(App.ADS_DELAY, TimeUnit.MILLISECONDS);
        assertEquals(1, loads[0]);

        AdsFree paid = new AdsFree();
        paid.setFull(true);
        // With a paid answer set, isAdsOff is true: a further ADS_DELAY brings no new attempt, and
        // the banner is gone.
        Others.setAdsFree(paid);
        ShadowLooper.idleMainLooper(App.ADS_DELAY, TimeUnit.MILLISECONDS);
        assertEquals(1, loads[0]);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
