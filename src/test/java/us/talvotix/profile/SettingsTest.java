/*
 * Tests the settings tab, opened fresh by settings(): the theme switch, feedback, the log view,
 * log-out and account deletion. Checks combine the UI, the ActiveAndroid tables counted through
 * rows(), Robolectric shadows of alarms and services, and the backend's log through Profile.sent.
 * For log-out, CLEARED lists the tables that must be empty afterwards. The log table is not in
 * that list; it is checked on its own and may only grow.
 */
package us.talvotix.profile;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import us.talvotix.Activities.LogView;
import us.talvotix.Activities.MainActivity;
import us.talvotix.Activities.ProfileActivity;
import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.BuildConfig;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.DatesModel;
import us.talvotix.Database.LogModel;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.MatesMoviesModel;
import us.talvotix.Database.MoviesModel;
import us.talvotix.Database.PictureModel;
import us.talvotix.Database.RecentlyViewedMates;
import us.talvotix.Database.ShowtimesModel;
import us.talvotix.Database.TheatresModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Server;
import us.talvotix.Services.MessageServiceListener;
import us.talvotix.Services.MoviesUpdateService;
import us.talvotix.Utils.TalvoTixSystem;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J48, J51, J53-J55: the settings tab. */
public class SettingsTest extends AppTest {

    private static ProfileActivity settings() {
        ProfileActivity profile = Profile.open();
        Profile.tab(2);
        return profile;
    }

    @Test
    public void themeSwitchReopensTheProfileInTheDarkTheme() {
        ProfileActivity light = settings();
        AppDriver.click(light, "switchTheme");
        // The switch must create a new profile instance; settle returns whichever activity is
        // current.
        ProfileActivity dark = (ProfileActivity) AppDriver.settle(1500);
        assertNotSame(light, dark);
        // The new instance reopens on the settings page, index 2.
        assertEquals(2, ((ViewPager) dark.findViewById(R.id.pager)).getCurrentItem());
        SwitchCompat switchTheme = (SwitchCompat) dark.findViewById(R.id.switchTheme);
        assertTrue(switchTheme.isChecked());
        // the settings tab is dark too
        assertEquals(dark.getResources().getColor(R.color.man_movie_details_background),
                ((ColorDrawable) ((View) switchTheme.getParent().getParent()).getBackground()).getColor());
        // The switch text takes the light grey colour of the dark theme.
        assertEquals(dark.getResources().getColor(R.color.CCCCCC), switchTheme.getCurrentTextColor());
        // The profile tab's content gets the same dark background.
        Profile.tab(0);
        assertEquals(dark.getResources().getColor(R.color.man_movie_details_background),
                ((ColorDrawable) dark.findViewById(R.id.scrollViewContent).getBackground()).getColor());
        // The app's theme choice now gives the black theme, and the default sex reads MAN.
        assertEquals(R.style.AppTheme_BlackTheme, TalvoTixSystem.getInstance().chooseTheme());
        assertEquals(Constants.SEX.MAN, UserModel.getCurrentUserModel().getDefaultSex());
    }

    @Test
    public void feedbackIsSent() {
        settings();
        AppDriver.click(AppDriver.current, "btnFeedback");
        // The uid in the text ties the log line to this run's user.
        String text = "Great app, " + UserModel.getUserSocialUid();
        ((EditText) Profile.dialog().findViewById(R.id.edit_text_feedback)).setText(text);
        Profile.press(BUTTON_POSITIVE);
        // Waits for a single log line holding the POST, the body and a 200 status before looking
        // for the thanks toast.
        Profile.sent("POST /api/v1/utils/feedback ", "body=" + text, "-> 200");
        AppDriver.until("the thanks", 10000, () -> AppDriver.current.getString(R.string.your_feedback_has_sent)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logViewListsTheAppsRequests() {
        settings();
        AppDriver.click(AppDriver.current, "btnLog");
        AppDriver.settle(1000);
        // The log view must list at least one request or response line, marked "-->" or "<--",
        // that contains the API base URL.
        AppDriver.until("the log", 10000, () -> AppDriver.current instanceof LogView
                && AppDriver.texts(AppDriver.current).stream().anyMatch(t -> t.matches("(-->|<--) .*" + BuildConfig.BASE_URL_API + ".*")));
        assertTrue(AppDriver.texts(AppDriver.current).contains("HTTP"));
    }

    private static int rows(Class<? extends Model> table) {
        // Counts by loading every row of the table.
        return new Select().from(table).execute().size();
    }

    /**
     * Tables that must be empty after log-out.
     */
    private static final Class<? extends Model>[] CLEARED = new Class[]{ShowtimesModel.class, TheatresModel.class,
            DatesModel.class, MatesModel.class, MatesMoviesModel.class, PictureModel.class, ChatMessageModel.class,
            MatesFromChat.class, MoviesModel.class, RecentlyViewedMates.class};

    @Test
    public void logOutClearsTheDataSignsOutAndStopsTheServices() {
        settings();
        // Gives the chat tables rows, so that empty tables after log-out show they were cleared.
        MatesFromChat.getModelToUid("u1");
        RecentlyViewedMates.setRecentlyViewed("u1");
        assertTrue(rows(MatesFromChat.class) > 0 && rows(MoviesModel.class) > 0 && AccessToken.getCurrentAccessToken() != null);
        Context app = RuntimeEnvironment.getApplication();
        // Keeps the running service instances; after log-out the same lookup must return other
        // instances.
        Service messages = AppDriver.service(new Intent(app, MessageServiceListener.class)).get();
        Service movies = AppDriver.service(new Intent(app, MoviesUpdateService.class)).get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Alarms must be scheduled before log-out, so their absence afterwards shows they were
        // cancelled.
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        // Log row count before log-out; afterwards it may grow but not shrink.
        int log = rows(LogModel.class);

        AppDriver.click(AppDriver.current, "btnLogOut");
        // Log-out ends on the login screen with its login button shown.
        assertTrue(AppDriver.settle(3000) instanceof MainActivity);
        assertTrue(AppDriver.current.findViewById(R.id.btnLogin).isShown());
        for (Class<? extends Model> table : CLEARED) {
            assertEquals(table.getSimpleName(), 0, rows(table));
        }
        assertTrue(rows(LogModel.class) >= log);
        // Both the backend token and the Facebook access token are gone.
        assertTrue(TextUtils.isEmpty(UserModel.getUserServerToken()));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNotSame(messages, AppDriver.service(new Intent(app, MessageServiceListener.class)).get());
        assertNotSame(movies, AppDriver.service(new Intent(app, MoviesUpdateService.class)).get());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A fresh launch also lands on the login screen.
        AppDriver.launch();
        assertTrue(AppDriver.settle(3000) instanceof MainActivity);
    }

    @Test
    public void deletedAccountIsGoneFromTheBackendAndTheChatServer() {
        settings();
        // Kept before deletion, since the stored token is cleared afterwards.
        String uid = UserModel.getUserSocialUid(), token = UserModel.getUserServerToken();
        AppDriver.click(AppDriver.current, "btnDeleteAccount");
        // Waits for the backend's DELETE with a 200, then for the chat server's user removal with
        // exit status 0.
        Profile.sent("DELETE /api/v1/users/" + uid + " ", "-> 200");
        Profile.sent("prosodyctl deluser " + uid + "@localhost -> 0");
        assertTrue(AppDriver.settle(3000) instanceof MainActivity);
        // The old token is now refused with 401.
        assertTrue(Server.call("GET", "users/" + uid, token, null).startsWith("401"));
        assertTrue(TextUtils.isEmpty(UserModel.getUserServerToken()));
    }
}
