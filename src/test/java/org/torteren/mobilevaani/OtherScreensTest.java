/*
 * Robolectric tests of the registration form and the web page screen. fill builds a
 * UserRegistrationActivity through its full setup, types both fields and presses submit, so each
 * call is one complete submission.
 */
package org.torteren.mobilevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torteren.mobilevaani.TestSupport.app;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.torteren.mobilevaani.activity.UserRegistrationActivity;
import org.torteren.mobilevaani.activity.WebviewActivity;
import org.torteren.mobilevaani.helper.AppSharedPreference;
import org.torteren.mobilevaani.helper.JSInterface;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.serverWork();
        TestSupport.freshDevice();
    }

    private static UserRegistrationActivity fill(String name, String number) {
        UserRegistrationActivity form = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.registrationName)).setText(name);
        ((EditText) form.findViewById(R.id.registrationNumber)).setText(number);
        form.findViewById(R.id.registrationSubmit).performClick();
        return form;
    }

    @Test
    public void registrationKeepsTheUserTheServerGives() throws Exception {
        // A successful registration closes the form and sets isRegistered. It stores the name and
        // number and writes the same id under userId and mv_app_user_id. The server's
        // users.properties maps the number to that id, followed by a space.
        UserRegistrationActivity form = fill("Asha Devi", "9811112222");
        AppSharedPreference preferences = AppSharedPreference.getInstance(app());
        assertTrue(form.isFinishing());
        assertTrue(preferences.getBoolean("isRegistered"));
        assertEquals("Asha Devi", preferences.getString("name"));
        assertEquals("9811112222", preferences.getString("number"));
        String userId = preferences.getString("userId");
        assertEquals(userId, preferences.getString("mv_app_user_id"));
        assertTrue(TestSupport.read(TestSupport.serverWork().resolve("users.properties")).contains("9811112222=" + userId + " "));

        // Registering the same number again under another name keeps the stored id and key. The
        // server returns the same user for a number it already knows.
        String key = preferences.getString("mv_app_user_key");
        assertFalse(key.isEmpty());
        fill("Asha", "9811112222");
        assertEquals(userId, preferences.getString("userId"));
        assertEquals(key, preferences.getString("mv_app_user_key"));
    }

    @Test
    public void registrationSavesNothingForAnEmptyFieldOrAFailedRequest() throws Exception {
        // A number of one space trims to empty. The fill_all_fields toast shows and the form stays
        // open.
        UserRegistrationActivity form = fill("Asha", " ");
        assertEquals(form.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // With the server down the reply lacks success true, so the failure toast shows and
        // isRegistered stays false. The name still reads as "" because nothing was stored.
        TestSupport.serverDown();
        try {
            form = fill("Asha", "9811113333");
        } finally {
            TestSupport.serverUp();
        }
        assertEquals(form.getString(R.string.registration_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSharedPreference.getInstance(app()).getBoolean("isRegistered"));
        assertEquals("", AppSharedPreference.getInstance(app()).getString("name"));
    }

    @Test
    public void webPageShowsItsUrlWithTheAppInterface() {
        // The page must load exactly the url extra with JavaScript enabled, and expose a
        // JSInterface as "Android" that reports the app version.
        String url = app().getString(R.string.url_help);
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(app(), WebviewActivity.class).putExtra("url", url)).setup().get();
        // The WebView is the first child of the content view because WebviewActivity passes it
        // straight to setContentView.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        JSInterface js = (JSInterface) shadowOf(web).getJavascriptInterface("Android");
        assertEquals("3.5.0", js.getAppVersion());
    }
}
