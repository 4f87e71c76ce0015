package us.talvotix.profile;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import us.talvotix.Activities.ProfileActivity;
import us.talvotix.AppDriver;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Server;
import us.talvotix.Session;

/** A new user's profile screen, worked as the user works it: tabs, dialogs and their buttons. */
class Profile {

    /** Logs a new user in and taps "Profile" on the movies screen. */
    static ProfileActivity open() {
        Session.login();
        AppDriver.click(AppDriver.current, "btnProfile");
        // Waits for the app to settle and returns the activity then on top.
        return (ProfileActivity) AppDriver.settle(1500);
    }

    /**
     * As the tests use them, 0 is the profile values, 1 the pictures and 2 the settings.
     */
    static void tab(int position) {
        ((TabLayout) AppDriver.current.findViewById(R.id.tab_layout)).getTabAt(position).select();
        AppDriver.settle(1000);
    }

    static String text(int id) {
        return ((TextView) AppDriver.current.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog on top and lets the app run. */
    static void press(int which) {
        // Handles both the platform and the support AlertDialog. Any other dialog type fails the
        // cast.
        Dialog d = dialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        AppDriver.settle(1000);
    }

    /** The backend's log line of a request to the user's own account path with all the parts, once it came. */
    static String sent(String request, String... parts) {
        // This is a one-element array so the lambda can store the matching line.
        String[] line = new String[1];
        AppDriver.until(request + " with " + String.join(", ", parts), 30000, () -> {
            for (String l : Server.log().split("\n")) {
                // The leading space anchors the request text. Callers end it with a space, so
                // "users/7 " does not match "users/71".
                boolean all = l.contains(" " + request);
                for (String p : parts) {
                    all &= l.contains(p);
                }
                // When several lines match, the last one wins.
                if (all) {
                    line[0] = l;
                }
            }
            return line[0] != null;
        });
        return line[0];
    }

    static String me() {
        return "users/" + UserModel.getUserSocialUid();
    }
}
