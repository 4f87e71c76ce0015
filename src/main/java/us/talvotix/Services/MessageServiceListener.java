/*
 * Keeps the chat connection alive and turns incoming chat messages into notifications. A
 * main-thread Handler reruns a check every 20 minutes that reconnects chat when the network is up
 * and the user signed in through Facebook or Google. As a chat listener it hooks each new chat,
 * and for each message shows either a single-sender notification or a summary of all mates with
 * unread messages. Both use one shared notification id, so a newer one replaces the older. Sender
 * data and images load on AsyncTasks, and one reused NotificationCompat.Builder assembles every
 * notification.
 */
package us.talvotix.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Chat.ChatSystem;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Retrofit.Calls;
import us.talvotix.Utils.EmptyBroadcastReceiver;
import us.talvotix.Utils.TalvoTixSystem;
import us.talvotix.Utils.SmallUtilities;

@Keep
public class MessageServiceListener extends Service implements ChatManagerListener, ChatMessageListener {

    private final IBinder mBinder;
    /**
     * Created on first use by whichever path needs it; shared by both notification paths.
     */
    @Nullable private NotificationManager manager;
    /**
     * Single builder reused for every notification; getBuilder resets its fields and actions on
     * each call.
     */
    @Nullable private NotificationCompat.Builder mBuilder;
    private boolean isFirst = true;
    private Handler handler;
    private Runnable runnable;

    @Keep
    public MessageServiceListener() {
        this.mBinder = new LocalBinder();
    }

    @Keep
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Keep
    public class LocalBinder extends Binder {
        public MessageServiceListener getService() {
            return MessageServiceListener.this;
        }
    }

