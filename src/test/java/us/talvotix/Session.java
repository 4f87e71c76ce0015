package us.talvotix;

import android.app.Activity;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Database.UserModel;

import static org.junit.Assert.assertTrue;

/**
 * A new user logged in the way the app does it: the login screen, "log in with Facebook", the
 * device's location, then the movies screen.
 */
public class Session {

    /** Los Angeles, where the local backend's theatres and users are. */
    public static final double LATITUDE = 34.0522;
    public static final double LONGITUDE = -118.2437;

    /**
     * The location is set before launch, so it is in place when the app starts.
     */
    public static MoviesActivity login() {
        AppDriver.setDeviceLocation(LATITUDE, LONGITUDE);
        AppDriver.launch();
        AppDriver.settle(1000);
        AppDriver.click(AppDriver.current, "btnLogin");
        AppDriver.until("the movies screen", 60000, () -> AppDriver.current instanceof MoviesActivity);
        Activity activity = AppDriver.settle(2000);
        // A non-empty server token shows the backend accepted the login.
        assertTrue(UserModel.getUserServerToken().length() > 0);
        return (MoviesActivity) activity;
    }
}
