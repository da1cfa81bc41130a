/*
 * Covers sign-in and cloud sync using the base class's signIn and remote helpers. openSignIn goes
 * through the sync item's add-a-device dialog to the FirebaseUI sign-in intent, which the tests
 * answer with receiveResult as that screen would. Some tests write remote nodes directly to check
 * that they are mirrored into the local database. Others store a user profile in SharedPref before
 * launch, so that the app's backup and ads-free requests run for that user.
 */
package com.fennevik.barcodegeneratorandscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fennevik.barcodegeneratorandscanner.activities.MainActivity;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Constants;
import com.fennevik.barcodegeneratorandscanner.classes.Models;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.SharedPref;
import com.fennevik.barcodegeneratorandscanner.utils.VolleyRequest;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

/**
 * Sign-in with cloud sync, the remote mirror, and the backend's backup and ads-free answers.
 */
public class SyncTest extends AppTest {

    private static Intent openSignIn(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_sync_device);
        // The add-a-device dialog appears only when no user is signed in; a signed-in user gets
        // the profile dialog instead.
        assertTrue(dialogText().contains(main.getString(R.string.add_a_device)));
        click(main, main.getString(R.string.continue_));
        Intent signIn = nextStarted(main);
        assertEquals(AuthUI.SIGN_IN, signIn.getAction());
        return signIn;
    }

    private static void storeUser(String uid, String contact) {
        // Stores the profile as a string under USER_PROFILE, read back by Others.getUser.
        SharedPref.setSharedPref(SharedPref.USER_PROFILE,
                new Models.Users(uid, "Ann", contact, "Email", ",password", "NO", "20260101").toString());
    }

    @Test
    public void signInUploadsTheLocalDataAndCancelIsSaid() {
        MainActivity main = launch();
        app().getDatabaseHelper().saveCode(new Codes("n1", "S1", "General", "CODE_128", "now"));
        Intent signIn = openSignIn(main);
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled result shows sign_cancelled and uploads nothing; the OK result below comes
        // after signIn has made a current user.
        assertTrue(dialogText().contains(main.getString(R.string.sign_cancelled)));

        signIn = openSignIn(main);
        signIn("u9", "u9@example.com");
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        assertTrue(dialogText().contains(main.getString(R.string.account_success_msg)));
        // Products are stored under the md5 of the name, with the name as the value, and codes
        // under their number. The user node holds CONTACT, and an ads-free node with full set to
        // false is made for the new uid.
        assertEquals("General", remote(app().getrProducts().child(Others.md5("General"))));
        assertEquals("S1", ((Map<?, ?>) remote(app().getrCodes().child("n1"))).get("code"));
        assertEquals("u9@example.com", ((Map<?, ?>) remote(app().getrUsers().child("u9"))).get("CONTACT"));
        assertEquals(false, ((Map<?, ?>) remote(app().getAdsFree("u9").child("u9"))).get("full"));
        assertEquals("u9", Others.getUser().UID);
    }

    @Test
    public void theProfileShowsTheSyncAndLogoutLeavesTheDefaults() {
        signIn("u7", "u7@example.com");
        storeUser("u7", "u7@example.com");
        MainActivity main = launch();
        app().getDatabaseHelper().saveProduct("Hats");
        app().getDatabaseHelper().saveCode(new Codes("n2", "S2", "Hats", "CODE_128", "now"));
        shadowOf(main).clickMenuItem(R.id.action_sync_device);
        String profile = dialogText();
        assertTrue(profile.contains(main.getString(R.string.data_sync_status)));
        assertTrue(profile.contains("Email: u7@example.com"));
        // Logout signs out of Firebase and clears the stored user. It resets the local database to
        // General and Stock with no codes, then starts sign-in again.
        click(main, main.getString(R.string.logout));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(Others.getUser());
        assertEquals(Arrays.asList("General", "Stock"), app().getDatabaseHelper().getAllProducts());
        assertTrue(app().getDatabaseHelper().getAllCodes().isEmpty());
        Intent signIn = nextStarted(main);
        assertEquals(AuthUI.SIGN_IN, signIn.getAction());

        // Another account: its data goes under its own uid, and the last one's is no longer heard.
        signIn("u2", "u2@example.com");
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        String users = "com_fennevik_barcodegeneratorandscanner/";
        // The new account's data is stored under u2's path. A code written under u7 afterwards is
        // not mirrored, so the listeners on the old uid were removed.
        assertEquals("General", remote(app().getFirebaseDatabase().getReference(users + "u2/t_products").child(Others.md5("General"))));
        app().getFirebaseDatabase().getReference(users + "u7/t_barcodes").child("o1").setValue(new Codes("o1", "OLD", "General", "CODE_128", "now"));
        idle();
        assertFalse(app().getDatabaseHelper().isDuplicate("OLD", "CODE_128"));
    }

    @Test
    public void remoteChildrenAreMirroredIntoTheLocalDatabase() {
        signIn("u8", "u8@example.com");
        MainActivity main = launch();
        Spinner products = main.findViewById(R.id.products_spinner);
        app().getrProducts().child("p1").setValue("Remote shelf");
        app().getrCodes().child("r1").setValue(new Codes("r1", "R-1", "Remote shelf", "QR_CODE", "now"));
        // Runs the child listeners. They add the product to the database and refresh the products
        // spinner.
        idle();
        assertTrue(app().getDatabaseHelper().getAllProducts().contains("Remote shelf"));
        assertEquals(4, products.getAdapter().getCount());
        assertTrue(app().getDatabaseHelper().isDuplicate("R-1", "QR_CODE"));

        // Removing the remote child deletes the matching local row too.
        app().getrCodes().child("r1").removeValue();
        idle();
        assertFalse(app().getDatabaseHelper().isDuplicate("R-1", "QR_CODE"));
    }

    @Test
    public void aStoredUsersBackupIsWrittenToTheRemoteNodes() throws Exception {
        storeUser("u5", "backup@example.org");
        launch();
        // The backup answered for the stored user is written to the remote nodes after launch
        // returns, so the test polls until code b1 appears.
        waitFor(() -> remote(app().getrCodes().child("b1")) != null);
        assertEquals("BK-1", ((Map<?, ?>) remote(app().getrCodes().child("b1"))).get("code"));
        assertEquals("Backup shelf", remote(app().getrProducts().child(Others.md5("Backup shelf"))));
    }

    @Test
    public void aRefusedConnectionReachesVolleyAsANetworkError() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the POST
        // is refused. The one-element array lets the error lambda hand its result back to the
        // test.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        VolleyError[] error = {null};
        VolleyRequest.addRequest(new StringRequest(Request.Method.POST, "http://127.0.0.1:" + port + "/check-ads-free",
                response -> {
                }, e -> error[0] = e));
        waitFor(() -> error[0] != null);
        assertTrue(error[0] instanceof NoConnectionError);
    }

    @Test
    public void theAdsFreeAnswerIsKeptAndAnUnpaidOneLeavesAdsOn() throws Exception {
        storeUser("u6", "u6@example.com");
        MainActivity main = launch();
        // The ads-free answer is kept as raw text under ADSFREE and includes the uid. An unpaid
        // answer leaves ads on and the banner visible.
        waitFor(() -> !SharedPref.getSharedPref(Constants.ADSFREE).isEmpty());
        assertTrue(SharedPref.getSharedPref(Constants.ADSFREE).contains("\"uid\":\"u6\""));
        assertFalse(Others.isAdsOff());
        assertEquals(View.VISIBLE, main.findViewById(R.id.banner_ad_unit_id_home).getVisibility());
    }
}
