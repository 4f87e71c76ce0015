/*
 * Holds one queued server request: its call type, queue action, creation time, callback, integer
 * code and string arguments. The fullest constructor enqueues the object in the QueueManager
 * singleton, so creating an Errand is enough to schedule it. The shorter constructors chain to it
 * with a null callback, code 0 and null arguments.
 */
package us.talvotix.Controllers.QueueController;

import android.support.annotation.NonNull;

import java.util.Date;
import java.util.HashMap;

import us.talvotix.Interfaces.RequestCallback;

public class Errand {
    private QueueManager.CallType callType;
    private QueueManager.Action action;
    /**
     * Set at construction; QueueManager compares it when REMOVE drops older errands.
     */
    private Date timestamp;
    private RequestCallback callback;
    private int code;
    private HashMap<String,String> arguments;

    public Errand(@NonNull QueueManager.CallType callType, @NonNull QueueManager.Action action){
        this(callType, action, null);
    }

    public Errand(@NonNull QueueManager.CallType callType, @NonNull QueueManager.Action action, RequestCallback callback){
        this(callType, action, callback, 0);
    }

    public Errand(@NonNull QueueManager.CallType callType, @NonNull QueueManager.Action action, RequestCallback callback, int code) {
        this(callType, action, callback, code, null);
    }

    public Errand(@NonNull QueueManager.CallType callType, @NonNull QueueManager.Action action, RequestCallback callback, int code, HashMap<String,String> arguments){
        this.callType = callType;
        this.action = action;
        timestamp = new Date();
        this.callback = callback;
        this.code = code;
        // Null arguments become an empty map, so getArguments never returns null.
        this.arguments = arguments != null ? arguments : new HashMap<String, String>();

        // Runs last, once every field is set, because addTaskToQueue reads the call type and time
        // and may dispatch the errand at once.
        QueueManager.getInstance().addTaskToQueue(this, getAction());
    }

    public QueueManager.CallType getCallType() {
        return callType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public long getTime() {
        return getTimestamp().getTime();
    }

    public RequestCallback getCallback() {
        return callback;
    }

    public int getCode() {
        return code;
    }

    public HashMap<String,String> getArguments() {
        return arguments;
    }

    public QueueManager.Action getAction() {
        return action;
    }


}
