/*
 * Base class for Robolectric tests. Before each test it points Constants.BASE_URL at a local
 * BackendServer, started once from the backups folder. After each test it signs out and clears, by
 * direct assignment or reflection, the static state a later test would otherwise inherit. The
 * helpers drive the app as a user would: launch goes through Splash, idle and waitFor run the main
 * looper, and find, click and dialogText walk the view tree of the activity or the latest dialog.
 * remote reads a remote database node once.
 */
package com.fennevik.barcodegeneratorandscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fennevik.barcodegeneratorandscanner.activities.MainActivity;
import com.fennevik.barcodegeneratorandscanner.activities.Splash;
import com.fennevik.barcodegeneratorandscanner.classes.Codes;
import com.fennevik.barcodegeneratorandscanner.classes.Constants;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.SharedPref;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the app the way a user does and resets the statics that outlive one test in
 * Robolectric's shared class loader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * The path is relative to the working directory of the test run, which is why it is made
     * absolute before being passed on.
     */
    static final File BACKUPS = new File("src/test/resources/backups");
    /**
     * Static, so a single server serves every test and every subclass in the JVM; nothing here
     * stops it.
     */
    private static BackendServer backend;

    @Before
    public void pointAtBackend() throws Exception {
        // Crashlytics' handler would end the test JVM on a failed assertion.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (backend == null) {
            backend = BackendServer.start(BACKUPS.getAbsoluteFile());
        }
        // Set before every test, so each test's app reaches this server.
        Constants.BASE_URL = backend.url();
    }

    @After
    public void resetStatics() throws Exception {
        // Tests therefore start signed out unless they call signIn themselves.
        FirebaseAuth.getInstance().signOut();
        // Nulls the cached static through reflection, so objects tied to this test's app are not
        // handed to the next test.
        setStatic(FirebaseDatabase.class, "instance", null);
        setStatic(SharedPref.class, "sharedPreferences", null);
        setStatic(Codes.class, "list_adapter", null);
        // FileProvider keeps the roots of the first app's folders; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Codes.list_codes.clear();
        Codes.imageView = null;
        Codes.image_content = null;
        // Without this reset, a test that marks the user as paid would leave the banners hidden in
        // later tests.
        Others.setAdsFree(null);
        // A set flag would make checkForceUpdate send the next launch to ErrorActivity.
        Constants.is_force_update = false;
        Constants.current_version_code = 0;
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Passing null as the target works only for static fields; Field.set throws
        // NullPointerException for an instance field.
        f.set(null, value);
    }

    static void signIn(String uid, String email) {
        FirebaseAuth.getInstance().signInForTest(new FirebaseUser(uid, "Test User", email, null, "password"));
    }

    /**
     * Splash from the launcher, then the MainActivity it starts.
     */
    static MainActivity launch() {
        // setup() runs create, start and resume. getNextStartedActivity then removes the intent
        // Splash started, so MainActivity gets the same extras a real launch would pass.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for answers that come from other threads.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 200 rounds of 25 ms, about 5 seconds. It does not fail on timeout,
        // so callers must assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
    }

    static App app() {
        return App.getInstance();
    }

    /**
     * The texts shown by the latest dialog.
     */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown yet.
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join("\n", out);
    }

    private static void collect(View view, List<String> out) {
        // Views that are not VISIBLE end the walk for their whole subtree, so a GONE layout adds
        // no text even if its children are visible. Texts are collected depth-first and joined
        // with newlines.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Clicks the shown view whose text is text, in the activity or the latest dialog.
     */
    static void click(Activity activity, String text) {
        // The activity is searched first, so when both it and the dialog show the text, the
        // activity's view is clicked.
        View found = find(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (found == null && dialog != null) {
            found = find(dialog.getWindow().getDecorView(), text);
        }
        if (found == null) throw new AssertionError("Nothing shows " + text);
        found.performClick();
        // idle lets any work the click posted run before the caller asserts.
        idle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * The value stored at ref in the remote database, read once.
     */
    static Object remote(DatabaseReference ref) {
        // A one-element array lets the anonymous listener store a result in this local.
        Object[] value = {null};
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // Still null if no answer arrived during idle, if the read was cancelled, or if the node
        // does not exist; tests use null to mean the node was removed.
        return value[0];
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        // setText fires the field's text watchers, and idle lets any updates they post run.
        idle();
    }
}
