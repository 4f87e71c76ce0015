package us.talvotix;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric: the manifest's Application, then its launcher activity.
 * -Dtaps=id1,id2 taps those views one after the other and follows the screens they open.
 * Each screen is saved as target/screen-N.png and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // -Dlog=true sends Robolectric's log to standard output.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // The device is in Los Angeles, where the local backend's theatres and users are.
        AppDriver.setDeviceLocation(34.0522, -118.2437);
        AppDriver.launch();
        show(AppDriver.settle(3000), 0);
        int n = 1;
        // An unset or empty taps property splits into one empty id, which the check below skips,
        // so only the start screen is shown.
        for (String id : System.getProperty("taps", "").split(",")) {
            if (!id.trim().isEmpty()) {
                AppDriver.click(AppDriver.current, id.trim());
                show(AppDriver.settle(4000), n++);
            }
        }
    }

    /**
     * n counts screens from 0 for the start screen, so the first tap gives screen-1.png.
     */
    private static void show(Activity activity, int n) throws Exception {
        String path = "target/screen-" + n + ".png";
        AppDriver.screenshot(activity, path);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + path + ")");
        for (String text : AppDriver.texts(activity)) {
            System.out.println("  " + text);
        }
        // A dialog's views are not in the activity's tree, so a showing dialog is listed on its
        // own.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            for (String text : AppDriver.texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }
}
