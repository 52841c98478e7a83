/*
 * Hosts the main screen: a three-page tabbed pager, a toolbar with a navigation drawer, and an
 * options menu for language, registration, refresh and web pages. Notification extras arriving
 * through onCreate or onNewIntent go to handleFcmBundle, which logs a session entry and, for a
 * resource-list notification, calls goToPlayActivity. goToPlayActivity reads the shared app
 * object's cached resource lists. When a list is missing or stale it fetches it with Volley,
 * stores it with a timestamp and calls itself again, so the second pass fills the play queue and
 * opens the audio list screen. Lifecycle hooks append session entries, posting them on resume and
 * saving them on pause, and the base context is wrapped with the stored locale before anything is
 * inflated.
 */
package org.torteren.mobilevaani.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.synnapps.carouselview.CarouselView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.torteren.mobilevaani.App;
import org.torteren.mobilevaani.R;
import org.torteren.mobilevaani.fragment.Download;
import org.torteren.mobilevaani.fragment.Library;
import org.torteren.mobilevaani.fragment.Playlist;
import org.torteren.mobilevaani.helper.AppSharedPreference;
import org.torteren.mobilevaani.helper.AppUtil;
import org.torteren.mobilevaani.helper.LocalData;
import org.torteren.mobilevaani.helper.VolleyHelper;
import org.torteren.mobilevaani.model.ResourceList;

