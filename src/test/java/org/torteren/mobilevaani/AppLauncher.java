package org.torteren.mobilevaani;

import android.app.Activity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app from its launcher activity in Robolectric,
 * against the stand-in server already running, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestSupport.freshDevice();
        Activity home = TestSupport.launch(null);
        TabLayout tabs = home.findViewById(R.id.tabs);
        System.out.println("== " + home.getClass().getSimpleName() + ": " + home.getTitle());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            System.out.println("tab " + i + ": " + (tab.getText() != null ? tab.getText() : "(icon)"));
        }
        System.out.println("home feed:");
        for (String text : TestSupport.texts(home.findViewById(R.id.viewpager))) {
            System.out.println("  " + text);
        }
    }
}
