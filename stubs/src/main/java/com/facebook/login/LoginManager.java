/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager: login starts the stand-in FacebookActivity for
 * result; its result, forwarded to the CallbackManager, sets the current AccessToken/Profile and calls the callback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

/**
 * Login opens FacebookActivity for a result. The Callbacks manager, fed that result, sets the
 * current token and profile, then reports success or cancel. Unlike the SDK, the permissions are
 * ignored and onError is never called.
 */
public final class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((Callbacks) callbackManager).callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** The CallbackManager made by CallbackManager.Factory. */
    public static final class Callbacks implements CallbackManager {
        private FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK && data != null) {
                String user = data.getStringExtra("user");
                AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("token"), user));
                Profile.setCurrentProfile(new Profile(user));
                if (callback != null) {
                    callback.onSuccess(new LoginResult());
                }
            } else if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
    }
}
