/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil: no Google service. A token is made
 * once per account and kept in the app's SharedPreferences until clearToken.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike Play services, getToken ignores scope and asks no server, returning one random token
 * stored per account name; clearToken deletes each entry equal to it.
 */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(accountName, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(accountName, token).apply();
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token)
            throws GoogleAuthException, IOException {
        SharedPreferences prefs = prefs(context);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getValue().equals(token)) {
                prefs.edit().remove(e.getKey()).apply();
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gms.auth", Context.MODE_PRIVATE);
    }
}
