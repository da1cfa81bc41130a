/*
 * Collects a contact or crash-report message and sends the same fields two ways: a copy is written
 * to a Firebase Realtime Database node named "contact_us", and the fields are posted as form
 * parameters through Volley. onCreate binds the views and sets the type value sent with the
 * message. sendMessage validates, disables the button and starts both sends. Both Volley callbacks
 * re-enable the button, show the thank-you toast and call onBackPressed, which cancels requests
 * tagged with TAG and opens MainActivity.
 */
package com.fennevik.barcodegeneratorandscanner.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fennevik.barcodegeneratorandscanner.R;
import com.fennevik.barcodegeneratorandscanner.classes.Others;
import com.fennevik.barcodegeneratorandscanner.utils.App;
import com.fennevik.barcodegeneratorandscanner.utils.VolleyRequest;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

public class ContactUs extends BaseActivity {
    private EditText contact_form_subject, contact_form_message, contact_form_names, contact_form_email;
    private Button contact_form_btn;
    /**
     * type is sent as one of the form fields. TAG groups this screen's Volley requests so that
     * onBackPressed can cancel them together.
     */
    private String type = "Contact us", TAG = "ContactUs.java";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
            actionBar.setDisplayHomeAsUpEnabled(true);
        TextView t_title = findViewById(R.id.contact_form_title);
        contact_form_subject = findViewById(R.id.contact_form_subject);
        contact_form_email = findViewById(R.id.contact_form_email);
        Intent intent = getIntent();
        boolean flag = intent.getBooleanExtra("crash", false);
        // When the intent carries "crash" set to true, type becomes the "_msg" extra. If that
        // extra is absent, getStringExtra returns null and type is null.
        if (flag) {
            t_title.setText(R.string.crash_title);
            type = intent.getStringExtra("_msg");
        } else
            t_title.setText(R.string.talk_to_us);
        contact_form_names = findViewById(R.id.contact_form_names);
        contact_form_message = findViewById(R.id.contact_form_message);
        contact_form_btn = findViewById(R.id.contact_form_btn);
        contact_form_btn.setOnClickListener(v -> sendMessage());
    }

    private void sendMessage() {
        String subject = contact_form_subject.getText().toString(), message = contact_form_message.getText().toString();
        String names = contact_form_names.getText().toString();
        String email = contact_form_email.getText().toString();
        // Only subject and message are required, and they are checked in that order, so focus goes
        // to the first empty one. Empty names and email are sent as empty strings.
        if (subject.isEmpty()) {
            contact_form_subject.setError(getString(R.string.required));
            contact_form_subject.requestFocus();
            return;
        }
        if (message.isEmpty()) {
            contact_form_message.setError(getString(R.string.required));
            contact_form_message.requestFocus();
            return;
        }
        // The button stays disabled until one of the Volley callbacks re-enables it, which blocks
        // a second submission while the first is pending.
        contact_form_btn.setText(getString(R.string.please_wait));
        contact_form_btn.setEnabled(false);
        String URL = "https://docs.google.com/forms/d/e/YOUR_FORM_ID/formResponse";
        final Map<String, String> params = new HashMap<>();
        params.put("entry.1166974658", subject);
        params.put("entry.956404429", type);
        params.put("entry.2005620554", names);
        params.put("entry.839337160", message);
        params.put("entry.1045781291", email);
        // device and date_time contain no dot, so they pass through the key rewrite below
        // unchanged. Only keys shaped like "entry.<digits>" are rewritten.
        params.put("device", Build.MODEL + " on " + Build.VERSION.RELEASE);
        params.put("date_time", DateFormat.getDateTimeInstance().format(System.currentTimeMillis()));
        // Firebase keys may not contain '.', so the form field names are rewritten. Only keys
        // match: a key's closing quote is followed by ':', which in a value is escaped.
        String json = new Gson().toJson(params);
        json = json.replaceAll("\"entry\\.(\\d+)\":", "\"entry_$1\":");
        // The rewritten JSON is parsed back into a map so that the database receives the
        // underscore keys. params itself keeps the dotted names for the POST body.
        HashMap<String, String> map = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
        // The database write is started before the POST, and its outcome has no effect on the
        // callbacks below.
        App.getInstance().getFirebaseDatabase().getReference("contact_us").child(Others.random_number()).setValue(map);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    contact_form_subject.setText(null);
                    contact_form_message.setText(null);
                    contact_form_btn.setText(getString(R.string.submit));
                    contact_form_btn.setEnabled(true);
                    Toast.makeText(this, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
                    onBackPressed();
                }, error -> {
            // On failure, the typed names, email, subject and message go to the Crashlytics log,
            // along with the exception and a type key. The user then sees the same toast and
            // leaves the screen, just as on success.
            contact_form_btn.setText(getString(R.string.submit));
            contact_form_btn.setEnabled(true);
            String mesage = names + "\n" + email + "\n" + subject + "\n" + message;
            App.getInstance().getCrashlytics().setCustomKey("type", type);
            App.getInstance().getCrashlytics().recordException(error);
            App.getInstance().getCrashlytics().log(mesage);
            Toast.makeText(this, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
        ) {
            // Volley form-encodes the map returned here as the POST body, so the field names keep
            // their dots in the request.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        VolleyRequest.addRequest(stringRequest, TAG);
    }

    @Override
    public void onBackPressed() {
        VolleyRequest.cancelPendingRequests(TAG);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