/**
 * Registers itself as the drawer's item listener in onCreate, so drawer taps arrive at
 * onNavigationItemSelected.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener  {
    /**
     * Assigned in onCreateOptionsMenu from the language menu item's action view, so it stays null
     * until the options menu is built.
     */
    Spinner spinner;
    RequestQueue requestQueue;
    ImageView iconHeadphone;
    ImageView iconCloseMiniPlayer;
    RelativeLayout rlMiniPlayer;
    CarouselView corouselView;
    AppCompatSpinner spClubs;
    View vMiniPlayerBG;
    /**
     * Read by onKeyUp to step the pager back one page at a time.
     */
    ViewPager viewPager;
    TabLayout tabLayout;
    ProgressDialog progress;
    /**
     * Both items are looked up in onCreateOptionsMenu, and the isRegistered preference decides
     * which one of the two is visible.
     */
    MenuItem registration_on, registration_off;
    /**
     * Shared application object holding local data, the play queue and the audio player; later
     * handlers read it without a null check.
     */
    App app;
    AppSharedPreference sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Any exception during setup is printed and swallowed, so the intent extras and the title
        // below are still processed.
        try{
            app = App.getApplication();
            sharedPref = AppSharedPreference.getInstance(getApplication());

            requestQueue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();
            setContentView(R.layout.activity_home);
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // The adapter is attached before setupWithViewPager so the tabs are created from its
            // pages; getTabAt(0..2) relies on the three fragments added in setupViewPager.
            setupViewPager(viewPager);
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            // Tab 0 gets a text label while tabs 1 and 2 get only icons.
            tabLayout.getTabAt(0).setText(R.string.playlist_tab_title);
            tabLayout.getTabAt(1).setIcon(R.drawable.ic_community);
            tabLayout.getTabAt(2).setIcon(R.drawable.ic_favourite_on);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            // syncState aligns the toolbar's drawer icon with whether the drawer is currently
            // open.
            toggle.syncState();
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Any non-null extras bundle is passed on, including one from an ordinary launch;
        // handleFcmBundle filters it by its keys.
        Bundle b = getIntent().getExtras();
        if(b != null) {
            handleFcmBundle(b);
        }
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_home));

    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Bundle b = intent.getExtras();

        if(b != null) {
            handleFcmBundle(b);
        }
    }

    protected void handleFcmBundle(Bundle b) {
        // The flag is stored for every bundle passed in, before the type key is checked.
        sharedPref.putBoolean("from_notifications", true);
        if(!b.containsKey("type")) {
            return;
        }

        String type = b.getString("type");
        // Meta values arrive as strings and are parsed to ints, and an absent key becomes 0.
        // Example: type "RL", type_meta_1 "42", type_meta_2 "7" gives rl 42 and item 7, then
        // jumpToItemId 7 and goToPlayActivity(42).
        int rl = (b.containsKey("type_meta_1") ? Integer.parseInt(b.getString("type_meta_1")) : 0);
        int item = (b.containsKey("type_meta_2") ? Integer.parseInt(b.getString("type_meta_2")) : 0);
        // The session entry is written for every bundle that has a type, including types other
        // than RL.
        app.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("FCM", "").put("A","ON_CLICK").put("R", rl).put("I", item));

        // Only an "RL" notification with a non-zero list id goes on to open a list.
        if(!type.equals("RL") || rl == 0) {
            return;
        }

        // An item id of 0 leaves any earlier jumpToItemId as it was.
        if(item != 0) {
            app.jumpToItemId = item;
        }

        goToPlayActivity(rl);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The order of addFrag calls fixes the page positions 0, 1 and 2 that onCreate's tab setup
        // and onKeyUp depend on.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new Playlist(), "Playlist");
        adapter.addFrag(new Library(), "Library");
        adapter.addFrag(new Download(), "Download");
        viewPager.setAdapter(adapter);
    }
    /**
     * Keeps fragments and titles in two parallel lists indexed by page position; getItem hands
     * back the instance built in setupViewPager rather than creating one.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends to both lists together so index i in each refers to the same page; all calls
         * happen before setAdapter.
         */
        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
    }
    /**
     * Back is handled on key release. An open drawer closes first, otherwise the pager moves one
     * page left, and only page 0 finishes the activity. Example: from page 2, three presses go to
     * page 1, then page 0, then finish.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
            if(drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                } else {
                    finish();
                }
            }
        }

        // The superclass still receives every key-up, including the handled back key.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The default back handling is replaced by an empty body, so the back behaviour comes from
     * onKeyUp.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);

        // The language picker is the action view of the nav_lang menu item.
        MenuItem spinnerItem = menu.findItem(R.id.nav_lang);
        spinner = (Spinner) spinnerItem.getActionView();
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item_row, getResources().getStringArray(R.array.language_array));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_view);
        spinner.setAdapter(adapter);
        // The saved position is restored before the listener is attached.
        spinner.setSelection(sharedPref.getInt("Spinnerposition", 0));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Comparing with the saved position keeps the initial selection callback from
                // restarting the app. Example: saved 0, user picks 1, so appLang becomes "en", 1
                // is saved and the app relaunches.
                if (position != sharedPref.getInt("Spinnerposition")) {
                    // Positions index this array, so its order must match language_array: 0 is
                    // "hi" and 1 is "en".
                    final String[] lang = new String[]{"hi", "en"};
                    sharedPref.putString("appLang", lang[position]);
                    sharedPref.putInt("Spinnerposition", position);
                    Intent refresh = new Intent(HomeActivity.this, SplashActivity.class);
                    // CLEAR_TASK with NEW_TASK starts the splash screen in a fresh task. The
                    // process then exits, and on restart attachBaseContext applies the new
                    // language.
                    refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(refresh);
                    finish();
                    Runtime.getRuntime().exit(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        registration_on = menu.findItem(R.id.action_registration_on);
        registration_off = menu.findItem(R.id.action_registration_off);

        // Both registration items open the same screen; only their visibility depends on the
        // stored flag.
        if(sharedPref.getBoolean("isRegistered")){
            registration_on.setVisible(true);
            registration_off.setVisible(false);
        }
        else {
            registration_on.setVisible(false);
            registration_off.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == R.id.action_registration_off || id == R.id.action_registration_on){
            Intent intent = new Intent(this, UserRegistrationActivity.class);
            // Records the home screen as the registration screen's previous screen before
            // launching it.
            sharedPref.putString("prevScreen_status", "home");
            startActivity(intent);
            return true;
        }

        else if(id == R.id.action_refresh) {
            // Playing audio is paused and released before the app goes back through the splash
            // screen.
            if (app.emAudioPlayer.isPlaying()) {
                app.emAudioPlayer.pause();
                app.emAudioPlayer.release();
            }

            Intent refresh = new Intent(HomeActivity.this, SplashActivity.class);
            refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(refresh);
            finish();
            return true;
        }

        else if(id == R.id.tnc_settings) {
            Bundle bundle = new Bundle();
            // The terms and about URLs go through formRequestUrl, while the help URL below is
            // passed unchanged.
            bundle.putString("url", AppUtil.formRequestUrl(getApplicationContext(),getResources().getString(R.string.url_tnc)));
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            return true;
        }
        else if(id == R.id.help_settings) {
            Bundle bundle = new Bundle();
            bundle.putString("url", getResources().getString(R.string.url_help));
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            return true;
        }
        else if(id == R.id.aboutUs_tnc) {
            Bundle bundle = new Bundle();
            bundle.putString("url", AppUtil.formRequestUrl(getApplicationContext(),getResources().getString(R.string.url_aboutUs)));
            Intent intent = new Intent(this, WebviewActivity.class);
            // Unlike the other web page items, this one adds CLEAR_TOP to the webview intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every branch ends by returning true, and nothing here closes the drawer.
        if(id== R.id.nav_myProfile) {
            Intent intent = new Intent(this, UserRegistrationActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.nav_myStats) {
            Intent intent = new Intent(this, WebviewActivity.class);
            // The stats path is appended to the redirect base before formRequestUrl builds the
            // request URL.
            intent.putExtra("url", AppUtil.formRequestUrl(getApplicationContext(),getString(R.string.url_redirect)+"stats?"));
            startActivity(intent);
        }
        else if (id == R.id.nav_about){
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("url", AppUtil.formRequestUrl(getApplicationContext(), getString(R.string.url_aboutUs)));
            startActivity(intent);
        }

        else if (id == R.id.nav_share ){
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            // The invitation and the store link go in one EXTRA_TEXT.
            share.putExtra(Intent.EXTRA_TEXT, "मोबाइल वाणी एप्लिकेशन प्राप्त करें\n"
                    + "https://play.google.com/store/apps/details?id=org.torteren.mobilevaani&hl=en");
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, "Share with friends"));

        }

        else if(id == R.id.terms_conditions){
            Intent intent = new Intent(this,WebviewActivity.class);
            intent.putExtra("url","http://portal.example/v/#/1/legal");
            startActivity(intent);
        }
        else if (id == R.id.nav_notifications || id == R.id.nav_listeningHistory || id == R.id.nav_favorites) {

        }

        else if(id==R.id.nav_distributed_moderation) {
            String url = getString(R.string.url_distributed_moderation);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(8689955);
            CustomTabsIntent customTabsIntent = builder.build();
            // Opens the moderation page in a custom tab rather than in the app's webview.
            customTabsIntent.launchUrl(this, Uri.parse(AppUtil.formRequestUrl(getApplicationContext(),url)));
            return true;
        }

        else if(id==R.id.nav_how_to_use) {
            String url = app.localData.resourcesWrapper.tutorial_url;
            // An empty tutorial_url from the resources wrapper falls back to the bundled resource
            // URL.
            url = (url.isEmpty() ? getResources().getString(R.string.url_how_to_use_mobilevaani) : url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The view intent is limited to one package, so it resolves only when that app is
            // installed.
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return true;
        }

        return true;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Appends a resume entry and then posts the accumulated session data.
        app.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("METHOD", "ONRESUME"));
        AppUtil.postSessionData(getApplicationContext());
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Saves local data on every pause so entries added during the visit are persisted.
        app.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("METHOD", "ONPAUSE"));
        app.localData.save(getApplicationContext());
    }

    /**
     * Called from handleFcmBundle and again from its own fetch response. The first call may only
     * start a request, and the recursive call, with fresh cache data, opens the list.
     */
    public void goToPlayActivity(final int fResourceListId) {
        try {
            // Refetch the list when it is missing or its cached copy is older than ten minutes
            if (fResourceListId == 0 || app.localData.resourceListsMap.get(fResourceListId) == null || app.localData.resourceListsCacheMap.get(fResourceListId) == null || (new Date().getTime() - app.localData.resourceListsCacheMap.get(fResourceListId).getTime() > 600*1000)) {
                Toast.makeText(this, getString(R.string.updating_resourcelist), Toast.LENGTH_SHORT).show();
                // The list id is appended to the resourcelists path, for example 42 gives that
                // path followed by "42".
                final String requestString = getString(R.string.resourcelists) + Integer.toString(fResourceListId);
                String requestUrl = AppUtil.formRequestUrl(getApplicationContext(),requestString);
                StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, requestUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new Gson();
                            Log.wtf("YT", "RL | " + response);
                            ResourceList rl = gson.fromJson(response, ResourceList.class);
                            // A null result, an empty list or an id different from the one asked
                            // for is dropped without a message, so no recursion follows.
                            if (rl == null || rl.getItem_List().size() == 0 || fResourceListId != rl.getId()) {
                                return;
                            }

                            rl.removeNullsFromItems(getApplicationContext());
                            // The list and its timestamp are stored before recursing, so the next
                            // call passes the freshness check and takes the play branch instead of
                            // fetching again.
                            app.localData.resourceListsMap.put(fResourceListId, rl);
                            app.localData.resourceListsCacheMap.put(fResourceListId, new Date());
                            goToPlayActivity(fResourceListId);
                        } catch (Exception e) {
                            Toast.makeText(HomeActivity.this,getString(R.string.connection_error_1), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(HomeActivity.this,getString(R.string.connection_error_2), Toast.LENGTH_LONG).show();
                    }
                });
                // A 25-second timeout with zero retries, so a slow server produces a single error
                // toast.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        25000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Queued on the application's request queue; the callbacks above run once the
                // response arrives.
                app.getRequestQueue().add(stringRequest);
                // Returns at once; playback starts only from the recursive call in the response
                // handler.
                return;
            }

            app.currentResourceList = app.localData.resourceListsMap.get(fResourceListId);
            // A cached list with no items shows the list name with an error and opens nothing.
            if(app.currentResourceList.getItem_List().size() == 0) {
                Toast.makeText(HomeActivity.this, app.currentResourceList.getName() + ": " + getString(R.string.unable_to_enqueue_empty_queue), Toast.LENGTH_SHORT).show();
                return;
            }

            // The play queue is replaced with the list's items and the position is reset to the
            // first item.
            app.onPlayItems.clear();
            app.onPlayItems.addAll(app.currentResourceList.getItem_List());
            app.currentItemIndex = 0;
            Intent intent = new Intent(HomeActivity.this, AudioListActivity.class);
            // REORDER_TO_FRONT brings an existing audio list screen forward instead of stacking a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch(Exception e){
            Toast.makeText(HomeActivity.this,R.string.unable_to_enqueue,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored locale before onCreate, so layouts and strings
        // resolve in the chosen language.
        super.attachBaseContext(AppUtil.updateBaseContextLocale(newBase));
    }
}
