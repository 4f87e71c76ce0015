package us.talvotix.Utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import us.talvotix.Database.Constants;

/**
 * Dismisses the chat notification whose id comes in the "notificationId" extra (delete intent and
 * CLOSE action).
 */
public class EmptyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null; then nothing is dismissed.
        if (manager != null) {
            // Without the extra, the notification with id Constants.EXTRA.NOTIFICATIONS_ID is
            // cancelled.
            manager.cancel(intent.getIntExtra("notificationId", Constants.EXTRA.NOTIFICATIONS_ID));
        }
    }
}
