package us.talvotix.login;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import us.talvotix.Activities.MainActivity;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppDriver;
import us.talvotix.AppTest;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Server;
import us.talvotix.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in: Facebook, Google, the stored login, the terms, and the error paths. */
public class LoginTest extends AppTest {

    /** J02, J04: Facebook login sends the device's location to the backend and opens the movies. */
    @Test
    public void facebookLogin() {
        // A Google sign-in that never finished does not hold up the Facebook login.
        UserModel google = UserModel.getCurrentUserModel();
        google.setGoogleAuth(true);
        // The flag is saved before Session.login, so the Facebook login starts with it already
        // set.
        google.save();
        Session.login();
        UserModel user = UserModel.getCurrentUserModel();
        // The account exists on the server: a read with the user's own token answers 200.
        assertTrue(Server.call("GET", "users/" + user.getSocialUid(), user.getServerToken(), null).startsWith("200"));
        assertTrue(Server.log().contains("PUT /api/v1/users/" + user.getSocialUid() + " form={birthday="));
        assertEquals("Los Angeles, CA", user.getUserLocation());
    }

    /** J03: Google login through the account picker and a token. */
    @Test
    public void googleLogin() {
        // The position is set before launch, so the login flow finds one when it asks.
        AppDriver.setDeviceLocation(Session.LATITUDE, Session.LONGITUDE);
        Activity main = AppDriver.launch();
        AppDriver.settle(500);
        AppDriver.click(main, "btnGoogleLogin");
        AppDriver.settle(500);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The account picker is started for a result with this request code. The result below
        // comes back under the same code.
        assertEquals(104, picker.requestCode);
        // Pausing before the result and resuming after follows the real order: the screen is
        // paused under the picker, and onActivityResult comes before onResume.
        AppDriver.controller(main).pause();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        AppDriver.controller(main).resume();
        AppDriver.until("the movies screen", 60000, () -> AppDriver.current instanceof MoviesActivity);
        assertTrue(UserModel.getCurrentUserModel().isGoogleAuth());
        assertEquals("ann@example.com", UserModel.getCurrentUserModel().getGoogleAccountName());
    }

    /** J01, J62: a stored login resumes at the next start, with the chat account and a push token. */
    @Test
    public void storedLoginResumes() {
        // The first login stores the credentials. Launching again must reach the movies screen
        // without any click.
        Session.login();
        AppDriver.launch();
        AppDriver.until("the movies screen", 60000, () -> AppDriver.current instanceof MoviesActivity);
        assertTrue(UserModel.getCurrentUserModel().getGcmToken().length() > 0);
        // The chat login counts as done once the roster exists and the connection is
        // authenticated.
        AppDriver.until("the chat login", 30000, () -> us.talvotix.Chat.ChatSystem.getInstance().getRoster() != null
                && us.talvotix.Chat.ChatSystem.getInstance().getConnection("", "").isAuthenticated());
    }

    /** J06: the terms dialog shows the server's text. */
    @Test
    public void termsShowServerText() {
        Activity main = AppDriver.launch();
        AppDriver.settle(1000);
        AppDriver.click(main, "tvTermsTitle");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).toString().contains("Terms of Service (local test server)"));
    }

    /** J08: without a network the login screen says so, and logs in when the network comes back. */
    @Test
    public void loginWhenNetworkReturns() {
        Session.login();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network means offline. The earlier info is kept so it can be restored below.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity main = AppDriver.launch();
        AppDriver.settle(500);
        // The toast is compared with the string resource, so the check holds in any locale.
        assertEquals(main.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(main instanceof MainActivity);

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network info alone notifies no one. The broadcast, with a connected wifi
        // network, is what the login screen reacts to.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        AppDriver.until("the movies screen", 60000, () -> AppDriver.current instanceof MoviesActivity);
    }

    /** J04: with the location permission denied, the login still completes, without coordinates. */
    @Test
    public void deniedLocationStillLogsIn() {
        // This must be set before login, so the permission request is answered with a denial.
        AppDriver.grantPermissions = false;
        Session.login();
        // With no position read, latitude stays null rather than zero.
        assertEquals(null, UserModel.getCurrentUserModel().getLatitude());
    }

    /** A server error at POST users keeps the login screen and drops the stored credentials. */
    @Test
    public void serverErrorKeepsLoginScreen() {
        // A device user id the backend rejects, so POST users answers 400.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.facebook.sdk", Context.MODE_PRIVATE)
                .edit().putString("device_user", "not a valid id").commit();
        AppDriver.setDeviceLocation(Session.LATITUDE, Session.LONGITUDE);
        Activity main = AppDriver.launch();
        AppDriver.settle(500);
        AppDriver.click(main, "btnLogin");
        // String.valueOf turns a missing toast into "null" instead of throwing, so the wait keeps
        // polling.
        AppDriver.until("the error", 30000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("400"));
        AppDriver.settle(1000);
        assertTrue(AppDriver.current instanceof MainActivity);
        // An empty social uid is what is left once the stored credentials are dropped.
        assertEquals("", UserModel.getCurrentUserModel().getSocialUid());
        // J02: a second attempt with a good account logs in.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.facebook.sdk", Context.MODE_PRIVATE)
                .edit().putString("device_user", Long.toString(System.nanoTime())).commit();
        // The same screen is reused without a relaunch. The id from System.nanoTime is a new
        // account on every run.
        AppDriver.click(main, "btnLogin");
        AppDriver.until("the movies screen", 60000, () -> AppDriver.current instanceof MoviesActivity);
    }
}
