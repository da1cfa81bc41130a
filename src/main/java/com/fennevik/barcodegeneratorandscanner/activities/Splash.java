/*
 * Startup screen that performs one-time setup, then forwards to MainActivity and finishes itself.
 * It requests a full-screen window without a title, logs but tolerates missing Play services,
 * loads settings from the database and seeds default products. The launch intent's "title" and
 * "body" extras are copied onto the MainActivity intent. If a user is signed in, App's listeners
 * are set before MainActivity starts.
 */
package com.fennevik.barcodegeneratorandscanner.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.Events;

public class Splash extends Activity {
    private String TAG = "Splash.java";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "Started Splash screen");
        // requestWindowFeature must run before setContentView; Android throws if a window feature
        // is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        Events.OpenActivityEvent("Splash");
        // Check play services
        if (!App.IsPlayServicesAvailable(this)) {
            Log.e("Splash.java", "No play services available");
        }
        // Load settings
        App.getInstance().getDatabaseHelper().getSettings();

        // Populate sample products if empty
        Others.populateDefaultProducts();


        // Continue to MainActivity
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Bundled data
        Intent launchIntent = getIntent();
        // Extras that are absent come back as null and are forwarded as null.
        if (launchIntent != null) {
            String title = launchIntent.getStringExtra("title");
            String body = launchIntent.getStringExtra("body");
            intent.putExtra("title", title);
            intent.putExtra("body", body);
            Log.e(TAG, "Title " + title + " Body: " + body);
        }

        if (App.getInstance().getmAuth().getCurrentUser() != null) {
            App.getInstance().setListeners();
        }

        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();

    }
}
