/*
 * Robolectric tests that launch the app through SplashActivity and check the home screen. They
 * cover where the home data comes from, the feed, the library and downloads tabs, the options
 * menu, the drawer, the language switch, notification extras and the posting of the usage log.
 * Tests that call serverDown bring the server back with serverUp in a finally block, so a failing
 * assertion cannot leave it down for later tests.
 */
package org.torteren.mobilevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torteren.mobilevaani.TestSupport.app;
import static org.torteren.mobilevaani.TestSupport.launch;
import static org.torteren.mobilevaani.TestSupport.next;
import static org.torteren.mobilevaani.TestSupport.opened;
import static org.torteren.mobilevaani.TestSupport.texts;
import static org.torteren.mobilevaani.TestSupport.waitFor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.synnapps.carouselview.CarouselView;

import java.security.Permission;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.torteren.mobilevaani.activity.AudioListActivity;
import org.torteren.mobilevaani.activity.HomeActivity;
import org.torteren.mobilevaani.activity.SplashActivity;
import org.torteren.mobilevaani.activity.UserRegistrationActivity;
import org.torteren.mobilevaani.activity.WebviewActivity;
import org.torteren.mobilevaani.helper.AppSharedPreference;
import org.torteren.mobilevaani.helper.LocalData;
import org.torteren.mobilevaani.model.Item;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the same server files and device state.
        TestSupport.serverWork();
        TestSupport.freshDevice();
    }

    @Test
    public void startLoadsHomeDataFromServerAndOpensHome() throws Exception {
        // launch(null) starts the app with no extras and gives back the HomeActivity reached after
        // the splash.
        HomeActivity home = (HomeActivity) launch(null);
        // the server's home data has a Health group that the bundled default lacks
        assertEquals(4, App.localData.resourcesWrapper.resource_group_map.size());
        assertTrue(texts(home.findViewById(R.id.group2)).contains("Health"));
        // The splash must have created a uuid for this install.
        assertFalse(AppSharedPreference.getInstance(app()).getString("uuid").isEmpty());
    }

    @Test
    public void startKeepsStoredHomeDataWhenServerIsDown() throws Exception {
        // With the server down the reply has no usable "data", so SplashActivity keeps the stored
        // home data.
        TestSupport.serverDown();
        try {
            HomeActivity home = (HomeActivity) launch(null);
            // Three groups here, against four when the server answers, shows the stored data was
            // not replaced.
            assertEquals(3, App.localData.resourcesWrapper.resource_group_map.size());
            assertTrue(texts(home.findViewById(R.id.group1)).contains("News"));
        } finally {
            TestSupport.serverUp();
        }
    }

    @Test
    public void feedShowsGroupsAndOpensListsFromCarouselRowsAndTopItems() throws Exception {
        HomeActivity home = (HomeActivity) launch(null);
        assertEquals("Trending", texts(home.findViewById(R.id.trending)).get(0));
        assertEquals(List.of("Road repaired in Rampur", "Fever in the rainy season", "Sowing wheat", "Clean water camp"),
                texts(home.findViewById(R.id.top)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.group2).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.group3).getVisibility());

        CarouselView carousel = home.findViewById(R.id.carouselView);
        ((android.view.ViewGroup) carousel.getChildAt(0)).getChildAt(1).performClick();
        // opened() gives the activity that the tap started. It is used typed as AudioListActivity
        // further down.
        opened();
        assertEquals(102, app().currentResourceList.getId());

        RecyclerView lists = home.findViewById(R.id.group1).findViewById(R.id.resourceGroupList);
        // Position 1 in group1's row is "Women's voices". The title check shows the list's name
        // becomes the player's action bar title.
        lists.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Women's voices", TestSupport.<AudioListActivity>opened().getSupportActionBar().getTitle());

        // Tapping a top item's title opens its list, 101, at that item and starts playback. This
        // is why currentItemIndex points at "Market prices today" and isPlaying is true.
        home.findViewById(R.id.group1).findViewById(R.id.itemTitle1).performClick();
        opened();
        assertEquals(101, app().currentResourceList.getId());
        assertEquals("Market prices today", app().onPlayItems.get(app().currentItemIndex).title);
        assertTrue(app().isPlaying);
    }

    /**
     * Builds every row by calling the adapter's getView directly. This counts rows whether or not
     * the ListView has laid them out.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    @Test
    public void libraryOpensFoldersListsAndGoesUp() throws Exception {
        HomeActivity home = (HomeActivity) launch(null);
        ListView library = home.findViewById(R.id.libraryList);
        assertEquals(List.of("Farming", "Village news"), rows(library));
        // The first root entry is a folder. Tapping it swaps the adapter's contents to its two
        // children, so the same ListView is read again.
        library.getAdapter().getView(0, null, library).performClick();
        assertEquals(List.of("Farming tips", "Jobs and schemes"), rows(library));

        // Going up from the first folder level returns to the library's root and shows the
        // library_home toast. The two root entries come back, and the second one, a list, opens
        // 101.
        home.findViewById(R.id.icon_up).performClick();
        assertEquals(home.getString(R.string.library_home), ShadowToast.getTextOfLatestToast());
        assertEquals(2, library.getAdapter().getCount());
        library.getAdapter().getView(1, null, library).performClick();
        opened();
        assertEquals(101, app().currentResourceList.getId());
    }

    @Test
    public void downloadsTabOpensDownloadsFromLocalDataAndOtherListsFromServer() throws Exception {
        HomeActivity home = (HomeActivity) launch(null);
        // One saved item goes into local data and list 102 is marked as a favourite. The downloads
        // tab then shows "Your downloads" first, followed by the other lists in the asserted
        // order.
        Item saved = new Item(1006, "talk.wav", "Mobile Vaani", "2026-11-20 10:00:00", "item.png", 7, "", "", "", 0,
                "Sowing wheat", "When and how deep to sow wheat.", 60000, 0, "", "", "user.png", false, false, 0, "", 0, null);
        App.localData.addItems(saved, app());
        App.localData.favourites.add(102);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        TestSupport.idle();
        RecyclerView downloads = home.findViewById(R.id.downloadList);
        assertEquals(List.of(home.getString(R.string.your_downloads), "Women's voices", "Jobs and schemes", "Reporter Sunita"),
                texts(downloads));

        // Row 0 opens a list of type DOWNLOADS built from the saved item, so the item just added
        // is first to play.
        downloads.findViewHolderForAdapterPosition(0).itemView.performClick();
        next();
        assertEquals("DOWNLOADS", app().currentResourceList.getType());
        assertEquals("Sowing wheat", app().onPlayItems.get(0).title);

        // Row 3 is not stored locally and opens list 106.
        downloads.findViewHolderForAdapterPosition(3).itemView.performClick();
        opened();
        assertEquals(106, app().currentResourceList.getId());
    }

    @Test
    public void optionsMenuOpensRegistrationRefreshAndPages() throws Exception {
        HomeActivity home = (HomeActivity) launch(null);
        // getNextStartedActivity takes each started intent off Robolectric's queue. So every check
        // reads the intent from the menu click just before it.
        shadowOf(home).clickMenuItem(R.id.action_registration_off);
        assertEquals(UserRegistrationActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.tnc_settings);
        assertTrue(shadowOf(app()).getNextStartedActivity().getStringExtra("url").startsWith(app().getString(R.string.url_tnc) + "?device_id="));
        shadowOf(home).clickMenuItem(R.id.help_settings);
        assertEquals(app().getString(R.string.url_help), shadowOf(app()).getNextStartedActivity().getStringExtra("url"));
        shadowOf(home).clickMenuItem(R.id.aboutUs_tnc);
        assertEquals(WebviewActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Starts list 101 playing before the refresh. After the refresh, home finishes and the app
        // restarts through SplashActivity into a new HomeActivity.
        home.goToPlayActivity(101);
        opened();
        assertTrue(app().emAudioPlayer.isPlaying());
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        assertTrue(home.isFinishing());
        assertTrue(next() instanceof SplashActivity);
        HomeActivity reloaded = next();
        // the released player plays lists again
        reloaded.goToPlayActivity(101);
        next();
        assertTrue(app().emAudioPlayer.isPlaying());
    }

    @Test
    public void languageChoiceIsSavedAndRestartsThroughSplash() throws Exception {
        HomeActivity home = (HomeActivity) launch(null);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        Spinner spinner = (Spinner) toolbar.getMenu().findItem(R.id.nav_lang).getActionView();
        // Item 1 of the language spinner is English.
        assertEquals("English", spinner.getAdapter().getItem(1));
        // If choosing a language calls System.exit, this SecurityManager turns it into a
        // SecurityException so the test JVM keeps running. It allows every other permission check,
        // and finally removes it again.
        SecurityManager keepAlive = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(keepAlive);
        try {
            spinner.setSelection(1);
            TestSupport.idle();
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The choice is stored as "en" under appLang. The restart intent targets SplashActivity
        // with FLAG_ACTIVITY_CLEAR_TASK, so no old screen remains below it. A new launch then
        // shows the first tab in English.
        assertEquals("en", AppSharedPreference.getInstance(app()).getString("appLang"));
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("Home", texts(((HomeActivity) TestSupport.launch(null)).findViewById(R.id.tabs)).get(0));
    }

    @Test
    public void drawerOpensProfileStatsPagesShareAndTutorial() throws Exception {
        HomeActivity home = (HomeActivity) launch(null);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // performIdentifierAction runs each drawer item's handler as a tap would. Each check again
        // consumes the intent of the item just triggered.
        drawer.getMenu().performIdentifierAction(R.id.nav_myProfile, 0);
        assertEquals(UserRegistrationActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.nav_myStats, 0);
        assertTrue(shadowOf(app()).getNextStartedActivity().getStringExtra("url").startsWith(app().getString(R.string.url_redirect) + "stats?&device_id="));
        drawer.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertTrue(shadowOf(app()).getNextStartedActivity().getStringExtra("url").startsWith(app().getString(R.string.url_aboutUs) + "?device_id="));
        drawer.getMenu().performIdentifierAction(R.id.terms_conditions, 0);
        assertEquals(WebviewActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps a text intent whose text contains the app's package name.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("org.torteren.mobilevaani"));
        drawer.getMenu().performIdentifierAction(R.id.nav_distributed_moderation, 0);
        assertTrue(shadowOf(app()).getNextStartedActivity().getDataString().startsWith(app().getString(R.string.url_distributed_moderation)));
        drawer.getMenu().performIdentifierAction(R.id.nav_how_to_use, 0);
        // The tutorial intent is aimed at the YouTube app's package, with the watch URL as its
        // data.
        Intent tutorial = shadowOf(app()).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=mvTutorial", tutorial.getDataString());
        assertEquals("com.google.android.youtube", tutorial.getPackage());
    }

    @Test
    public void notificationOpensItsListAtItsItem() throws Exception {
        // Extras of type "RL" name list 102 and item 1005. The splash passes them on, so the app
        // opens list 102 at index 1, plays it, and sets from_notifications.
        Bundle extras = new Bundle();
        extras.putString("type", "RL");
        extras.putString("type_meta_1", "102");
        extras.putString("type_meta_2", "1005");
        launch(new Intent().putExtras(extras));
        opened();
        assertEquals(102, app().currentResourceList.getId());
        assertEquals(1, app().currentItemIndex);
        assertTrue(app().isPlaying);
        assertTrue(AppSharedPreference.getInstance(app()).getBoolean("from_notifications"));
    }

    @Test
    public void usageLogIsPostedOnceTenEventsAreKept() throws Exception {
        // The first launch sets up local data. The ten events added afterwards are posted on the
        // next launch, together with the saved fcmToken.
        launch(null);
        AppSharedPreference.getInstance(app()).putString("fcmToken", "push-7");
        for (int i = 0; i < 10; i++) {
            App.localData.addJsonToSession(new LocalData.SessionJson().put("A", "TEST" + i));
        }
        launch(null);
        // The post completes after launch returns, so the test polls until tempSessionData
        // empties.
        waitFor(() -> app().tempSessionData.isEmpty());
        assertTrue(App.localData.sessionData.isEmpty());
        // The event text is quoted inside the posted JSON, which is why its quote marks appear
        // escaped in the server's session_data.log.
        assertTrue(TestSupport.read(TestSupport.serverWork().resolve("session_data.log")).contains("\\\"A\\\":\\\"TEST9\\\""));
        assertTrue(TestSupport.read(TestSupport.serverWork().resolve("session_data.log")).contains("\"fcmToken\":\"push-7\""));

        // With the server down the post fails, so the ten new events stay in sessionData for a
        // later attempt.
        TestSupport.serverDown();
        try {
            for (int i = 0; i < 10; i++) {
                App.localData.addJsonToSession(new LocalData.SessionJson().put("A", "KEPT" + i));
            }
            launch(null);
            waitFor(() -> app().tempSessionData.isEmpty());
            assertTrue(App.localData.sessionData.toString().contains("KEPT9"));
        } finally {
            TestSupport.serverUp();
        }
    }
}
