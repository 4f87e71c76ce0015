/*
 * Builds the settings view and wires each control to work done elsewhere. The notification and
 * vibrate switches write inverted "off" flags into the current user model and save it. The theme
 * switch changes the default sex and reopens the profile screen on this page. The buttons hand off
 * to the hosting ProfileActivity, dialogs or TalvoTixSystem. Colors follow the theme read at
 * creation, which is why a theme change needs the restart.
 */
package us.talvotix.Activities.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.talvotix.Activities.Dialogs.DialogFeedback;
import us.talvotix.Activities.Dialogs.TermsAndPolicy;
import us.talvotix.Activities.LogView;
import us.talvotix.Activities.ProfileActivity;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

/**
 * Settings tab of the profile screen: message notifications and vibration, the theme, invites,
 * feedback, terms and policy, the local log, log out and account deletion.
 */
public class ContentSettings extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_content_settings, container, false);
        // Cast once and captured by the listeners below, so the fragment must be hosted by a
        // ProfileActivity.
        final ProfileActivity activity = (ProfileActivity) getActivity();
        UserModel userModel = UserModel.getCurrentUserModel();
        // True only when the default sex is MAN; any other value, null included, gives the woman
        // colors.
        boolean manTheme = Constants.SEX.MAN.equals(TalvoTixSystem.getInstance().getDefaultSex());
        v.setBackgroundResource(manTheme ? R.color.man_movie_details_background : R.color.woman_background);
        int textColor = getResources().getColor(manTheme ? R.color.CCCCCC : R.color._272727);

        SwitchCompat switchNotifications = (SwitchCompat) v.findViewById(R.id.switchNotifications);
        switchNotifications.setTextColor(textColor);
        // The state is set before the listener is attached, so showing the saved value does not
        // save it again. A stored "notifications off" shows as an unchecked switch.
        switchNotifications.setChecked(!userModel.isNotificationsOff());
        // The model is fetched again on each change instead of reusing the one read at creation.
        switchNotifications.setOnCheckedChangeListener((button, checked) -> {
            UserModel model = UserModel.getCurrentUserModel();
            model.setNotificationsOff(!checked);
            model.save();
        });
        SwitchCompat switchVibrate = (SwitchCompat) v.findViewById(R.id.switchVibrate);
        switchVibrate.setTextColor(textColor);
        // Same inversion as for notifications: "vibrate off" shows unchecked.
        switchVibrate.setChecked(!userModel.isVibrateOff());
        switchVibrate.setOnCheckedChangeListener((button, checked) -> {
            UserModel model = UserModel.getCurrentUserModel();
            model.setVibrateOff(!checked);
            model.save();
        });
        SwitchCompat switchTheme = (SwitchCompat) v.findViewById(R.id.switchTheme);
        switchTheme.setTextColor(textColor);
        // Also set before its listener, so opening the tab does not trigger a restart.
        switchTheme.setChecked(manTheme);
        switchTheme.setOnCheckedChangeListener((button, checked) -> {
            // Screens read the theme when they are created, so the profile screen restarts here.
            TalvoTixSystem.setDefaultSex(checked ? Constants.SEX.MAN : Constants.SEX.WOMAN);
            // Creating the UPDATE_USER errand is the whole call; nothing keeps the object.
            new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL);
            Intent intent = new Intent(activity, ProfileActivity.class);
            // The reopened profile screen goes straight back to settings.
            intent.putExtra(Constants.PAGE, Constants.SETTINGS_PAGE);
            // The old profile screen is finished before the new one is started, so it does not
            // stay behind it.
            activity.finish();
            startActivity(intent);
        });

        // Invites go through the activity's contacts permission request rather than opening
        // anything here.
        v.findViewById(R.id.btnInvite).setOnClickListener(view -> activity.getContactsPermission());
        v.findViewById(R.id.btnFeedback).setOnClickListener(view -> DialogFeedback.create(activity).show());
        v.findViewById(R.id.btnTerms).setOnClickListener(view ->
                TermsAndPolicy.create(Constants.UTIL_TEXTS.TERMS, activity).show());
        v.findViewById(R.id.btnPolicy).setOnClickListener(view ->
                TermsAndPolicy.create(Constants.UTIL_TEXTS.POLICY, activity).show());
        v.findViewById(R.id.btnLog).setOnClickListener(view -> startActivity(new Intent(activity, LogView.class)));
        // Log out and account deletion are left entirely to the system object and the activity.
        v.findViewById(R.id.btnLogOut).setOnClickListener(view -> TalvoTixSystem.getInstance().logOut(activity));
        v.findViewById(R.id.btnDeleteAccount).setOnClickListener(view -> activity.deleteUser());
        return v;
    }
}
