/*
 * Builds a non-cancelable location dialog that lets the current user choose between a typed
 * location and system geolocation, saving the choice on the user model. create sets the activity
 * and user model, then prepareView and initUI wire the text field, switch and button to
 * setSelectionManual or setSelectionSystem. Those two methods switch the mode, save it and restyle
 * the widgets. On OK the chosen mode is checked (text length, or available coordinates), and
 * updateUserLocation clears location data, queues a user update and, after a short delay, either
 * restarts MainActivity or refreshes movies.
 */
package us.talvotix.Activities.Dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import us.talvotix.Activities.Fragments.ContentMates;
import us.talvotix.Activities.Fragments.ContentMovies;
import us.talvotix.Activities.MainActivity;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Activities.ProfileActivity;
import us.talvotix.Controllers.MoviesController;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Services.GPSUpdateScheduler;
import us.talvotix.Services.LocationService;
import us.talvotix.Utils.CoordinateGetter;
import us.talvotix.Utils.TalvoTixSystem;
import us.talvotix.Utils.PermissionUtil;

import static us.talvotix.Database.Constants.USE_GEOLOCATION.MANUAL;
import static us.talvotix.Database.Constants.USE_GEOLOCATION.SYSTEM;

public class LocationDialog {

    /**
     * Both fields are static, so every LocationDialog instance shares them: res is set in
     * prepareView, and userModel in create and again in weHaveLocation.
     */
    private static Resources res;
    private static UserModel userModel;
    private EditText etHideFocus;
    private TextView tvUseCurrentPositionValueText;
    private EditText etEnterPosition;
    private SwitchCompat switchLocation;
    private Activity activity;

    /**
     * Must run before anything else, because it sets the activity and userModel that every handler
     * reads; prepareView applies the saved mode to the widgets before the buttons are added.
     */
    public AlertDialog create(Activity act, LayoutInflater inflater) {
        activity = act;
        userModel = UserModel.getCurrentUserModel();
        View view = prepareView(activity, inflater);

        // Use the Builder class for convenient dialog construction
        View title = inflater.inflate(R.layout.title_location_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(title);
        builder.setView(view);
        builder.setCancelable(false);
        // Add action buttons
        builder.setPositiveButton(activity.getString(R.string.OK)
                , (dialog, whichButton) -> {
                    // The typed text is read for every click, but it is used only in the manual
                    // branch.
                    String location = etEnterPosition.getEditableText().toString();
                    dialog.cancel();
                    if (MANUAL.equals(userModel.getUseGeolocation())) {

                        // Only a location of at least four characters is saved; for example "Rome"
                        // (4) passes, while "NYC" (3) shows the error toast and nothing is stored.
                        if (location.length() > 3) {
                            userModel.setUserLocation(location);
                            userModel.save();
                            updateUserLocation();

                        } else {
                            TalvoTixSystem.getInstance().showToast(activity.getString(R.string.error_length_location), Toast.LENGTH_SHORT);
                        }

                    }
                    // Checked after the manual branch, so a fallback to manual inside this branch
                    // does not also run the manual branch on the same click.
                    if (SYSTEM.equals(userModel.getUseGeolocation())) {
                        // weHaveLocation starts a coordinate request and reloads userModel, so the
                        // latitude and longitude read below come from the refreshed model.
                        boolean weHaveLocation = weHaveLocation();

                        if (!weHaveLocation) {
                            TalvoTixSystem.getInstance().showToast(activity.getResources().getString(R.string.your_geolocation_is_off_), Toast.LENGTH_SHORT);

                            // Falling back to manual mode also stops the location service and
                            // cancels scheduled GPS updates.
                            setSelectionManual();
                        } else {
                            String latitude = userModel.getLatitude();
                            String longitude = userModel.getLongitude();

                            if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {

                                TalvoTixSystem.getInstance().showToast(activity.getResources().getString(R.string.your_geolocation_is_off_), Toast.LENGTH_SHORT);
                                setSelectionManual();
                            } else {
                                updateUserLocation();

                            }
                        }
                    }

                });
        builder.setNegativeButton(activity.getString(R.string.CANCEL), (dialog, whichButton) -> dialog.cancel());

        return builder.create();
    }

    /**
     * Clears location-dependent data and queues the user update at once. After 300 ms it resets
     * the synchronized time to 0 and either restarts MainActivity in a cleared task (from
     * MoviesActivity) or runs a full movie refresh with a spinner (from ProfileActivity). Other
     * activities get only the reset.
     */
    private void updateUserLocation() {
        TalvoTixSystem.clearDatabaseFromChangeLocation();
        queryUpdateUser();
        Handler mHandler = new Handler(activity.getMainLooper());
        mHandler.postDelayed(() -> {
            // A fresh model is loaded here instead of the static field, so the save works on the
            // current stored state.
            UserModel userModel = UserModel.getCurrentUserModel();
            userModel.setSynchronizedTime(0);
            userModel.save();
            if (activity != null && activity instanceof MoviesActivity) {
                Intent intent = new Intent(activity, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the existing back stack, so Back cannot
                // return to the old movie screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finish();


            } else if (activity instanceof ProfileActivity) {
                MoviesController.getInstance().fullUpdateAfterChangeLocation();
                ContentMovies.showSpinner(true);
            }
        }, 300);
    }


    /**
     * Queues a user update through a new Errand and notifies ContentMates; both happen before the
     * delayed step in updateUserLocation.
     */
    private static void queryUpdateUser() {
        new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL);
        ContentMates.putUpdateInfo();

    }

    /**
     * Sets the static res before initUI and the selection methods, which use it for colors; a mode
     * that is neither SYSTEM nor MANUAL leaves the widgets as inflated.
     */
    private View prepareView(@NonNull Activity activity, LayoutInflater inflater) {
        res = activity.getResources();
        View view = inflater.inflate(R.layout.location, null);
        initUI(view, activity);
        if (SYSTEM.equals(userModel.getUseGeolocation())) {
            setSelectionSystem();
        } else if (MANUAL.equals(userModel.getUseGeolocation())) {
            setSelectionManual();

        }

        return view;
    }


    private void initUI(View view, @NonNull Activity activity) {
        etHideFocus = (EditText) view.findViewById(R.id.etHideFocus);
        tvUseCurrentPositionValueText = (TextView) view.findViewById(R.id.tvUseCurrentPositionValueText);
        etEnterPosition = (EditText) view.findViewById(R.id.etEnterPosition);
        // Touching the text field forces manual mode, once, so text being edited is kept; returning
        // false lets the touch still reach the field so it gains focus and the cursor.
        etEnterPosition.setOnTouchListener((v, event) -> {
            if (!MANUAL.equals(userModel.getUseGeolocation())) setSelectionManual();
            return false;
        });
        switchLocation = (SwitchCompat) view.findViewById(R.id.switchLocation);

        ImageButton btnCurrentLocation = (ImageButton) view.findViewById(R.id.btnCurrentLocation);
        // When the switch is on, the button switches to manual. Otherwise it enables system mode,
        // first asking for fine location permission, but only on Android 6.0 and above and only
        // when shown from MoviesActivity.
        btnCurrentLocation.setOnClickListener(clickView -> {
            if (switchLocation.isChecked()) {
                setSelectionManual();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity instanceof MoviesActivity) {
                    checkPermissions();
                } else {
                    setSelectionSystem();
                }
            }
        });
        // The explanatory message is visible only from MoviesActivity, hidden from ProfileActivity
        // and left as inflated for any other host.
        TextView tvLocationMessage = (TextView) view.findViewById(R.id.tvLocationMessage);
        if (activity instanceof MoviesActivity) {
            tvLocationMessage.setVisibility(View.VISIBLE);
        } else if (activity instanceof ProfileActivity) {
            tvLocationMessage.setVisibility(View.GONE);
        }

    }

