/*
 * Builds movie list adapters for up to fourteen day fragments and runs full movie refreshes, both
 * by enqueuing Errands and waiting for their responses. Each day fragment is registered in a
 * static slot array, and a MakeMoviesAdapter task builds its adapter off the main thread. If the
 * local data for that day is empty, the task requests one day from the server before building
 * again. A full update clears showtimes, requests fourteen days, then clears the update flag,
 * hides the spinner, rebuilds every registered slot and posts UPDATE_DATE. The synchronized
 * isUpdate flag stops fullUpdateAfterChangeLocation from starting a second full update while one
 * is running.
 */
package us.talvotix.Controllers;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.os.AsyncTaskCompat;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;

import us.talvotix.Activities.Fragments.ContentMovies;
import us.talvotix.Activities.Fragments.ContentMoviesForDate;
import us.talvotix.Adapters.MoviesAllAdapter;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.DatesModel;
import us.talvotix.Database.ShowtimesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.RequestCallback;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;

public class MoviesController implements RequestCallback {

    /**
     * Single controller instance, created on the first getInstance call.
     */
    private static MoviesController moviesController;

    /**
     * Number of day slots and the days argument of a full update; MakeMoviesAdapter clamps
     * positions into 0..13.
     */
    private static final int MAXDAYS = 14;

    /**
     * Request codes carried by each Errand and matched in the afterServerResponse switches to tell
     * responses apart.
     */
    private static final int
            UPDATE_USER = 4990,
            FULL_DATES_UPDATE = 4992,
            ONE_DAY_UPDATE = 4993;

    /**
     * Static slot array indexed by day order; onPostExecute reads a slot to find the fragment that
     * receives the adapter.
     */
    private static ContentMoviesForDate [] daysList = new ContentMoviesForDate[MAXDAYS];

    /**
     * Read and written only through the synchronized fullUpdateStatus.
     */
    private boolean isUpdate = false;

    //-------------------------------------------------------------------------------------------
    // CONSTRUCTOR...
    //-------------------------------------------------------------------------------------------
    private MoviesController() {
    }

    public static MoviesController getInstance()
    {
        if (moviesController == null) {
            moviesController = new MoviesController();
        }
        return moviesController;
    }

    //-------------------------------------------------------------------------------------------
    // SETS AND GETS...
    //-------------------------------------------------------------------------------------------
    private void setFragment (int order, ContentMoviesForDate fragment)
    {
        // An order outside 0..13, such as 14 or -1, leaves the array unchanged, but getAdapter
        // still starts a task whose position is clamped to 13 or 0.
        if(order >= 0 && order < daysList.length)
        {
            daysList[order] = fragment;
        }
    }

    public void getAdapter(int order,
                           @NonNull ContentMoviesForDate contentMovies,
                           long dateReq)
    {
        // Registers the fragment before the task starts, so onPostExecute finds it in
        // daysList[order].
        setFragment(order, contentMovies);
        // executeParallel uses the thread pool, so day tasks that block while polling do not wait
        // behind one another.
        AsyncTaskCompat.executeParallel(new MakeMoviesAdapter(order, dateReq), (Void) null);
    }

