/*
 * Starts the app. It makes sure the local data exists and the install has a uuid, then asks the
 * server for fresh home data and keeps the reply only when isUsable accepts it. It then hands over
 * to HomeActivity with any launch extras and closes itself. The reply is read before HomeActivity
 * is started, so the home screen always opens with the stored data already updated or left
 * unchanged.
 */
package org.torteren.mobilevaani.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.UUID;

import org.json.JSONObject;
import org.torteren.mobilevaani.App;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.helper.AppSharedPreference;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.helper.HttpHelper;
import org.torteren.mobilevaani.helper.LocalData;
import org.torteren.mobilevaani.model.ResourcesWrapper;

/**
 * Launcher: loads the local data, refreshes the home data from the server, then opens the home
 * screen with the launch intent's extras.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // App.onCreate normally creates localData. This guard covers the case where it is still
        // null, so every later step can rely on it.
        if (App.localData == null) {
            App.localData = new LocalData();
            App.localData.init(getApplicationContext());
        }
        AppSharedPreference sharedPref = AppSharedPreference.getInstance(getApplicationContext());
        // A missing uuid reads as an empty string, so only the first launch generates one and
        // later launches keep it.
        if (sharedPref.getString("uuid").isEmpty()) {
            sharedPref.putString("uuid", UUID.randomUUID().toString());
        }

        // The stored home data stays when the server can't be reached or answers nothing usable.
        JSONObject reply = HttpHelper.getHttpResponseJSONObject(
                AppUtil.formRequestUrl(getApplicationContext(), getString(R.string.url_home_data)));
        // optJSONObject gives null when "data" is absent or is not an object. That skips the
        // update and keeps the stored home data.
        JSONObject data = reply.optJSONObject("data");
        if (data != null) {
            ResourcesWrapper resourcesWrapper = new Gson().fromJson(data.toString(), ResourcesWrapper.class);
            if (isUsable(resourcesWrapper)) {
                App.localData.setResourceWrapper(resourcesWrapper, getApplicationContext());
            }
        }

        // Extras such as a notification's type and type_meta values pass through unchanged, so
        // HomeActivity can act on them.
        Intent intent = new Intent(this, HomeActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // finish takes the splash off the back stack, so Back from the home screen does not return
        // here.
        finish();
    }

    /**
     * The home feed needs groups, each with four top items, as LocalData.init requires too.
     */
    private static boolean isUsable(ResourcesWrapper resourcesWrapper) {
        // One short group rejects the whole reply. For example, groups with 4, 4 and 3 top items
        // fail on the third, and nothing is stored rather than part of the data.
        if (resourcesWrapper.resource_group_map == null || resourcesWrapper.resource_group_map.isEmpty()) {
            return false;
        }
        for (ResourcesWrapper.ResourceGroup resourceGroup : resourcesWrapper.resource_group_map) {
            if (resourceGroup.top_items == null || resourceGroup.top_items.size() < 4) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every screen passes its base context through AppUtil.updateBaseContextLocale, so its
        // strings follow the saved language choice like the other screens.
        super.attachBaseContext(AppUtil.updateBaseContextLocale(newBase));
    }
}