    /**
     * The cast holds because the only caller checks for MoviesActivity; setSelectionSystem is
     * registered only for the case where every requested permission is granted.
     */
    private void checkPermissions() {
        PermissionUtil.with((MoviesActivity) activity).request(Manifest.permission.ACCESS_FINE_LOCATION).onAllGranted(
                this::setSelectionSystem).ask(253);
    }

    /**
     * Stops the location service (when an activity is set) and cancels scheduled GPS updates
     * before saving MANUAL. It then fills the field with the stored location, puts the cursor at
     * the end and focuses it.
     */
    private void setSelectionManual() {
        if (activity != null) {
            activity.stopService(new Intent(activity, LocationService.class));
        }
        GPSUpdateScheduler.cancelSchedule(activity);

        userModel.setUseGeolocation(MANUAL);
        userModel.save();

        tvUseCurrentPositionValueText.setTextColor(res.getColor(R.color._999999));
        switchLocation.setChecked(false);
        String s = UserModel.getCurrentUserModel().getUserLocation();
        etEnterPosition.setText(s);
        etEnterPosition.setTextColor(res.getColor(R.color._333333));
        etEnterPosition.setSelection(etEnterPosition.getText().length());
        etEnterPosition.requestFocus();
    }

    /**
     * Saves SYSTEM and empties and greys out the text field. It broadcasts a GPS update only from
     * ProfileActivity, then opens the system location settings if no coordinates are available.
     */
    final void setSelectionSystem() {
        userModel.setUseGeolocation(SYSTEM);
        userModel.save();

        tvUseCurrentPositionValueText.setTextColor(res.getColor(R.color._333333));
        // Focus moves to the hidden field before etEnterPosition loses focus, so focus has
        // somewhere to land other than the text box.
        etHideFocus.requestFocus();
        switchLocation.setChecked(true);
        etEnterPosition.clearFocus();
        etEnterPosition.setText(activity.getResources().getString(R.string.empty));
        etEnterPosition.setTextColor(res.getColor(R.color._999999));
        if (activity != null && activity instanceof ProfileActivity) {
            activity.sendBroadcast(new Intent("us.talvotix.GPS_UPDATE"));
        }
        checkUseGPS();
    }


    private void checkUseGPS() {
        boolean weHaveLocation = weHaveLocation();

        if (!weHaveLocation) {
            // Sends the user to the system location settings when no location is available; the
            // dialog and saved mode are left unchanged.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
        }
    }

    /**
     * Starts a location request, reloads the static userModel and returns true only if the request
     * started and both stored coordinates are non-empty.
     */
    private boolean weHaveLocation() {
        CoordinateGetter coordinateGetter = new CoordinateGetter(activity);
        boolean isCoordinateGetter = coordinateGetter.startGetLocation();
        userModel = UserModel.getCurrentUserModel();
        String latitude = userModel.getLatitude();
        String longitude = userModel.getLongitude();

        return !TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude) && isCoordinateGetter;
    }
}
