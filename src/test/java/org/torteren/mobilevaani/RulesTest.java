/*
 * Pins down the app's rules one at a time. These cover time-age labels, signed request urls,
 * saving and reloading local data, filling nulls in lists and items, how the play index moves, the
 * recorder's starting state, call-back limits and server failure, and the ten-minute list cache.
 * Tests start from the same reset as PlayerTest and reuse its open, register, click and confirm
 * helpers. Tests that need a server response poll with waitFor.
 */
package org.torteren.mobilevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torteren.mobilevaani.TestSupport.app;
import static org.torteren.mobilevaani.TestSupport.next;
import static org.torteren.mobilevaani.TestSupport.texts;
import static org.torteren.mobilevaani.TestSupport.waitFor;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.torteren.mobilevaani.activity.AudioListActivity;
import org.torteren.mobilevaani.activity.HomeActivity;
import org.torteren.mobilevaani.helper.AppSharedPreference;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.helper.LocalData;
import org.torteren.mobilevaani.model.Item;
import org.torteren.mobilevaani.model.ResourceList;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.serverWork();
        TestSupport.freshDevice();
    }

    /**
     * Formats the moment millis ago in the app's date pattern and passes it to getTimeAge, so
     * labels are checked against real elapsed time rather than a fixed date.
     */
    private static String ago(long millis) {
        return AppUtil.getTimeAge(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis)), app());
    }

    @Test
    public void timeAgeGivesTheLargestWholeUnit() {
        // minute is a long, so products such as 3 * 366 * 24 * 60 * minute are computed in long
        // without overflow.
        long minute = 60 * 1000L;
        // Each case lands in one unit: 5 minutes and a second reads as 5 minutes, 65 days as 2
        // months and three 366-day years as 3 years, so partial units are dropped.
        assertEquals("(5 " + app().getString(R.string.timeage_minutes_earlier) + ")", ago(5 * minute + 1000));
        assertEquals("(3 " + app().getString(R.string.timeage_hours_earlier) + ")", ago(3 * 60 * minute + 1000));
        assertEquals("(2 " + app().getString(R.string.timeage_days_earlier) + ")", ago(2 * 24 * 60 * minute + 1000));
        assertEquals("(2 " + app().getString(R.string.timeage_more_then_months) + ")", ago(65 * 24 * 60 * minute));
        assertEquals("(3 " + app().getString(R.string.timeage_more_then_years) + ")", ago(3 * 366 * 24 * 60 * minute));
        String notAvailable = "(" + app().getString(R.string.not_available) + ")";
        // Ten seconds, below the smallest unit, and an unparseable date both give the
        // not-available label.
        assertEquals(notAvailable, ago(10 * 1000));
        assertEquals(notAvailable, AppUtil.getTimeAge("yesterday", app()));
    }

    /**
     * Digests the timestamp's bytes and then the key's, which equals the MD5 of the timestamp
     * followed by the key, and writes it as lowercase two-digit hex.
     */
    private static String md5(String timestamp, String key) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(timestamp.getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest(key.getBytes())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void requestUrlsAreSignedWithTheAppKeyOrTheUsersKey() throws Exception {
        // Unregistered, the url gains device_id first, an app-level user id and key_type app_bias,
        // and its secret is the MD5 of the url's own timestamp with the app secret key.
        String url = AppUtil.formRequestUrl(app(), "http://localhost:8765/api/home");
        Uri signed = Uri.parse(url);
        assertTrue(url.startsWith("http://localhost:8765/api/home?device_id="));
        assertEquals("2131755062", signed.getQueryParameter("mv_app_user_id"));
        assertEquals("app_bias", signed.getQueryParameter("key_type"));
        String timestamp = signed.getQueryParameter("timestamp");
        assertEquals(md5(timestamp, app().getString(R.string.app_based_auth_secret_api_key)), signed.getQueryParameter("mv_app_user_secret"));

        // After registration the existing source parameter stays, the user id and msisdn come from
        // the preferences, and the secret uses the user's key k1001 with key_type user_bias.
        PlayerTest.register();
        signed = Uri.parse(AppUtil.formRequestUrl(app(), "http://localhost:8765/api/callback?source=app"));
        assertEquals("app", signed.getQueryParameter("source"));
        assertEquals("1001", signed.getQueryParameter("mv_app_user_id"));
        assertEquals("9800000001", signed.getQueryParameter("msisdn"));
        assertEquals("user_bias", signed.getQueryParameter("key_type"));
        assertEquals(md5(signed.getQueryParameter("timestamp"), "k1001"), signed.getQueryParameter("mv_app_user_secret"));

        // addDeviceIdToUrl appends device_id, the uuid preference as api_key and the app version,
        // in that order after any existing query.
        AppSharedPreference.getInstance(app()).putString("uuid", "install-1");
        assertTrue(AppUtil.addDeviceIdToUrl(app(), "http://x/a?b=1").matches("http://x/a\\?b=1&device_id=.*&api_key=install-1&v=3\\.5\\.0"));
    }

    @Test
    public void localDataStartsFromTheBundledDefaultAndLoadsWhatWasSaved() throws Exception {
        // A fresh start writes the bundled default to this path with three resource groups, and
        // downloads is the list stored under key 0.
        File file = new File(app().getExternalFilesDir(null) + "/data//localData.txt");
        assertTrue(file.exists());
        assertEquals(3, App.localData.resourcesWrapper.resource_group_map.size());
        assertEquals(App.localData.downloads, App.localData.resourceListsMap.get(0));

        // Favourites, likes and a download added through addItems are saved, so a new LocalData
        // has the same values after init.
        App.localData.favourites.add(104);
        App.localData.likedItems.add(1002L);
        App.localData.addItems(new Item(1006, "talk.wav", "", "", "", 0, "", "", "", 0, "Sowing wheat", "", 0, 0,
                "", "", "", false, false, 0, "", 0, null), app());
        LocalData loaded = new LocalData();
        loaded.init(app());
        assertEquals(App.localData.favourites, loaded.favourites);
        assertEquals(App.localData.likedItems, loaded.likedItems);
        assertEquals("Sowing wheat", loaded.downloads.item_List.get(0).title);
        assertEquals("Sowing wheat", loaded.resourceListsMap.get(0).item_List.get(0).title);
        assertSame(loaded.downloads, loaded.resourceListsMap.get(0)); // so that new downloads show there too

        // a stored group with fewer than four top items brings the bundled default back
        App.localData.resourcesWrapper.resource_group_map.get(1).top_items.remove(0);
        // Group 1 loses one top item and is renamed before saving; the reload brings back the
        // bundled name News, so the stored group is not kept.
        App.localData.resourcesWrapper.resource_group_map.get(1).name = "Broken";
        App.localData.save(app());
        loaded = new LocalData();
        loaded.init(app());
        assertEquals("News", loaded.resourcesWrapper.resource_group_map.get(1).name);

        // Adding 2100 session entries keeps 2000, so the session log is capped.
        for (int i = 0; i < 2100; i++) {
            loaded.addJsonToSession(new LocalData.SessionJson().put("I", i));
        }
        assertEquals(2000, loaded.sessionData.size());
    }

    @Test
    public void missingTextIsFilledInItemsAndLists() {
        // Every text field of the item and the list starts null, so removeNullsFromItems has to
        // fill each one.
        Item item = new Item(5, null, null, null, null, 0, null, null, null, 0, null, null, 0, 0, null, null, null,
                false, false, 0, null, 0, null);
        ResourceList list = new ResourceList();
        list.setName(null);
        list.setResource_url(null);
        list.setType(null);
        list.perms = null;
        list.linked_rs = null;
        list.setItem_List(new ArrayList<>());
        list.getItem_List().add(item);
        list.removeNullsFromItems(app());

        // The name becomes not_available, the type CHANNEL, perms 1111, the links an empty list
        // and the url the default one with a device id. The item gets the dummy date, default.jpeg
        // and empty hashtags, while audio stays null.
        String notAvailable = app().getString(R.string.not_available);
        assertEquals(notAvailable, list.getName());
        assertEquals("CHANNEL", list.getType());
        assertEquals("1111", list.perms);
        assertTrue(list.linked_rs.isEmpty());
        assertTrue(list.getResource_url().startsWith(app().getString(R.string.default_s3_url) + "?device_id="));
        assertEquals(notAvailable, item.title);
        assertEquals(app().getString(R.string.dummy_date), item.creation_datetime);
        assertEquals("default.jpeg", item.user_image);
        assertTrue(item.hashtags.isEmpty());
        assertNull(item.audio);
    }

    @Test
    public void completionsAdvanceInTurnAndPreviousStopsAtTheFirst() throws Exception {
        AudioListActivity player = PlayerTest.open(101);
        // Each idle of one media length plus 100 ms finishes the current item, moving the index
        // from 0 to 1 to 2.
        ShadowLooper.idleMainLooper(TestSupport.MEDIA_DURATION_MS + 100, TimeUnit.MILLISECONDS);
        assertEquals(1, app().currentItemIndex);
        ShadowLooper.idleMainLooper(TestSupport.MEDIA_DURATION_MS + 100, TimeUnit.MILLISECONDS);
        assertEquals(2, app().currentItemIndex);
        // Of three previous steps from index 2, two reach 0 and the third stays there; an
        // out-of-range index of 7 wraps to 0 on next.
        player.playPrev();
        player.playPrev();
        player.playPrev();
        assertEquals(0, app().currentItemIndex);
        app().currentItemIndex = 7;
        player.playNext();
        assertEquals(0, app().currentItemIndex);
    }

    @Test
    public void recorderFallsBackWhenNoFileWasRecordedAndShowsAnEarlierRecording() throws Exception {
        AudioListActivity player = PlayerTest.open(102);
        // On list 102, a start and stop with no recorded file falls back to the record prompt, and
        // delete with nothing recorded shows the delete description.
        PlayerTest.click(player, R.id.fab);
        PlayerTest.click(player, R.id.rec_iconrecord);
        PlayerTest.click(player, R.id.rec_iconrecord);
        assertEquals(player.getString(R.string.record), texts(player.findViewById(R.id.rec_instructions)).get(0));
        PlayerTest.click(player, R.id.rec_icondelete);
        assertEquals(player.getString(R.string.description_delete_button), texts(player.findViewById(R.id.rec_instructions)).get(0));

        // A recording file already present for list 102 makes the reopened player start in the
        // stopped-recording state.
        Files.write(Path.of(app().getExternalFilesDir(null) + "102.mp3"), new byte[]{1});
        player.goToPlayActivity(102);
        AudioListActivity again = next();
        assertEquals(again.getString(R.string.recording_stopped), texts(again.findViewById(R.id.rec_instructions)).get(0));
    }

    @Test
    public void callBackSaysWhenTheDailyLimitIsPassedOrTheServerFails() throws Exception {
        PlayerTest.register();
        // Both ids are set to limit-rule. Each of the four requests waits for a new toast before
        // the next one, and the last toast is the limit message.
        AppSharedPreference.getInstance(app()).putString("userId", "limit-rule");
        AppSharedPreference.getInstance(app()).putString("mv_app_user_id", "limit-rule");
        AudioListActivity player = PlayerTest.open(105);
        for (int i = 0; i < 4; i++) {
            int toasts = ShadowToast.shownToastCount();
            shadowOf(player).clickMenuItem(R.id.callback);
            PlayerTest.confirm();
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        }
        assertEquals("कॉल सीमा पार", ShadowToast.getTextOfLatestToast());

        // With the server down the request ends in connection_error_2, and serverUp runs in
        // finally so later tests find the server running.
        TestSupport.serverDown();
        try {
            shadowOf(player).clickMenuItem(R.id.callback);
            PlayerTest.confirm();
            waitFor(() -> player.getString(R.string.connection_error_2).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            TestSupport.serverUp();
        }
    }

    @Test
    public void listsOpenFromTheirCacheForTenMinutes() throws Exception {
        HomeActivity home = (HomeActivity) TestSupport.launch(null);
        // A list cached nine minutes ago opens from the cache, both from HomeActivity and through
        // AppUtil, keeping its cached name rather than the server's.
        ResourceList cached = new ResourceList(103, "", "list.png", "Cached tips", 0, "http://localhost:8765/media/", "",
                "CHANNEL", new ArrayList<>(), new ArrayList<>(), "1111");
        cached.item_List.add(new Item(1, "talk.wav", "", "", "", 0, "", "", "", 0, "Cached", "", 0, 0, "", "", "",
                false, false, 0, "", 0, null));
        App.localData.resourceListsMap.put(103, cached);
        App.localData.resourceListsCacheMap.put(103, new Date(System.currentTimeMillis() - 9 * 60 * 1000));
        home.goToPlayActivity(103);
        next();
        assertEquals("Cached tips", app().currentResourceList.getName());
        AppUtil.goToPlayActivity(103, 0, false);
        next();
        assertEquals("Cached tips", app().currentResourceList.getName());

        // At eleven minutes the cache has expired, so the list is fetched again; the test waits
        // for the player to start and then sees the server's name.
        App.localData.resourceListsCacheMap.put(103, new Date(System.currentTimeMillis() - 11 * 60 * 1000));
        home.goToPlayActivity(103);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        next();
        assertEquals("Farming tips", app().currentResourceList.getName());
    }
}
