/*
 * Holds the app-wide singleton that keeps a shared Context and ties together start-up, login
 * state, chat and per-movie interest. firstSystemInit stores the context and starts the Facebook
 * and image-loader libraries. Several methods read that static context, so it must be set first,
 * either there, through getStoreBox or through returnToLoginScreenIfNoInternet. getChatConnection
 * lazily builds the XMPP connection, the chat manager and the bound message service. logOut tears
 * these down, signs out of social providers, wipes the local tables and restarts MainActivity.
 * Interest toggles are written to DatesModel, queued as Errands and announced over EventBus.
 */
package us.talvotix.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import net.orange_box.storebox.StoreBox;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.roster.Roster;

import us.talvotix.BuildConfig;
import us.talvotix.Activities.MainActivity;
import us.talvotix.Chat.ChatActivity;
import us.talvotix.Chat.ChatSystem;
import us.talvotix.Chat.ChatUser;
import us.talvotix.Chat.LogInterface;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.DatesModel;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.MatesMoviesModel;
import us.talvotix.Database.MoviesModel;
import us.talvotix.Database.PictureModel;
import us.talvotix.Database.RecentlyViewedMates;
import us.talvotix.Database.ShowtimesModel;
import us.talvotix.Database.TheatresModel;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.IStoreBox;
import us.talvotix.R;
import us.talvotix.Services.MessageServiceListener;

/**
 * Initializing and working with systems
 */
public class TalvoTixSystem {
    /**
     * Created lazily by getInstance; the static fields below are shared no matter which instance
     * reads them.
     */
    private static TalvoTixSystem system = null;
    private static LogInterface logInterface;
    /**
     * Process-wide context used for system services, toasts and service binding; it stays null
     * until one of the setters runs.
     */
    private static Context systemContext;
    private IStoreBox storeBox;
    private static DisplayImageOptions options;
    private static ImageLoaderConfiguration imageLoaderConfiguration;
    /**
     * Cache of the user's stored sex, filled on the first getDefaultSex call and overwritten by
     * setDefaultSex.
     */
    private static Constants.SEX defaultSex;
    /**
     * Does nothing while no context is stored; time is passed to Vibrator.vibrate as milliseconds.
     */
    public static void vibrate(int time) {
        if (TalvoTixSystem.getInstance().getSystemContext() != null) {
            Vibrator v = (Vibrator) TalvoTixSystem.getInstance().getSystemContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(time);
        }
    }
    /**
     * The chat fields are filled lazily by getChatConnection and set back to null by logOut, so
     * the next getChatConnection rebuilds them for the new user.
     */
    private ChatManager chatManager;
    private ChatSystem chatSystem;
    private AbstractXMPPConnection connection;
    private Roster roster;
    private MessageServiceListener messageServiceListener;
    /**
     * Set when getChatConnection binds the message service and cleared by logOut after unbinding;
     * whether it is null decides if a bind is made again.
     */
    private ServiceConnection serviceConnection;

    private TalvoTixSystem() {
    }

    /**
     * Creates the single instance on the first call and returns that same one afterwards.
     */
    public static TalvoTixSystem getInstance() {
        if (system == null)
            system = new TalvoTixSystem();
        return system;
    }

    public static void setSystemContext(Context context) {
        systemContext = context;
    }

    public Context getSystemContext() {

        return systemContext;
    }


    /**
     * Must run before calls that read the system context; it stores the context as given, not its
     * application context, then starts the Facebook SDK and the image loader.
     */
    public static TalvoTixSystem firstSystemInit(Context context) {
        setSystemContext(context);
        FacebookSdk.sdkInitialize(context);
        ImageLoaderSystem.init(context);
        return TalvoTixSystem.getInstance();
    }

    /**
     * Builds a fresh StoreBox proxy for IStoreBox on each call and, as a side effect, replaces the
     * shared system context with this context's application context.
     */
    public IStoreBox getStoreBox(Context context) {
        storeBox = StoreBox.create(context,
                IStoreBox.class);
        TalvoTixSystem.setSystemContext(context.getApplicationContext());
        return storeBox;
    }

    public enum InternetStatus {
        Connected, Disconnected
    }

