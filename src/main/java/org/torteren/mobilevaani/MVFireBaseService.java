package org.torteren.mobilevaani;

import android.content.Context;

import org.torteren.mobilevaani.helper.AppSharedPreference;

/**
 * Push messaging: the token saved for this install.
 */
public class MVFireBaseService {

    /**
     * The saved push token, or null when none is saved.
     */
    public static String getToken(Context context) {
        return AppSharedPreference.getInstance(context).getString("fcmToken", null);
    }
}
