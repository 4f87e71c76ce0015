/*
 * Shows and edits the signed-in user's profile (name, birthday, gender, location) inside
 * ProfileActivity. onCreate caches the host activity and registers with EventBus. onCreateView
 * inflates the layout, binds the views, picks a color theme from the system's default sex, wires
 * each button to its dialog or action, and fills the values from UserModel. Updates go to the
 * server as a queued UPDATE_USER errand, and the reply refreshes the screen through updateViews.
 * EventBus messages handled in onEvent also refresh the values or open the location dialog. A
 * static reference set in onResume lets the static updateViews reach the most recently resumed
 * instance.
 */
package us.talvotix.Activities.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Locale;

import us.talvotix.Activities.Dialogs.ChooseBirthday;
import us.talvotix.Activities.Dialogs.DialogGender;
import us.talvotix.Activities.Dialogs.DialogSetName;
import us.talvotix.Activities.Dialogs.LocationDialog;
import us.talvotix.Activities.ProfileActivity;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.RequestCallback;
import us.talvotix.R;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;

/**
 * Implements RequestCallback so it can be passed to the queued errand in putUpdateInfo and receive
 * afterServerResponse when the server replies.
 */
public class ContentProfile extends Fragment implements RequestCallback {

    private ImageButton btnName, btnBirth, btnGender, btnLocation;
    private TextView tvNameTitle, tvBirthTitle, tvBirthValue,
            tvGenderTitle, tvLocationTitle, tvLocationValue;
    /**
     * Public so code outside this class can reach these views; they stay null until onCreateView
     * has run initUI.
     */
    public TextView tvNameValue, tvGenderValue;
    private ImageView ivDivider1, ivDivider2, ivDivider3, ivDivider4;
    private ScrollView scrollViewContent;

    /**
     * Static, so it is shared by every instance and overwritten by each onCreate.
     */
    private static ProfileActivity activity;
    private Resources res;
    private TalvoTixSystem system;
    /**
     * Holds the last instance that reached onResume; nothing here clears it, so after destruction
     * it still points at the old fragment.
     */
    private static ContentProfile contentProfile;
    /**
     * Replaced with a new dialog on every gender-button click; null until the first click.
     */
    public AlertDialog dialogGender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casts the host to ProfileActivity, so hosting this fragment in any other activity throws
        // ClassCastException here.
        activity = (ProfileActivity) getActivity();
        res = activity.getResources();
        system = TalvoTixSystem.getInstance();

        // Registration lets onEvent receive MessageEvent posts; it must stay paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_content_profile, container, false);
        // initUI must run first, because setColors, setListeners and setValues all use the fields
        // it assigns.
        initUI(v);
        setColors();
        setListeners();
        setValues();

