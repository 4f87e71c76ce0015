package us.talvotix;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android would under Robolectric: starts activities from their intents,
 * lets the main looper and the app's background threads run, hands results back to callers.
 */
public class AppDriver {

    /** Lets the main looper run for the given time while background threads work. */
    public static void run(long millis) {
        // Idles at least once, even for 0 ms. Each pass advances the main looper by 50 ms and
        // sleeps 20 ms of real time so background threads can post.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app run (as settle does) until the condition holds, or fails after the timeout. */
    public static void until(String what, long timeoutMillis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // A condition that already holds returns at once, without running the app.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            run(100);
            // Follows services, prompts and new activities as settle does, but with no quiet
            // period.
            while (current != null && step()) {
                run(100);
            }
        }
    }

    /**
     * Live activities and their controllers. start, recreate and leave keep this map current.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // Only intents that name a component can be started here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() creates, starts, resumes and shows the activity, so it is on screen when
            // returned.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            current = controller.get();
            return current;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** Recreates the activity, as a rotation does, and follows the new instance. */
    public static Activity recreate(Activity activity) {
        // Re-keyed under the new instance: recreate keeps the controller but swaps the activity.
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        controllers.put(controller.recreate().get(), controller);
        return current = controller.get();
    }

    /** Moves the activity to the background, and destroys it when it has finished itself. */
    public static void leave(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.get(activity);
        // An activity that has not finished stays stopped in the map and can be resumed later.
        controller.pause().stop();
        if (activity.isFinishing()) {
            controller.destroy();
            controllers.remove(activity);
        }
    }

    /** The device's location fix, as its GPS reports it. */
    public static void setDeviceLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** The launcher activity of the manifest, started as the launcher starts it. */
    public static Activity launch() {
        if (application != RuntimeEnvironment.getApplication()) {
            // A new test: Robolectric made a new Application, so the old screens and services are gone.
            application = RuntimeEnvironment.getApplication();
            controllers.clear();
            services.clear();
            created.clear();
            // Runs once per Application; every test gets a new one.
            registerBinders();
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** The activity on top, as far as the driver has followed the app. */
    public static Activity current;
    /** How the user answers runtime permission prompts. */
    public static boolean grantPermissions = true;
    /**
     * getLastRequestedPermission keeps returning the last request, so without this set it would be
     * answered on every step.
     */
    private static final Set<Object> answered = new HashSet<>();

    /**
     * Lets the app run, answering permission prompts, running activities started for a result
     * and moving to activities started by the current one, until nothing new happens for the
     * given time.
     */
    public static Activity settle(long quietMillis) {
        // Each step that does something restarts the quiet period; settle returns only after
        // quietMillis pass with nothing new.
        long quietUntil = System.currentTimeMillis() + quietMillis;
        while (System.currentTimeMillis() < quietUntil) {
            run(100);
            if (step()) {
                quietUntil = System.currentTimeMillis() + quietMillis;
            }
        }
        return current;
    }

    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<Service> created = new HashSet<>();

    /** The app's service of that class, as Android keeps one instance of it. */
    @SuppressWarnings("unchecked")
    public static ServiceController<? extends Service> service(Intent intent) {
        // Keyed by class name. The controller is built here but not created; runServices creates
        // it.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /** Binding to the app's own services hands out their binders, as Android does. */
    private static void registerBinders() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Every service declared in the manifest gets its binder registered now.
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app, info.name);
                IBinder binder = service(intent).get().onBind(intent);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the services that the app started or stopped. */
    private static boolean runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean any = false;
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            ServiceController<? extends Service> controller = service(intent);
            // Created only on the first start of this instance; every start still runs
            // onStartCommand, with flags 0 and start id 1.
            if (created.add(controller.get())) {
                controller.create();
            }
            controller.withIntent(intent).startCommand(0, 1);
            any = true;
        }
        // Iterates over a copy, because services stopped by themselves are removed from the map in
        // the loop.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            if (created.contains(controller.get()) && shadowOf(controller.get()).isStoppedBySelf()) {
                // Removes the entry by its value, since the class name is not at hand here.
                services.values().remove(controller);
                created.remove(controller.get());
                controller.destroy();
                any = true;
            }
        }
        for (Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService()) {
            // The entry is dropped in any case; only a created service is destroyed.
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null && created.remove(controller.get())) {
                controller.destroy();
                any = true;
            }
        }
        return any;
    }

    private static boolean step() {
        // A step does one thing and returns true, so the caller runs the looper before the next
        // step.
        if (runServices()) {
            return true;
        }
        ShadowActivity shadow = shadowOf(current);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && answered.add(request)) {
            int[] results = new int[request.requestedPermissions.length];
            if (grantPermissions) {
                // Also granted in the shadow application, so later checkSelfPermission calls agree
                // with the answer.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            java.util.Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // Delivered to the activity, which forwards it as PermissionUtil describes.
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Intents outside the app, or with no component, are taken off the queue and skipped; true
        // still reports that something happened.
        if (next == null || next.getComponent() == null
                || !next.getComponent().getPackageName().equals(current.getPackageName())) {
            return next != null;
        }
        // Activity.startActivity goes through startActivityForResult with request code -1; a
        // pending intent's start has its request code, and a new task gives no result.
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        if (forResult != null && forResult.requestCode >= 0 && (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            Activity caller = current;
            // The caller pauses while the child runs and resumes after the result, as it does when
            // the child finishes.
            controllers.get(caller).pause();
            Activity child = start(forResult.intent);
            // The child gets 200 ms to set its result and finish.
            run(200);
            ShadowActivity childShadow = shadowOf(child);
            // leave destroys the child only if it finished itself.
            leave(child);
            current = caller;
            // The result code and data are what the child set; a child that set none gives
            // RESULT_CANCELED.
            shadow.receiveResult(forResult.intent, childShadow.getResultCode(), childShadow.getResultIntent());
            controllers.get(caller).resume();
            return true;
        }
        // A plain start replaces the current activity. The old one is stopped, and destroyed only
        // if it finished.
        Activity from = current;
        current = start(next);
        leave(from);
        return true;
    }

    public static void click(Activity activity, String idName) {
        // idName is the resource name, as in R.id; an unknown name finds no view and fails.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + idName);
        }
        view.performClick();
    }

    /** Texts of the TextViews that are shown on the activity's screen. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        // A hidden view is skipped with its whole subtree; empty texts are left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Laid out at 480x800 px before drawing, so the image always has that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
