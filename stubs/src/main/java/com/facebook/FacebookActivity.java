/*
 * Stand-in for the Facebook SDK's login screen (com.facebook.FacebookActivity): no UI and no Facebook service. It
 * signs in this device's local user at once (a numeric user id kept in SharedPreferences, a new token) and
 * returns RESULT_OK with both to the LoginManager request.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.UUID;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = FacebookSdk.prefs(this);
        String user = prefs.getString("device_user", null);
        if (user == null) {
            user = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString("device_user", user).apply();
        }
        setResult(RESULT_OK, new Intent().putExtra("user", user)
                .putExtra("token", UUID.randomUUID().toString().replace("-", "")));
        finish();
    }
}