    /**
     * Reports Connected whenever the system names an active network; that network's own connected
     * state is not asked. Throws if no system context has been stored.
     */
    public InternetStatus isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) // connected to the internet
            return InternetStatus.Connected;
        else
            return InternetStatus.Disconnected;
    }


    /**
     * ActivityManager.TaskDescription - Additional description presented when
     * this task is visible in the Overview Task Manager.
     * Available from API 21 (Android 5.0).
     * */
    public void setTaskDescription(Activity activity) {
        Resources res = activity.getResources();
        // On releases before Lollipop nothing is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap task_icon = BitmapFactory.decodeResource(res, R.drawable.task_logo);
            ActivityManager.TaskDescription taskDesc =
                    new ActivityManager.TaskDescription(res.getString(R.string.app_name), task_icon, res.getColor(R.color.orange_dark_900));
            activity.setTaskDescription(taskDesc);
        }
    }

    public void logOut(final Activity activity) {
        // The current user model is read before clearDatabase runs, because the social flags and
        // the Google token used below come from this object after the tables are emptied.
        final UserModel userModel = UserModel.getCurrentUserModel();

        userModel.setSynchronizedTime(0L);
        userModel.save();

        // Stop the shared chat connection, then drop the cached chat objects so a later
        // getChatConnection starts over.
        ChatSystem.getInstance().stopConnection();

        chatManager = null;
        chatSystem = null;
        connection = null;
        roster = null;
        // Unbinding only when a bind was made avoids unbinding an unregistered connection, which
        // the platform rejects with an exception.
        if (serviceConnection != null) {
            getSystemContext().unbindService(serviceConnection);
            serviceConnection = null;
        }

        // Answers analytics
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Signed out")
                .putContentType("Users")
                .putContentId("users-01"));

        if (userModel.isFacebookAuth()) {
            LoginManager.getInstance().logOut();
        }

        if (userModel.isGoogleAuth()) {
            // clearToken does network work, so it runs off the main thread; failures are only
            // printed and logout continues.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        GoogleAuthUtil.clearToken(activity, userModel.getSocialToken());
                    } catch (GoogleAuthException | IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute((Void) null);
        }

        // Deletes every local table, including the user row saved just above.
        clearDatabase();

        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes the whole back stack so MainActivity starts as the only
        // screen; the LOG_OUT extra tells it this launch follows a sign-out.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("LOG_OUT", true);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Deletes all eleven local tables; clearDatabaseFromChangeLocation below removes only two of
     * them.
     */
    private static void clearDatabase() {
        ShowtimesModel.deleteAll();
        TheatresModel.deleteAll();
        DatesModel.deleteAll();
        MatesModel.deleteAll();
        MatesMoviesModel.deleteAll();
        PictureModel.deleteAll();
        UserModel.deleteAll();
        ChatMessageModel.deleteAll();
        MatesFromChat.deleteAll();
        MoviesModel.deleteAll();
        RecentlyViewedMates.deleteAll();
    }

    /**
     * Only showtimes and theatres are removed here; movies, dates, mates and user data stay.
     */
    public static void clearDatabaseFromChangeLocation() {
        ShowtimesModel.deleteAll();
        TheatresModel.deleteAll();
    }

    /**
     * Any non-zero duration gives a long toast, zero a short one.
     */
    public void showToast(String text, int duration) {
        // Toast.LENGTH_SHORT is 0 and LENGTH_LONG is 1, so passing either constant maps straight
        // through to the same toast length.
        if (duration != 0) {
            Toast.makeText(getSystemContext(), text, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getSystemContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public Constants.SEX getDefaultSex() {
        // A null stored value is not cached, so the model is read again on every call until a sex
        // is set.
        if (defaultSex == null) {
            defaultSex = UserModel.getCurrentUserModel().getDefaultSex();
        }
        return defaultSex;
    }

    /**
     * Updates the cache and persists the choice, also marking that the user has picked a theme.
     */
    public static void setDefaultSex(Constants.SEX sex) {
        defaultSex = sex;
        UserModel userModel = UserModel.getCurrentUserModel();
        userModel.setDefaultSex(sex);
        userModel.setWeHaveTheme(true);
        userModel.save();
    }

    /**
     * Fills the system context from the activity when it is missing, then shows a long no-internet
     * toast when offline; it starts no activity and returns nothing the caller can act on.
     */
    public void returnToLoginScreenIfNoInternet(Activity activity) {
        if (getSystemContext() == null) {
            setSystemContext(activity.getApplicationContext());
        }
        if (TalvoTixSystem.InternetStatus.Disconnected == isNetworkConnected()) {
            showToast(activity.getString(R.string.no_internet_connection), Toast.LENGTH_LONG);
        }
    }

    public void startChatWithMate(Activity activity, @NonNull String mateSocialUid) {
        // The connectivity check only warns; the chat screen is opened even when offline.
        returnToLoginScreenIfNoInternet(activity);

        startXmppChat(mateSocialUid, activity);
    }

    private void startXmppChat(String mateSocialUid, Activity activity) {
        ChatUser chatUser = new ChatUser();
        chatUser.userID = UserModel.getUserSocialUid();
        UserModel userModel = UserModel.getCurrentUserModel();
        // Mate details come from the locally stored chat mate with this social uid.
        MatesFromChat matesFromChat = MatesFromChat.getModelToUid(mateSocialUid);
        chatUser.name = userModel.getUserName() == null ? "" : userModel.getUserName();
        chatUser.avatarURL = userModel.getPhotoSmallUri();
        chatUser.pushToken = UserModel.getUserServerToken();
        chatUser.mateName = matesFromChat.getMateName();
        chatUser.mateId = matesFromChat.getMateSocialUid();
        // Avatar fallback goes small URI, else large URI, else the build's default avatar; for
        // example a null small URI and a set large URI give the large one.
        chatUser.mateAvatarURL = matesFromChat.getSmallUri() == null ? (matesFromChat.getLargeUri() == null ? BuildConfig.DEFAULT_AVATAR_URL : matesFromChat.getLargeUri()) : matesFromChat.getSmallUri();

        // darkTheme carries the sex enum's name, defaulting to WOMAN when the user has none
        // stored.
        if (UserModel.getCurrentUserModel().getDefaultSex() != null) {
            chatUser.darkTheme = UserModel.getCurrentUserModel().getDefaultSex().name();
        } else {
            chatUser.darkTheme = Constants.SEX.WOMAN.name();
        }

        ChatActivity.startChatActivity(activity, chatUser);
    }

    public void getChatConnection() {
        String socialUid = UserModel.getUserSocialUid();
        String token = UserModel.getUserServerToken();
        // Returns early, doing nothing, unless both the social uid and the server token are
        // non-empty.
        if (TextUtils.isEmpty(socialUid) || TextUtils.isEmpty(token)) {
            return;
        }
        if (chatSystem == null) {
            chatSystem = ChatSystem.getInstance();
        }
        if (connection == null) {
            connection = ChatSystem.getInstance().getConnection(socialUid, token);
        }
        // The chat manager is created once per login, so chatSystem is registered as a chat
        // listener only once.
        if (chatManager == null) {
            chatManager = ChatManager.getInstanceFor(connection);
            chatManager.addChatListener(chatSystem);
        }
        // Read once here, so a logOut that clears the field meanwhile leaves this task its own.
        final AbstractXMPPConnection connection = this.connection;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Connect and login happen only when not already connected, so repeated calls
                    // do not log in twice; errors are printed and swallowed.
                    if (connection != null && !connection.isConnected()) {
                        connection.connect();
                        connection.login();
                    }
                } catch (SmackException | IOException | XMPPException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute((Void) null);
        // The service is bound once, until logOut unbinds it.
        if (serviceConnection != null) return;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                MessageServiceListener.LocalBinder binder = (MessageServiceListener.LocalBinder) service;
                messageServiceListener = binder.getService();
                // The field is read at callback time; if logOut has cleared it in between, the
                // service is not registered as a listener.
                if (chatManager != null && messageServiceListener != null) {
                    chatManager.addChatListener(messageServiceListener);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                messageServiceListener = null;
            }
        };
        Intent intent = new Intent(getSystemContext(), MessageServiceListener.class);
        // BIND_AUTO_CREATE starts the service if needed, and the binding keeps it alive until
        // logOut unbinds it.
        getSystemContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Toggles the interest flag for the movie on the day of date, as formatted by the Constants
     * date format, and returns the new value; with no stored entry for that day nothing happens
     * and false is returned.
     */
    public static boolean setInterestedMovie(String rootId, long date, boolean sendMateNotify) {
        DatesModel datesModel = DatesModel.getModelForMovie(Constants.getSimpleDateFormat().format(new Date(date)), rootId);
        boolean interested = false;
        if (datesModel != null) {
            interested = !datesModel.isInterested();
            datesModel.setInterested(interested);
            datesModel.save();

            HashMap<String, String> arguments = new HashMap<>();
            arguments.put("ROOT_ID", rootId);
            arguments.put("DATE", Constants.getSimpleDateFormat().format(new Date(date)));
            arguments.put("INTERESTED", String.valueOf(interested));
            // The Errand is constructed and not stored, so anything it does happens in its
            // constructor; it carries the same day key and new value as the local save.
            new Errand(QueueManager.CallType.SET_INTERESTED, QueueManager.Action.DO_ALL,
                    null, 0, arguments);
            // CHANGE_INTERESTED carries the raw millisecond date, not the formatted day.
            EventBus.getDefault().post(new MessageEvent("CHANGE_INTERESTED", date));
            // Bulk callers pass false and post the mate-list update once themselves.
            if (sendMateNotify) {
                EventBus.getDefault().post(new MessageEvent("WE_NEED_UPDATE_MATES_LIST"));
            }
        }
        return interested;
    }

    public static void setInterestedFor14days(String rootId, boolean startValue) {
        Date start = new Date();
        DatesModel datesModel = DatesModel.getModelForMovie(Constants.getSimpleDateFormat().format(start), rootId);
        // Covers today plus 13 following days, stepping DAY_IN_MILLIS (24 h). Only days whose
        // current value equals startValue are toggled, so all end as !startValue. Mate-list
        // updates are suppressed per day and posted once after the loop.
        for (int i = 0; i < 14; i++) {
            if (datesModel != null && startValue == datesModel.isInterested()) {
                setInterestedMovie(rootId, start.getTime(), false);
            }
            start = new Date(start.getTime() + DateUtils.DAY_IN_MILLIS);
            datesModel = DatesModel.getModelForMovie(Constants.getSimpleDateFormat().format(start), rootId);
        }
        EventBus.getDefault().post(new MessageEvent("WE_NEED_UPDATE_MATES_LIST"));
    }

    /**
     * MAN gives the black theme; WOMAN and a null sex both give the light theme.
     */
    public int chooseTheme() {
        return Constants.SEX.MAN.equals(getDefaultSex()) ? R.style.AppTheme_BlackTheme : R.style.AppTheme_LightTheme;
    }

    public static int checkGooglePlayServiceAvailability(Context context) {
        // Success is kept only if the compiled-in library version is at least the version in the
        // app's resources; any non-success status is returned unchanged.
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (statusCode == ConnectionResult.SUCCESS && GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE >= context.getResources().getInteger(R.integer.google_play_services_version)) {
            statusCode = ConnectionResult.SUCCESS;
        } else if (statusCode == ConnectionResult.SUCCESS) {
            // installed services are older than the required version
            statusCode = 2;
        }
        return statusCode;
    }

    /**
     * Returns true only when Play services report SUCCESS; a dialog is shown only when the caller
     * asks for one and the user can resolve the error.
     */
    public boolean checkGooglePlayServices(boolean showGoogleDialog, Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result) && showGoogleDialog) {
                // The request code is passed back to the activity's result handler.
                googleAPI.getErrorDialog(activity, result, MainActivity.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Draws a one-pixel line under each RecyclerView item, in a color chosen by theme.
     */
    public static class Divider extends RecyclerView.ItemDecoration {
        private Paint mPaint;
        private int mColor;
        private int mHeight;

        public Divider(Context ctx, boolean isDarkTheme) {
            mColor = ContextCompat.getColor(ctx, isDarkTheme ? R.color.man_mates_divider : R.color.woman_gray_divider);
            mHeight = 1;

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColor);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves mHeight pixels below every item, the gap that onDraw paints into.
            outRect.set(0, 0, 0, mHeight);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Only attached children are drawn, so the lines follow the items as they scroll.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                c.drawRect(view.getLeft(), view.getBottom(), view.getRight(), view.getBottom() + mHeight, mPaint);
            }
        }
    }
}