    @Keep
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 1200000 ms = 20 minutes between connection checks.
        checkConnection(1200000);
        return START_STICKY;
    }

    @Keep
    private void checkConnection(long time) {
        // Handler and runnable are created once and kept across starts; each call posts one more
        // delayed run.
        if (handler == null) {
            handler = new Handler(getMainLooper());
        }
        if (runnable == null) {
            runnable = () -> {
                TalvoTixSystem system = TalvoTixSystem.getInstance();
                UserModel userModel = UserModel.getCurrentUserModel();
                // Reconnects only with a network connection and a Facebook or Google sign-in;
                // otherwise the check just waits for the next round.
                if (TalvoTixSystem.InternetStatus.Connected == system.isNetworkConnected() &&
                        (userModel.isFacebookAuth() || userModel.isGoogleAuth())) {
                    TalvoTixSystem.getInstance().getChatConnection();
                }
                // The runnable reposts itself with the same delay whatever the outcome, so checks
                // go on until onDestroy removes them.
                handler.postDelayed(runnable, time);
            };
        }
        handler.postDelayed(runnable, time);
    }

    @Keep
    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message, which stops the repeating
        // check.
        handler.removeCallbacksAndMessages(null);
        ChatSystem.getInstance().stopConnection();
        super.onDestroy();
    }

    @Keep
    @Override
    public void chatCreated(Chat chat, boolean b) {
        // Each chat gets this service as its message listener, so every incoming message reaches
        // processMessage.
        chat.addMessageListener(this);
    }

    @Keep
    @Override
    public void processMessage(Chat chat, Message message) {
        UserModel userModel = UserModel.getCurrentUserModel();
        // Messages from the sender matching this value are not notified; an empty value lets every
        // sender with a body through.
        String percipient = userModel.getMateUidFromChat();
        String mateUid = message.getFrom().split("@")[0];
        if (!UserModel.getCurrentUserModel().isNotificationsOff()) {
            // A message is notified only with a non-empty body and a sender other than percipient,
            // or when percipient is empty.
            if( ( TextUtils.isEmpty(percipient) && ! TextUtils.isEmpty(message.getBody()) ) ||
                    (!TextUtils.isEmpty(percipient) && ! percipient.equals(mateUid) && ! TextUtils.isEmpty(message.getBody()))) {
                int mId = Constants.EXTRA.NOTIFICATIONS_ID;

                boolean isNotificationExist = false;
                // Active notifications can only be listed from M on; on older systems
                // isNotificationExist stays false, so a single-sender notification is always
                // shown.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    StatusBarNotification[] notifications = manager.getActiveNotifications();
                    if (notifications != null && notifications.length > 0) {
                        for (StatusBarNotification notification : notifications) {
                            if (mId == notification.getId()) {
                                isNotificationExist = true;
                                break;
                            }
                        }
                    }
                }
                if (isNotificationExist) {
                    List<MatesFromChat> matesWithUnread = ChatSystem.getListOfMatesForNotifications();
                    // With our notification already shown, more than one mate with unread messages
                    // gives a summary, exactly one gives a single-sender notification, and none
                    // shows nothing new.
                    if (matesWithUnread.size() > 1) {
                        showNotificationForAll(matesWithUnread);
                    } else if (matesWithUnread.size() == 1) {
                        showNotificationFromMate(message, mateUid);
                    }
                } else {
                    showNotificationFromMate(message, mateUid);
                }

            }
        } else {
            // With notifications off, a message with a body gives only a one-second vibration,
            // unless vibration is also off.
            if (!UserModel.getCurrentUserModel().isVibrateOff() && !TextUtils.isEmpty(message.getBody())) {
                TalvoTixSystem.vibrate(1000);
            }
        }
    }

    @Keep
    private void showNotificationFromMate(@NonNull final Message message,
                                          @NonNull final String mateUid) {
        // Messages from the user's own uid never produce a notification.
        if (!mateUid.equals(UserModel.getUserSocialUid())){
            new AsyncTask<Void, Void, Void>() {

                Bitmap matePhoto;
                String mateName;

                @Keep
                @Override
                protected Void doInBackground(Void... arg0) {
                    MatesFromChat matesModel = MatesFromChat.getModelIfExists(mateUid);
                    // The request is followed by a fixed 1.5-second wait and a second lookup, so a
                    // model that appears in that time is used; if none appears, a generic name and
                    // the app icon are used.
                    Calls.getInstance().getChatMate(mateUid);

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    matesModel = MatesFromChat.getModelIfExists(mateUid);
                    if (matesModel == null) {
                        mateName = "Friend from the MovieMate";
                        Drawable drawable = getResources().getDrawable(R.drawable.notification_icon);
                        assert drawable != null;
                        matePhoto = ((BitmapDrawable) drawable).getBitmap();
                    } else {
                        mateName = matesModel.getMateName();
                        // Photo order: small image, then large image, then a default chosen by
                        // gender, where anything but "male" gets the female image.
                        if (matesModel.getSmallUri() != null) {
                            matePhoto = getBitmapFromURL(matesModel.getSmallUri());
                        } else if (matesModel.getLargeUri() != null) {
                            matePhoto = getBitmapFromURL(matesModel.getLargeUri());
                        } else if ("male".equals(matesModel.getMateGender())) {
                            Drawable drawable = getResources().getDrawable(R.drawable.male);
                            assert drawable != null;
                            matePhoto = ((BitmapDrawable) drawable).getBitmap();
                        } else {
                            Drawable drawable = getResources().getDrawable(R.drawable.female);
                            assert drawable != null;
                            matePhoto = ((BitmapDrawable) drawable).getBitmap();
                        }
                    }
                    // A failed image download falls back to the app icon, as for an unknown mate.
                    if (matePhoto == null) {
                        matePhoto = ((BitmapDrawable) getResources().getDrawable(R.drawable.notification_icon)).getBitmap();
                    }
                    return null;
                }

                @Keep
                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the main thread after the background work; nothing is shown if the
                    // name or the photo is missing.
                    if (mateName != null && matePhoto != null) {
                        int mId = Constants.EXTRA.NOTIFICATIONS_ID;
                        if (manager == null)
                            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        Notification notification = getBuilder(matePhoto, mateName, message.getBody(),
                                message.getBody(), mateUid).build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        // The LED blinks one second on and one second off.
                        notification.ledARGB = 0xFFFF6600;
                        notification.ledOnMS = 1000;
                        notification.ledOffMS = 1000;
                        // The shared id makes this replace any notification already shown,
                        // including a summary.
                        manager.notify(mId, notification);
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        }
    }

    @Keep
    private void showNotificationForAll(final List<MatesFromChat> matesWithUnread) {
        if (manager == null)
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        new AsyncTask<Void, Void, String>() {

            String names = null;
            int counterMessages = 0;

            @Keep
            @Override
            protected String doInBackground(Void... params) {
                // Each mate with a non-empty last unread message adds a line of name, space and
                // message; mates without one are skipped.
                counterMessages = 0;
                String result = "";
                names = "";
                counterMessages = matesWithUnread.size();
                StringBuilder sbName = new StringBuilder();
                StringBuilder stringBuilderF = new StringBuilder();
                for (MatesFromChat model : matesWithUnread) {
                    String message = ChatMessageModel.getLastUnreadMessageIfExist(model.getMateSocialUid());
                    if (!TextUtils.isEmpty(message)) {
                        // A missing name falls back to the your_mate string.
                        String name = TextUtils.isEmpty(model.getMateName()) ? getString(R.string.your_mate) : model.getMateName();
                        stringBuilderF.append(name).append(", " );
                        Spannable string = new SpannableString(name + " ");
                        string.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sbName.append(string).append(message).append("\n");
                        result = sbName.toString();
                        // Drops the trailing ", ", e.g. "Ann, Bob, " becomes "Ann, Bob";
                        // recomputed after each added name.
                        names = stringBuilderF.substring(0, stringBuilderF.length() - 2);
                    }
                }
                return result;
            }

            @Keep
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // If no mate had an unread message, result stays empty and no summary is shown;
                // counterMessages counts the mates passed in, not messages.
                if (result != null && result.length() > 0 && counterMessages > 0 && names != null) {
                    int NOTIFICATION_ID = Constants.EXTRA.NOTIFICATIONS_ID;
                    Drawable drawable = getResources().getDrawable(R.drawable.notification_icon);
                    assert drawable != null;
                    Bitmap notifyIcon = ((BitmapDrawable) drawable).getBitmap();
                    String contentTitle = getString(R.string.you_have_new_messages);

                    // A null mateUid makes getBuilder add the chat-list reply instead of a
                    // per-mate one.
                    Notification notification = getBuilder(notifyIcon, contentTitle,
                            names, result, null).build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    notification.ledARGB = 0xFFFF6600;
                    notification.ledOnMS = 1000;
                    notification.ledOffMS = 1000;
                    manager.notify(NOTIFICATION_ID, notification);
                }
            }
        }.execute();
    }

    @Keep
    private NotificationCompat.Builder getBuilder(@NonNull Bitmap notifyIcon, @NonNull String contentTitle,
                                                  @NonNull String contentMessage, @NonNull String bigMessage,
                                                  String mateUid) {

        int mId = Constants.EXTRA.NOTIFICATIONS_ID;
        int color = getResources().getColor(R.color.orange_accent);

        // Because the builder is reused, every setter below must run on each call, or values from
        // the previous notification would remain.
        if (mBuilder == null)
            mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setTicker(getString(R.string.have_new_message));

        // Pattern {500, 500} means wait 500 ms, then vibrate 500 ms; null gives no vibration when
        // it is switched off.
        mBuilder.setVibrate(UserModel.getCurrentUserModel().isVibrateOff() ? null : new long[]{500, 500});

        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        mBuilder.setSmallIcon(R.drawable.task_logo);
        mBuilder.setColor(color);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentText(contentMessage);

        // Since every notification uses one id, reposting while one is shown does not sound or
        // vibrate again.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setLargeIcon(notifyIcon);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(bigMessage);
        bigText.setBigContentTitle(contentTitle);

        mBuilder.setStyle(bigText);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // Clear Buttons
        mBuilder.mActions.clear();

        Intent intentDismiss = new Intent(this, EmptyBroadcastReceiver.class);
        intentDismiss.putExtra("notificationId", mId);
        // One broadcast PendingIntent serves both as the swipe-away intent and as the CLOSE
        // button.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentDismiss,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setDeleteIntent(pendingIntent);
        mBuilder.addAction(R.drawable.icon_dismiss, getResources().getString(R.string.CLOSE), pendingIntent);

        if (mateUid != null) {

            // reply action opens the chat with this mate
            Intent newIntent = new Intent(this, MoviesActivity.class);
            newIntent.setAction("us.talvotix.CHAT_WITH_MATE");
            newIntent.putExtra("MATE_UID", mateUid);
            newIntent.putExtra("notificationId", mId);
            newIntent.putExtra("CHAT_SERVICE_SENDER", Constants.ACTION.CHAT_WITH_MATE.name());
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The CHAT_WITH_MATE action keeps this PendingIntent apart from the chat-list ones,
            // since matching uses component, action and request code but not extras;
            // FLAG_UPDATE_CURRENT writes the latest mate uid into it.
            PendingIntent pendingIntentM = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.addAction(R.drawable.icon_reply, getResources().getString(R.string.REPLY), pendingIntentM);
        } else {

            // reply action opens the chat list
            Intent newIntent = new Intent(this, MoviesActivity.class);
            newIntent.setAction("us.talvotix.CHAT_LIST");
            newIntent.putExtra("notificationId", mId);
            newIntent.putExtra("CHAT_SERVICE_SENDER", Constants.ACTION.CHAT_LIST.name());
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntentL = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.addAction(R.drawable.icon_reply, getResources().getString(R.string.REPLY), pendingIntentL);
        }

        // tapping the notification opens the chat list
        Intent newIntentStandart = new Intent(this, MoviesActivity.class);
        newIntentStandart.setAction("us.talvotix.CHAT_LIST");
        newIntentStandart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        newIntentStandart.putExtra("MATE_UID", mateUid);
        newIntentStandart.putExtra("notificationId", mId);
        newIntentStandart.putExtra("CHAT_SERVICE_SENDER", Constants.ACTION.CHAT_LIST.name());
        // When mateUid is null this matches the chat-list reply PendingIntent, extras being
        // ignored in matching; FLAG_UPDATE_CURRENT leaves it holding these extras.
        PendingIntent pendingIntentStandart = PendingIntent.getActivity(this, 0, newIntentStandart, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntentStandart);

        mBuilder.setAutoCancel(true);

        return mBuilder;
    }

    @Keep
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream, and finally disconnects the connection even
            // when decoding throws.
            try (InputStream input = connection.getInputStream()) {
                myBitmap = BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
            myBitmap = SmallUtilities.getCircleMaskedBitmapUsingPorterDuff(myBitmap, 200);
        } catch (IOException e) {
        }
        return myBitmap;
    }
}
