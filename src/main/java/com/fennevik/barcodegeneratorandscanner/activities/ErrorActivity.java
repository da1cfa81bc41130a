/*
 * Shows an error or update message that was stored earlier in shared preferences under
 * Constants.update_message_, and offers a button that calls Genbarcode.openPlay. Opening the
 * screen and tapping the button each log an Events entry.
 */
package com.fennevik.barcodegeneratorandscanner.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.classes.Constants;
import com.fennevik.barcodegeneratorandscanner.classes.Genbarcode;
import com.fennevik.barcodegeneratorandscanner.utils.Events;
import com.fennevik.barcodegeneratorandscanner.utils.SharedPref;

public class ErrorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Events.OpenActivityEvent("ErrorActivity");
        TextView error_message = findViewById(R.id.error_message_text);
        String get_error_message = SharedPref.getSharedPref(Constants.update_message_);
        error_message.setText(get_error_message);
        Button error_update_btn = findViewById(R.id.error_update_btn);
        // The usage event is logged before Genbarcode.openPlay is called.
        error_update_btn.setOnClickListener(v -> {
            Events.itemUsage("Check for update", "Action", "Error activity button");
            Genbarcode.openPlay(this);
        });
    }

    /**
     * Back keeps the default behaviour and simply leaves this screen. ContactUs, by contrast,
     * opens MainActivity on back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
