/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk: no Facebook service. It keeps the signed-in local user
 * of this device in SharedPreferences and restores the current AccessToken/Profile from there, as the SDK's cache.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {
    private static volatile Context sContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
        SharedPreferences prefs = prefs(sContext);
        String token = prefs.getString("token", null);
        String user = prefs.getString("user", null);
        AccessToken.setCurrentAccessToken(token == null ? null : new AccessToken(token, user));
        Profile.setCurrentProfile(token == null ? null : new Profile(user));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.facebook.sdk", Context.MODE_PRIVATE);
    }

    static void store(AccessToken token) {
        // Before sdkInitialize this skips saving, where the real SDK throws because it is not
        // initialized.
        if (sContext != null) {
            prefs(sContext).edit().putString("token", token == null ? null : token.getToken())
                    .putString("user", token == null ? null : token.getUserId()).apply();
        }
    }
}
