package org.torteren.mobilevaani;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        System.out.println("== " + home.getClass().getSimpleName() + ": " + toolbar.getTitle());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            System.out.println("tab " + i + ": " + (tab.getText() != null ? tab.getText() : "(icon)"));
        }
        for (Fragment page : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            System.out.println("== " + page.getClass().getSimpleName());
            for (String text : TestSupport.texts(page.getView())) {
                System.out.println("  " + text);
            }
        }
    }
}