        return v;
    }

    private void setValues() {

        UserModel userModel = UserModel.getCurrentUserModel();
        // A null name or location becomes an empty string, so a refresh overwrites any earlier
        // text instead of leaving it.
        tvNameValue.setText(userModel.getUserName() == null ? "" : userModel.getUserName());
        tvLocationValue.setText(userModel.getUserLocation() == null ? "" : userModel.getUserLocation());

        // Unlike name and location, an empty gender or a null birthday leaves whatever the view
        // already showed.
        if (!TextUtils.isEmpty(userModel.getUserGender())) {
            // Capitalises only the first letter, so "female" is shown as "Female".
            String upperString = userModel.getUserGender()
                    .substring(0, 1).toUpperCase()
                    + userModel.getUserGender().substring(1);

            tvGenderValue.setText(upperString);
        }

        if (userModel.getUserBirthday() != null) {
            // Locale.US keeps month names in English whatever the device language, so a stored
            // date is shown as, for example, "March 5, 1990".
            SimpleDateFormat simpleDateFormat_fromDB = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
            String birthday = simpleDateFormat_fromDB.format(userModel.getUserBirthday());
            tvBirthValue.setText(birthday);
        }
    }

    /*
    * Initializing UI components from xml
    */
    private void initUI(View v) {

        scrollViewContent = (ScrollView) v.findViewById(R.id.scrollViewContent);

        btnName = (ImageButton) v.findViewById(R.id.btnName);
        btnBirth = (ImageButton) v.findViewById(R.id.btnBirth);
        btnGender = (ImageButton) v.findViewById(R.id.btnGender);
        btnLocation = (ImageButton) v.findViewById(R.id.btnLocation);

        tvNameTitle = (TextView) v.findViewById(R.id.tvNameTitle);
        tvNameValue = (TextView) v.findViewById(R.id.tvNameValue);
        tvBirthTitle = (TextView) v.findViewById(R.id.tvBirthTitle);
        tvBirthValue = (TextView) v.findViewById(R.id.tvBirthValue);
        tvGenderTitle = (TextView) v.findViewById(R.id.tvGenderTitle);
        tvGenderValue = (TextView) v.findViewById(R.id.tvGenderValue);
        tvLocationTitle = (TextView) v.findViewById(R.id.tvLocationTitle);
        tvLocationValue = (TextView) v.findViewById(R.id.tvLocationValue);

        ivDivider1 = (ImageView) v.findViewById(R.id.ivDivider1);
        ivDivider2 = (ImageView) v.findViewById(R.id.ivDivider2);
        ivDivider3 = (ImageView) v.findViewById(R.id.ivDivider3);
        ivDivider4 = (ImageView) v.findViewById(R.id.ivDivider4);
    }

    /*
    * Set background and text colors
    */
    private void setColors() {

        // Any value other than MAN, including null, falls through to the woman theme.
        if (Constants.SEX.MAN.equals(system.getDefaultSex())) {

            //Man theme

            //Background color
            scrollViewContent.setBackgroundDrawable(res.getDrawable(R.color.man_movie_details_background));

            //TextView(s) colors
            tvNameTitle.setTextColor(res.getColor(R.color._666666));
            tvNameValue.setTextColor(res.getColor(R.color.CCCCCC));
            tvBirthTitle.setTextColor(res.getColor(R.color._666666));
            tvBirthValue.setTextColor(res.getColor(R.color.CCCCCC));
            tvGenderTitle.setTextColor(res.getColor(R.color._666666));
            tvGenderValue.setTextColor(res.getColor(R.color.CCCCCC));
            tvLocationTitle.setTextColor(res.getColor(R.color._666666));
            tvLocationValue.setTextColor(res.getColor(R.color.CCCCCC));

            //Divider(s) color
            ivDivider1.setImageResource(R.color.man_mates_divider);
            ivDivider2.setImageResource(R.color.man_mates_divider);
            ivDivider3.setImageResource(R.color.man_mates_divider);
            ivDivider4.setImageResource(R.color.man_mates_divider);

        } else {    //Woman theme

            //Background color
            scrollViewContent.setBackgroundDrawable(res.getDrawable(R.color.woman_background));

            //TextView(s) colors
            tvNameTitle.setTextColor(res.getColor(R.color._999999));
            tvNameValue.setTextColor(res.getColor(R.color._272727));
            tvBirthTitle.setTextColor(res.getColor(R.color._999999));
            tvBirthValue.setTextColor(res.getColor(R.color._272727));
            tvGenderTitle.setTextColor(res.getColor(R.color._999999));
            tvGenderValue.setTextColor(res.getColor(R.color._272727));
            tvLocationTitle.setTextColor(res.getColor(R.color._999999));
            tvLocationValue.setTextColor(res.getColor(R.color._272727));

            //Divider(s) color
            ivDivider1.setImageResource(R.color.woman_gray_divider);
            ivDivider2.setImageResource(R.color.woman_gray_divider);
            ivDivider3.setImageResource(R.color.woman_gray_divider);
            ivDivider4.setImageResource(R.color.woman_gray_divider);
        }
    }

    /*
    * Setting buttons listeners
    */
    private void setListeners() {

        btnName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This fragment is passed to the name dialog as its second argument, unlike the
                // gender and birthday dialogs, which get only the activity.
                AlertDialog dialog = DialogSetName.create(activity, ContentProfile.this);

                // Asks for the soft keyboard to open with the dialog so the name can be typed at
                // once.
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
                // AlertDialog buttons exist only after show(), so tinting them must come after
                // that call.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                        activity.getResources()
                                .getColor(R.color.orange_accent));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        activity.getResources()
                                .getColor(R.color.orange_accent));
            }
        });

        btnGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {

                dialogGender = DialogGender.create(activity);

                dialogGender.show();
                dialogGender.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                        activity.getResources()
                                .getColor(R.color.orange_accent));
                dialogGender.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        activity.getResources()
                                .getColor(R.color.orange_accent));

            }
        });

        btnBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {

                AlertDialog dialog = ChooseBirthday.create(activity);

                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                        activity.getResources()
                                .getColor(R.color.orange_accent));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        activity.getResources()
                                .getColor(R.color.orange_accent));
            }
        });

        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                // Does not open the location dialog directly. It asks the activity for GPS
                // permission, and showLocationDialog runs later when a "SHOW_LOCATION_DIALOG"
                // event reaches onEvent.
                activity.getGpsPermission();
            }
        });
    }

    private void showLocationDialog() {

        // Guards against the static activity reference being null before the dialog is built.
        if (activity != null) {

            AlertDialog dialog = new LocationDialog().create(activity, activity.getLayoutInflater());

            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    activity.getResources()
                            .getColor(R.color.orange_accent));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    activity.getResources()
                            .getColor(R.color.orange_accent));
        }
    }


    public void putUpdateInfo() {

        //Logging user's profile updating
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Updated Profile")
                .putContentType("Users")
                .putContentId("users-03"));

        //Creating a new errand with a type UPDATE_USER in th QueueManager
        new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL,
                this);
    }

    @Override
    public void afterServerResponse(int code, boolean replyStatus, String message) {

        // Refreshes on every reply; code, replyStatus and message are ignored, so a failed update
        // still reloads the stored values.
        updateViews();
    }

    @Override
    public void onResume() {

        super.onResume();

        contentProfile = this;
    }

    /**
     * Static so code without a reference to the fragment can trigger a refresh; it does nothing
     * until some instance has been resumed.
     */
    public static void updateViews() {

        if (contentProfile != null)
            contentProfile.setValues();
    }

    public void setTheme(Constants.SEX sexValue) {

        // A null value is ignored and sends nothing to the server.
        if (sexValue != null) {

            //If user didn't change sex, just update user's profile on server
            if (!sexValue.equals(TalvoTixSystem.getInstance().getDefaultSex())) {

                // The new default sex is stored before the update is queued and before the
                // activity restarts. The restarted screen then reads it in setColors and applies
                // the other theme.
                TalvoTixSystem.setDefaultSex(sexValue);
                putUpdateInfo();

                // Reuses the activity's own intent so its existing extras survive. The added PAGE
                // extra and FLAG_ACTIVITY_CLEAR_TOP bring the user back to the profile page in the
                // relaunched activity.
                Intent intent = activity.getIntent();

                intent.putExtra("PAGE", "PROFILE_PAGE");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                activity.finish();

                startActivity(intent);
            } else {
                putUpdateInfo();
            }
        }
    }

    @Override
    public void onDestroy() {

        // Unregistering here matches the register call in onCreate, so a destroyed fragment gets
        // no more events.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Called by EventBus for each MessageEvent. The two checks are independent: either profile
     * message reloads the values, and "SHOW_LOCATION_DIALOG" opens the location dialog.
     */
    public void onEvent(MessageEvent event) {

        if ("USER_PROFILE_UPDATED".equals(event.message)
                || "USER_UPDATED".equals(event.message)) {

            setValues();
        }

        if ("SHOW_LOCATION_DIALOG".equals((event.message)))
            showLocationDialog();
    }
}
