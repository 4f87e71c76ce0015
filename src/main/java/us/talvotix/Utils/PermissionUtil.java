/*
 * Wraps Android runtime permission requests in a fluent builder that ends in ask. ask either fires
 * the granted callback at once or records the request in a static map keyed by request code and
 * shows the system prompt. The forwarded result is matched back to that request, which fires
 * exactly one of its two callbacks and leaves the map. A later ask with the same code replaces the
 * earlier entry.
 */
package us.talvotix.Utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime-permission helper: with(activity).request(perms).onAllGranted(..).onAnyDenied(..).ask(code).
 * The activity forwards its onRequestPermissionsResult to the request object, or, when it does not
 * hold that object (LocationDialog's request 253), to the static onRequestPermissionsResult here,
 * which reaches the last request asked with that code.
 */
public final class PermissionUtil {

    /**
     * Holds the last unanswered request per code; only ask fills it, and only when a permission is
     * missing.
     */
    private static final Map<Integer, PermissionRequestObject> pending = new HashMap<>();

    private PermissionUtil() {
    }

    public static PermissionObject with(Activity activity) {
        return new PermissionObject(activity);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequestObject request = pending.get(requestCode);
        if (request != null) {
            request.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public interface OnPermission {
        void call();
    }

    public static class PermissionObject {
        private final Activity activity;

        PermissionObject(Activity activity) {
            this.activity = activity;
        }

        public PermissionRequestObject request(String... permissions) {
            return new PermissionRequestObject(activity, permissions);
        }
    }

    public static class PermissionRequestObject {
        private final Activity activity;
        private final String[] permissions;
        private OnPermission granted;
        private OnPermission denied;
        /**
         * -1 means no prompt is outstanding, so results that arrive in that state are ignored.
         */
        private int requestCode = -1;

        PermissionRequestObject(Activity activity, String[] permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        public PermissionRequestObject onAllGranted(OnPermission granted) {
            this.granted = granted;
            return this;
        }

        public PermissionRequestObject onAnyDenied(OnPermission denied) {
            this.denied = denied;
            return this;
        }

        /**
         * Calls the granted callback at once if everything is granted, otherwise shows the system
         * request; the answer comes through onRequestPermissionsResult.
         */
        public PermissionRequestObject ask(int requestCode) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    this.requestCode = requestCode;
                    // Registered before the prompt so the static forwarder can find it; the whole
                    // array is asked again, even entries already granted.
                    pending.put(requestCode, this);
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    return this;
                }
            }
            // Every permission is already held, so nothing is stored and the denied callback is
            // not called.
            call(granted);
            return this;
        }

        /**
         * Fires one callback for the asked code, once; other codes and repeats are ignored.
         */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != this.requestCode) {
                return;
            }
            // Cleared first, so a second delivery of the same code returns early at the check
            // above.
            this.requestCode = -1;
            // Removed only if the entry is still this object: if a later ask reused code 7, the
            // map holds that newer request and must keep it.
            if (pending.get(requestCode) == this) {
                pending.remove(requestCode);
            }
            // An empty result array, as Android delivers for an interrupted request, counts as
            // denied; otherwise one denial, as in {GRANTED, DENIED}, picks denied.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            call(allGranted ? granted : denied);
        }

        private static void call(OnPermission callback) {
            if (callback != null) {
                callback.call();
            }
        }
    }
}
