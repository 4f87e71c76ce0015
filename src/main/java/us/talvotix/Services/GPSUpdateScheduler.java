/*
 * Receiver that, on each broadcast it gets, replaces any pending alarm for LocationService with a
 * new one nine minutes ahead. cancelSchedule lets the service drop that alarm when it starts. Both
 * paths build the same PendingIntent, so cancel and set always act on one alarm.
 */
package us.talvotix.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.Log;

import java.util.Calendar;

@Keep
public class GPSUpdateScheduler extends android.content.BroadcastReceiver {

    /**
     * Request code of the service PendingIntent; cancel only matches an alarm whose PendingIntent
     * has this code and an equal Intent.
     */
    private static final int REQUEST_CODE = 3999;

    @Override
    @Keep
    public void onReceive(final Context context, final Intent intent) {

        Log.d("TalvoTix_LOG", "for LocationService.class -> GPSUpdateScheduler.class -> onReceive");

        doWork(context);

    }

    @Keep
    private void doWork(Context context) {
        Log.d("TalvoTix_LOG", "for LocationService.class -> GPSUpdateScheduler.class -> new schedule");

        PendingIntent operation = getOperationIntent(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first leaves at most one pending alarm, even when broadcasts arrive close
        // together.
        alarmManager.cancel(operation);

        // Schedule the next update.
        Calendar calUpdater = Calendar.getInstance();
        // 1000 * 60 * 9 = 540000 ms, so the service is due nine minutes from now by wall-clock
        // time.
        calUpdater.add(Calendar.MILLISECOND, (1000 * 60 * 9));

        // Schedule the alarm!
        final int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // Below KitKat, set is exact. From KitKat up to M, setExact with RTC does not wake a
        // sleeping device. From M on, RTC_WAKEUP with setExactAndAllowWhileIdle also fires while
        // the device is idle.
        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC, calUpdater.getTimeInMillis(), operation);
        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC, calUpdater.getTimeInMillis(), operation);
        } else if (SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calUpdater.getTimeInMillis(), operation);
        }
    }

    @Keep
    public static void cancelSchedule(Context context) {
        Log.d("TalvoTix_LOG", "for LocationService.class -> GPSUpdateScheduler.class -> cancelSchedule");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getOperationIntent(context));
    }

    @Keep
    private static PendingIntent getOperationIntent(Context context) {
        return PendingIntent.getService(context, REQUEST_CODE,
                new Intent(context, LocationService.class), PendingIntent.FLAG_ONE_SHOT);
    }
}
