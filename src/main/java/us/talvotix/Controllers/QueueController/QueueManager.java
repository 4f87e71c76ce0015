/*
 * Runs queued Errands one at a time. addTaskToQueue appends an errand, first dropping older
 * same-type entries under REMOVE, and then calls startNextWork. startNextWork takes the head, sets
 * isDoing and dispatches the errand to a Calls method through beginWork. Calling workDoing(false)
 * frees the queue and starts the next errand. While work is active, startNextWork re-posts itself
 * every 100 ms on a main-looper handler.
 */
package us.talvotix.Controllers.QueueController;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

import us.talvotix.Retrofit.Calls;

public class QueueManager {

    public enum CallType {INIT_USER, UPDATE_USER, DELETE_USER,
        GET_MOVIES,  GET_SHOWTIMES, SET_INTERESTED,
        GET_MATES, SET_MATE_STATUS, GET_ONE_MATE,
        GET_PHOTOS, UPLOAD_PHOTO, REMOVE_PHOTO,
        UTILS_TEXTS, SEND_FEEDBACK}

    /**
     * DO_ALL keeps every queued errand; REMOVE replaces older ones of the same call type.
     */
    public enum Action {DO_ALL, REMOVE}

    /**
     * Created lazily on the first addTaskToQueue call.
     */
    private CopyOnWriteArrayList<Errand> tasksList;

    /**
     * True while a dispatched errand is in progress; set through workDoing.
     */
    private boolean isDoing;
    private Handler handlerCheckWork;
    private Runnable runnableCheckWork;


    private static QueueManager queueManager;

    private QueueManager()
    {
        if(handlerCheckWork == null)
        {
            // Main looper, so the retry runnable runs on the UI thread whichever thread enqueued.
            handlerCheckWork = new Handler(Looper.getMainLooper());
        }

        if (runnableCheckWork == null)
        {
            runnableCheckWork = new Runnable() {
                @Override
                public void run() {

                    // Clears any other pending posts of this runnable, so at most one retry stays
                    // scheduled.
                    handlerCheckWork.removeCallbacks(runnableCheckWork);
                    startNextWork();
                }
            };
        }

    }

    public static synchronized QueueManager getInstance()
    {
        if (queueManager == null)
        {
            queueManager = new QueueManager();
        }
        return queueManager;
    }

     public synchronized void workDoing(boolean active)
     {
         isDoing = active;
         // Ending work frees the queue and tries the next errand immediately.
         if (!active) {
             startNextWork();
         }
     }

    public synchronized void addTaskToQueue(@NonNull Errand errand, @NonNull Action action)
    {
        if (tasksList == null) {
                tasksList = new CopyOnWriteArrayList<>();
        }
        switch (action)
        {
            case REMOVE:
                // Drop older queued errands of the same call type before adding this one
                for (int i = 0; i < tasksList.size(); i ++) {
                    // For example, a queued GET_MOVIES from time 100 is dropped when one from time
                    // 200 arrives; i-- re-checks the element shifted into index i.
                    if (tasksList.get(i).getCallType() == errand.getCallType()
                        && tasksList.get(i).getTime() <= errand.getTime())
                    {
                        tasksList.remove(i);
                        i--;
                    }
                }
                tasksList.add(errand);
                break;
            case DO_ALL :
                tasksList.add(errand);
                break;

            default:
                tasksList.add(errand);
                break;
        }

        startNextWork();
    }


    public synchronized void startNextWork()
    {
        if (!isDoing)
        {
            if (tasksList != null && tasksList.size() != 0) {
                workDoing(true);
                // Takes the head, so errands run in insertion order.
                Errand work = tasksList.get(0);
                tasksList.remove(0);
                beginWork(work);
            }
            else
            {
                // Idle with nothing queued: cancels pending retries.
                handlerCheckWork.removeCallbacks(runnableCheckWork);
            }
        }
        else
        {
            // Busy: checks again in 100 ms.
            handlerCheckWork.postDelayed(runnableCheckWork, 100);
        }

    }

    private void beginWork(Errand errand)
    {
        Calls calls = Calls.getInstance();

        // Call types without a case here are taken off the queue without any request being made,
        // and the queue moves on.
        switch (errand.getCallType())
        {
            case INIT_USER :
                // Each call receives the manager, and most also receive the errand's callback and
                // code; SET_INTERESTED passes only the arguments.
                calls.userInit(QueueManager.getInstance(), errand.getCallback(), errand.getCode());
                break;

            case GET_MOVIES :
                calls.pullMovies(getInstance(), errand.getCallback(), errand.getCode(), errand.getArguments());
                break;

                case UPDATE_USER :
                    calls.putUpdateUser(QueueManager.getInstance(), errand.getCallback(), errand.getCode());
                    break;

            case GET_MATES:
                Calls.getInstance().pullMatesList(getInstance(), errand.getCallback(), errand.getCode(), errand.getArguments());
                break;

            case SET_INTERESTED:
                Calls.getInstance().setInterested(getInstance(), errand.getArguments());
                break;

            case DELETE_USER:
                calls.deleteUser(getInstance(), errand.getCallback(), errand.getCode());
                break;

            default:
                workDoing(false);
                break;
        }
    }
}
