/*
 * Shows a form prefilled with the saved name and number. On submit it posts both with the device
 * id to the registration URL. A reply with success true stores the returned user id and key
 * together with the entered details, then closes the screen. An empty field, or any other reply,
 * shows a toast and saves nothing.
 */
package org.torteren.mobilevaani.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONObject;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.helper.AppSharedPreference;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.helper.HttpHelper;

/**
 * Registers the user with the server and keeps the user's id, key, number and name.
 */
public class UserRegistrationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);
        final AppSharedPreference sharedPref = AppSharedPreference.getInstance(getApplication());
        final EditText name = findViewById(R.id.registrationName);
        final EditText number = findViewById(R.id.registrationNumber);
        // Prefilling lets a registered user edit the profile. On a fresh install both fields show
        // empty.
        name.setText(sharedPref.getString("name"));
        number.setText(sharedPref.getString("number"));

        findViewById(R.id.registrationSubmit).setOnClickListener(v -> {
            String userName = name.getText().toString().trim();
            String userNumber = number.getText().toString().trim();
            // Trimming comes first, so a field of only spaces counts as empty. For example, a
            // number of " " is refused before any request is sent.
            if (userName.isEmpty() || userNumber.isEmpty()) {
                Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("name", userName);
            params.put("number", userNumber);
            params.put("device_id", AppUtil.getDeviceId(getApplicationContext()));
            JSONObject reply = HttpHelper.getHttpResponseJSONObject_post(getString(R.string.url_registration), params);
            // optBoolean gives false when "success" is missing, so an empty reply counts as a
            // failure.
            if (!reply.optBoolean("success")) {
                Toast.makeText(this, R.string.registration_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // The same user_id is written under two keys in one step, so the two keys always hold
            // equal values.
            sharedPref.putString("userId", reply.optString("user_id"));
            sharedPref.putString("mv_app_user_id", reply.optString("user_id"));
            sharedPref.putString("mv_app_user_key", reply.optString("user_key"));
            sharedPref.putString("number", userNumber);
            sharedPref.putString("name", userName);
            // isRegistered is set only after the id, key, number and name are stored.
            sharedPref.putBoolean("isRegistered", true);
            Toast.makeText(this, R.string.registration_success, Toast.LENGTH_LONG).show();
            finish();
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppUtil.updateBaseContextLocale(newBase));
    }
}