    //-------------------------------------------------------------------------------------------
    // INIT METHODS...
    //-------------------------------------------------------------------------------------------
    private void isTimeToSynchronize()
    {
        long updateInterval = UserModel.getCurrentUserModel().getSynchronizedTime();
        long currentTime = (new Date()).getTime();

        // If the update time plus the synchronized time is less than current time, do update...
        if(UserModel.getCurrentUserModel().getUpdateTime() + updateInterval < currentTime)
        {
            // Raises the flag before the delay, so fullUpdateAfterChangeLocation cannot start a
            // second full update in the meantime.
            fullUpdateStatus(true);
            // Waits one second off the main thread, then enqueues the UPDATE_USER errand from
            // onPostExecute on the main thread.
            AsyncTask<Void, Void, Void> start = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Constructing an Errand enqueues it, and UPDATE_USER identifies the reply in
                    // afterServerResponse below.
                    Errand task = new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL, MoviesController.this, UPDATE_USER);
                }
            };
            AsyncTaskCompat.executeParallel(start, (Void) null);
        }
    }


    @Override
    public void afterServerResponse(int messageType, boolean status, String reason) {
        switch (messageType)
        {
            case UPDATE_USER:
                if (status) {
                    TalvoTixSystem.clearDatabaseFromChangeLocation();
                }
                AsyncTaskCompat.executeParallel(new MoviesFullUpdate(), (Void) null);
                break;

        }
    }

    //-------------------------------------------------------------------------------------------
    // RELOAD ALL...
    //-------------------------------------------------------------------------------------------
    public void setAllAdapters() {
        // Rebuilds the adapter for each filled slot using that fragment's own date; empty slots
        // are skipped.
        for(int i = 0;i < daysList.length; i ++)
        {
            if(daysList[i] != null) {
                AsyncTaskCompat.executeParallel(new MakeMoviesAdapter(i, daysList[i].getDate()), (Void) null);
            }
        }
    }

    /**
     * Passing null only reads the flag; a non-null value is stored first, then returned.
     */
    public synchronized boolean fullUpdateStatus(Boolean status)
    {
        if(status != null) {
            isUpdate = status;
        }
        return isUpdate;
    }

    //-------------------------------------------------------------------------------------------
    // METHODS...
    //-------------------------------------------------------------------------------------------
    public void fullUpdateAfterChangeLocation () {

        // Does nothing while a full update is running, for example one raised by
        // isTimeToSynchronize.
        if(!fullUpdateStatus(null)) {

            fullUpdateStatus(true);
            AsyncTaskCompat.executeParallel(new MoviesFullUpdate(), (Void) null);
        }
    }

    @NonNull
    private HashMap<String,String> prepareArguments(int maxDays, long dateReq) {
        HashMap<String, String> arguments = new HashMap<>();
        arguments.put("startDate", Constants.getSimpleDateFormat().format(new Date(dateReq)));
        arguments.put("days", String.valueOf(maxDays));
        return arguments;
    }

    //-------------------------------------------------------------------------------------------
    // BACKGROUNDS...
    //-------------------------------------------------------------------------------------------
    private class MoviesFullUpdate extends AsyncTask<Void, Void, Void> implements RequestCallback {

        /**
         * Reference to this task, passed to the Errand as its callback.
         */
        private MoviesFullUpdate workObject;
        /**
         * Written in afterServerResponse and read by the polling loop in doInBackground; volatile
         * makes the write visible to the polling thread.
         */
        private volatile boolean result = false;

        MoviesFullUpdate() {
            workObject = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Deletes cached showtimes before requesting fresh ones.
            ShowtimesModel.deleteAll();
            // REMOVE drops queued GET_MOVIES errands created no later than this one before adding
            // it.
            Errand go = new Errand(QueueManager.CallType.GET_MOVIES, QueueManager.Action.REMOVE, workObject, FULL_DATES_UPDATE, prepareArguments(MAXDAYS, System.currentTimeMillis()));
            // The loop ends only when afterServerResponse sets result, checking every 200 ms.
            while (!result)
            {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Clears the flag on the main thread so later full updates can start.
            fullUpdateStatus(false);
            ContentMovies.showSpinner(false);
            setAllAdapters();
            EventBus.getDefault().post(new MessageEvent("UPDATE_DATE"));
        }

        @Override
        public void afterServerResponse(int messageType, boolean status, String reason) {
            switch (messageType)
            {
                // Success stores the current time as the synchronized time and saves the user;
                // failure deletes stored dates; both then release the waiting loop.
                case FULL_DATES_UPDATE:
                    if (status) {
                        UserModel userModel = UserModel.getCurrentUserModel();
                        userModel.setSynchronizedTime(System.currentTimeMillis());
                        userModel.save();

                    }
                    else {
                        DatesModel.deleteAll();
                    }
                    result = true;
                    break;

            }
        }
    }

    /**
     * Builds the adapter for one day slot, asking the server for that day when no local data
     * exists, and hands the result to the slot's fragment.
     */
    private class MakeMoviesAdapter extends AsyncTask<Void, Void, MoviesAllAdapter> implements RequestCallback {

        private int position;
        private long date;
        private final MakeMoviesAdapter workObject;
        private volatile boolean result = false;

        MakeMoviesAdapter(int position, long date) {
            // Clamps the slot index, so 20 becomes 13 and -3 becomes 0.
            if(position >= 0) {
                this.position = (position < MAXDAYS) ? position : MAXDAYS -1;
            }
            else
            {
                this.position = 0;
            }
            this.date = date;
            this.workObject = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MoviesAllAdapter doInBackground(Void... params) {

            MoviesAllAdapter adapter = new MoviesAllAdapter(date);

            // Contacts the server only when the adapter built from stored data has no items.
            if(adapter.getCount() == 0) {
                Errand go = new Errand(QueueManager.CallType.GET_MOVIES, QueueManager.Action.DO_ALL, workObject, ONE_DAY_UPDATE, prepareArguments(1, date));

                while (!result)
                {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Rebuilt after the reply so it reads whatever the one-day request stored.
                adapter = new MoviesAllAdapter(date);
            }

            return adapter;

        }

        @Override
        protected void onPostExecute(MoviesAllAdapter o) {
            super.onPostExecute(o);

            // Reads the slot at completion time, so the fragment registered there last receives
            // the adapter.
            ContentMoviesForDate contentMovies = daysList[position];
            if(contentMovies != null && o != null) {

                contentMovies.setAdapter(o);
            }
            else {
                // With no fragment in the slot or no adapter, subscribers get STOP_MOVIES_UPDATE
                // instead.
                EventBus.getDefault().post(new MessageEvent("STOP_MOVIES_UPDATE"));
            }
        }

        @Override
        public void afterServerResponse(int messageType, boolean status, String reason) {
            switch (messageType)
            {
                case ONE_DAY_UPDATE:
                    // Refreshes the dates list and releases the wait whatever the status.
                    ContentMovies.updateDatesAdapter();
                    result = true;
                    break;

            }
        }
    }
}
