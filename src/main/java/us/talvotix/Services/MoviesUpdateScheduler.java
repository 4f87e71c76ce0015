/*
 * Re-arms a single repeating alarm by hand: onReceive starts MoviesUpdateService and then calls
 * nextSchedule, which clears any pending alarm and arms a new one. cancelSchedule stops the chain
 * by cancelling the PendingIntent that getOperationIntent rebuilds from the same request code and
 * action.
 */
package us.talvotix.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

/**
 * Receives the "us.talvotix.MOVIES_UPDATE" broadcast, starts the update service and re-arms
 * itself, so each delivery schedules the next one about 10 minutes later.
 */
public class MoviesUpdateScheduler extends BroadcastReceiver {
    /**
     * Request code that getOperationIntent uses for scheduling and cancelling alike, so cancel
     * matches the alarm that was armed.
     */
    private static final int REQUEST_CODE = 3998;

    public MoviesUpdateScheduler() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TalvoTix_LOG", "MoviesUpdateScheduler.class -> onReceive");
        // The service itself decides whether enough time has passed to fetch, so the alarm can
        // fire more often than data is actually refreshed.
        context.startService(new Intent(context, MoviesUpdateService.class));

        nextSchedule(context);
    }

    private void nextSchedule(final Context context) {
        Log.d("TalvoTix_LOG", "MoviesUpdateScheduler.class -> nextSchedule");

        PendingIntent operation = getOperationIntent(context);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clears any alarm still pending for this PendingIntent before arming a new one, keeping
        // at most one scheduled delivery.
        alarmManager.cancel(operation);
        Calendar calUpdater = Calendar.getInstance();
        calUpdater.add(Calendar.MILLISECOND, 600000); //10 minutes

        // Before KitKat plain set is exact. From KitKat set may be batched, hence setExact. From M
        // setExactAndAllowWhileIdle also fires during Doze, and RTC_WAKEUP wakes the device,
        // whereas RTC in the older branches waits until the device is awake.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC, calUpdater.getTimeInMillis(), operation);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC, calUpdater.getTimeInMillis(), operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calUpdater.getTimeInMillis(), operation);
        }
    }


    public static void cancelSchedule(final Context context) {
        Log.d("TalvoTix_LOG", "MoviesUpdateScheduler.class -> cancelSchedule");
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getOperationIntent(context));
    }

    private static PendingIntent getOperationIntent(final Context context) {
        // Broadcasts the "us.talvotix.MOVIES_UPDATE" action. With FLAG_ONE_SHOT the PendingIntent
        // can be sent only once.
        return PendingIntent.getBroadcast(context, REQUEST_CODE, new Intent("us.talvotix.MOVIES_UPDATE"), PendingIntent.FLAG_ONE_SHOT);
    }


}
