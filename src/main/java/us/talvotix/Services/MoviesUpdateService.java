/*
 * Runs a throttled refresh of movie data. Each start compares the current user's last sync time
 * with the clock and, when due, queues a GET_MOVIES errand for a 14-day range on a background
 * thread. The server reply comes back through afterServerResponse keyed by FULL_DATES_UPDATE. On
 * success it clears stored showtimes, records the new sync time, refreshes the movie lists and
 * posts an "UPDATE_DATE" event; in either case it then stops the service. State shared across runs
 * lives in the current UserModel.
 */
package us.talvotix.Services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;

import us.talvotix.Activities.Fragments.ContentMovies;
import us.talvotix.Controllers.MoviesController;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.LogModel;
import us.talvotix.Database.ShowtimesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.RequestCallback;
import us.talvotix.Utils.MessageEvent;

public class MoviesUpdateService extends Service implements RequestCallback {
    /**
     * Key sent with the errand and matched in afterServerResponse to route the reply back here.
     */
    private static final int FULL_DATES_UPDATE = 3997;

    /**
     * Binding hands local clients this same service instance through LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();

    private class LocalBinder extends Binder {
        public MoviesUpdateService getService() {
            return MoviesUpdateService.this;
        }
    }

    public MoviesUpdateService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TalvoTix_LOG", "MoviesUpdateService.class -> onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TalvoTix_LOG", "MoviesUpdateService.class -> onStartCommand()");
        // The last sync timestamp is moved back 30 seconds. For example, with getUpdateTime() at
        // 600000 and a last sync at T, the test below passes once now exceeds T + 570000, so a
        // ten-minute alarm that arrives slightly early still triggers a fetch.
        long synchronizedTime = UserModel.getCurrentUserModel().getSynchronizedTime() - (30 * 1000);
        long nowTime = System.currentTimeMillis();

        if (UserModel.getCurrentUserModel().getUpdateTime() + synchronizedTime < nowTime)
            updateMovies();

        // START_STICKY lets the system recreate the service after it is killed. The intent may
        // then be null, which is harmless because it is never read here.
        return START_STICKY;
    }

    private void updateMovies() {
        // Without a stored user location nothing is queued; the failure is only logged.
        if (TextUtils.isEmpty(UserModel.getCurrentUserModel().getUserLocation())) {
            Log.e("TalvoTix_LOG", "MoviesUpdateService.class -> updateMovies() -> broken");
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    HashMap<String, String> arguments = new HashMap<>();
                    // Range is today, formatted with the shared date format, plus 14 days forward.
                    arguments.put("startDate", Constants.getSimpleDateFormat().format(new Date(System.currentTimeMillis())));
                    arguments.put("days", String.valueOf(14));

                    // The reply arrives later in afterServerResponse with this service as callback
                    // and FULL_DATES_UPDATE as method key.
                    new Errand(
                            QueueManager.CallType.GET_MOVIES, //What method do return movie list
                            QueueManager.Action.REMOVE, //remove previous same Errand if exists
                            MoviesUpdateService.this, //callback
                            FULL_DATES_UPDATE,//method's KEY
                            arguments//parameters
                    );
                    Log.d("TalvoTix_LOG", "MoviesUpdateService.class -> updateMovies() -> an new errand is sent");
                    return null;
                }
            }.execute((Void) null);
        }

    }

    @Override
    public void afterServerResponse(int method, boolean result, String message) {
        // Only FULL_DATES_UPDATE is handled; any other key leaves the service running.
        switch (method) {
            case FULL_DATES_UPDATE:
                if (result) {
                    // Every stored showtime row is deleted before the sync time is recorded.
                    ShowtimesModel.deleteAll();

                    UserModel userModel = UserModel.getCurrentUserModel();
                    // The sync time advances only on success, so after a failure the next start is
                    // still due and retries.
                    userModel.setSynchronizedTime(System.currentTimeMillis());
                    userModel.save();

                    MoviesController controller = MoviesController.getInstance();
                    // Clears the full-update flag, hides the spinner and rebinds every adapter so
                    // screens show the fresh data.
                    controller.fullUpdateStatus(false);
                    ContentMovies.showSpinner(false);
                    controller.setAllAdapters();

                    //notify listener
                    EventBus.getDefault().post(new MessageEvent("UPDATE_DATE"));

                    LogModel.saveLog(LogModel.LEVEL.INFO, "MoviesUpdateService.class", "FULL_DATES_UPDATE is DONE");
                    Log.d("TalvoTix_LOG", "MoviesUpdateService.class -> updateMovies() -> FULL_DATES_UPDATE is DONE");
                } else {
                    // A failed reply is recorded in the log table and in logcat, and stored data
                    // is left untouched.
                    LogModel.saveLog(LogModel.LEVEL.ERROR, "MoviesUpdateService.class", "FULL_DATES_UPDATE is FALSE");
                    Log.e("TalvoTix_LOG", "MoviesUpdateService.class -> updateMovies() -> FULL_DATES_UPDATE is FALSE");
                }
                // The update has finished either way; the next alarm starts the service again.
                stopSelf();
                break;
        }
    }

    @Override
    public void onDestroy() {
        Log.d("TalvoTix_LOG", "MoviesUpdateService.class -> onDestroy()");
        super.onDestroy();
    }
}
