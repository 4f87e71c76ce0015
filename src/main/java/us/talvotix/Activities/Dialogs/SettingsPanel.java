/*
 * Drives a slide-up filter panel for a mates list. It binds the panel's widgets from a root view
 * and tints them by the system's default sex. It loads the current user's stored filter (age
 * range, distance in miles, gender, favorites) into the widgets, and on accept writes the widget
 * state back to that user model, saves it and posts an update event. Both collapse paths here call
 * setValues, so edits not accepted are thrown away and the stored filter is shown again. Range bar
 * indices are ages offset by 18, and seek bar progress is miles up to 60.
 */
package us.talvotix.Activities.Dialogs;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.edmodo.rangebar.RangeBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import us.talvotix.Activities.SelectedMatesActivity;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;

public class SettingsPanel {

    private Activity mActivity;
    private TalvoTixSystem system = TalvoTixSystem.getInstance();
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private SeekBar seekBar;
    private CheckBox cbMale;
    private CheckBox cbFemale;
    private ImageView iv_divider1;
    private ImageView iv_divider2;
    private ImageView iv_divider3;
    private ImageView iv_divider4;
    private RangeBar rangeBar;
    private LinearLayout llContentButtons;
    private RelativeLayout rlFilterBarBackground;
    private SwitchCompat switchFavorites;
    private ImageButton btnCancel;
    private ImageButton btnAccept;
    private TextView tv1ml;
    private TextView tv60ml;
    private TextView tv18y;
    private TextView tv60y;
    private TextView tvRadiusTitle;
    private TextView tvAgeTitle;
    private TextView tvGenderTitle;
    private TextView tvFavoritesTitle;
    private TextView tvMaleTitle;
    private TextView tvFemaleTitle;
    private ImageView ivTargetIcon;
    private ImageView ivCakeIcon;
    private ImageView ivGenderIcon;
    private ImageView ivFavoriteIcon;

    public SettingsPanel(Activity activity, View rootView) {
        mActivity = activity;

        slidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        cbMale = (CheckBox) rootView.findViewById(R.id.cbMale);
        cbFemale = (CheckBox) rootView.findViewById(R.id.cbFemale);
        iv_divider1 = (ImageView) rootView.findViewById(R.id.ivDivider1);
        iv_divider2 = (ImageView) rootView.findViewById(R.id.ivDivider2);
        iv_divider3 = (ImageView) rootView.findViewById(R.id.ivDivider3);
        iv_divider4 = (ImageView) rootView.findViewById(R.id.ivDivider4);
        rangeBar = (RangeBar) rootView.findViewById(R.id.rangeBar);
        llContentButtons = (LinearLayout) rootView.findViewById(R.id.llContentButtons);
        rlFilterBarBackground = (RelativeLayout) rootView.findViewById(R.id.rlFilterBarBackground);
        switchFavorites = (SwitchCompat) rootView.findViewById(R.id.switchFavorites);
        btnCancel = (ImageButton) rootView.findViewById(R.id.btnCancel_iButton);
        btnAccept = (ImageButton) rootView.findViewById(R.id.btnAccept_iButton);
        tv1ml = (TextView) rootView.findViewById(R.id.tv1ml);
        tv60ml = (TextView) rootView.findViewById(R.id.tv60ml);
        tv18y = (TextView) rootView.findViewById(R.id.tv18y);
        tv60y = (TextView) rootView.findViewById(R.id.tv60y);
        tvRadiusTitle = (TextView) rootView.findViewById(R.id.tvRadiusTitle);
        tvAgeTitle = (TextView) rootView.findViewById(R.id.tvAgeTitle);
        tvGenderTitle = (TextView) rootView.findViewById(R.id.tvGenderTitle);
        tvFavoritesTitle = (TextView) rootView.findViewById(R.id.tvFavoritesTitle);
        tvMaleTitle = (TextView) rootView.findViewById(R.id.tvMaleTitle);
        tvFemaleTitle = (TextView) rootView.findViewById(R.id.tvFemaleTitle);
        ivTargetIcon = (ImageView) rootView.findViewById(R.id.ivTargetIcon);
        ivCakeIcon = (ImageView) rootView.findViewById(R.id.ivCakeIcon);
        ivGenderIcon = (ImageView) rootView.findViewById(R.id.ivGenderIcon);
        ivFavoriteIcon = (ImageView) rootView.findViewById(R.id.ivFavoriteIcon);

        ImageView ivDummy = (ImageView) rootView.findViewById(R.id.ivDummy);
        // Returning true consumes the touch, so the button strip and the dummy image swallow
        // touches only while the panel is expanded. In any other state the touch is left to normal
        // handling.
        View.OnTouchListener onTouchListener = (v, event) -> (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        llContentButtons.setOnTouchListener(onTouchListener);
        ivDummy.setOnTouchListener(onTouchListener);
        // Dragging is disabled, so the panel changes state only through the toggle button below
        // and hideSettingsPanel.
        slidingUpPanelLayout.setTouchEnabled(false);

        ImageButton ibForSlidingPanelShow = (ImageButton) rootView.findViewById(R.id.ibForSlidingPanelShow);
        ibForSlidingPanelShow.setOnClickListener(v -> {
            // Any state other than COLLAPSED counts as open, so the button closes it and reloads
            // the stored values, discarding unsaved edits. Only a fully collapsed panel is
            // expanded.
            if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                setValues();
            } else {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        // setValues is not called here, so the widgets keep their layout values until a caller or
        // a collapse invokes it.
        setColors(activity.getResources());
        setListeners();
    }

    /**
     * Picks one of two themes. Only a default sex equal to MAN gets the man theme; any other
     * value, null included, falls to the woman theme.
     */
    private void setColors(Resources resources) {
        if (Constants.SEX.MAN.equals(system.getDefaultSex())) {//select man colors
            rlFilterBarBackground.setBackgroundDrawable(resources.getDrawable(R.drawable.background_calendar_man_theme));
            llContentButtons.setBackgroundDrawable(resources.getDrawable(R.drawable.background_calendar_man_theme));
            iv_divider1.setBackgroundDrawable(resources.getDrawable(R.drawable.divider_man_mates));
            iv_divider2.setBackgroundDrawable(resources.getDrawable(R.drawable.divider_man_mates));
            iv_divider3.setBackgroundDrawable(resources.getDrawable(R.drawable.divider_man_mates));
            iv_divider4.setBackgroundDrawable(resources.getDrawable(R.drawable.divider_man_mates));
            ivTargetIcon.setBackgroundDrawable(resources.getDrawable(R.drawable.target_gray_man_theme));
            ivCakeIcon.setBackgroundDrawable(resources.getDrawable(R.drawable.cake_gray_man_theme));
            ivGenderIcon.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_filter_gender_dark));
            ivFavoriteIcon.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_star_light));

            rangeBar.setBarColor(resources.getColor(R.color._202222));
            tv1ml.setTextColor(resources.getColor(R.color.CCCCCC));
            tv60ml.setTextColor(resources.getColor(R.color.CCCCCC));
            tv18y.setTextColor(resources.getColor(R.color.CCCCCC));
            tv60y.setTextColor(resources.getColor(R.color.CCCCCC));
            tvRadiusTitle.setTextColor(resources.getColor(R.color.CCCCCC));
            tvAgeTitle.setTextColor(resources.getColor(R.color.CCCCCC));
            tvGenderTitle.setTextColor(resources.getColor(R.color.CCCCCC));
            tvFavoritesTitle.setTextColor(resources.getColor(R.color.CCCCCC));
            tvMaleTitle.setTextColor(resources.getColor(R.color.CCCCCC));
            tvFemaleTitle.setTextColor(resources.getColor(R.color.CCCCCC));
        } else {//select woman colors
            rlFilterBarBackground.setBackgroundDrawable(resources.getDrawable(R.color.woman_calendar_background));
            llContentButtons.setBackgroundDrawable(resources.getDrawable(R.color.woman_background));
            rangeBar.setBarColor(resources.getColor(R.color.cecbc0));
            iv_divider1.setBackgroundDrawable(resources.getDrawable(R.drawable.divider_gray));
            iv_divider2.setBackgroundDrawable(resources.getDrawable(R.drawable.divider_gray));
            iv_divider3.setBackgroundDrawable(resources.getDrawable(R.drawable.divider_gray));
            iv_divider4.setBackgroundDrawable(resources.getDrawable(R.drawable.divider_gray));
            ivTargetIcon.setBackgroundDrawable(resources.getDrawable(R.drawable.target_gray));
            ivCakeIcon.setBackgroundDrawable(resources.getDrawable(R.drawable.cake_gray));
            ivGenderIcon.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_filter_gender_light));
            ivFavoriteIcon.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_star));

            tv1ml.setTextColor(resources.getColor(R.color._666666));
            tv60ml.setTextColor(resources.getColor(R.color._666666));
            tv18y.setTextColor(resources.getColor(R.color._666666));
            tv60y.setTextColor(resources.getColor(R.color._666666));
            tvRadiusTitle.setTextColor(resources.getColor(R.color._666666));
            tvAgeTitle.setTextColor(resources.getColor(R.color._666666));
            tvGenderTitle.setTextColor(resources.getColor(R.color._666666));
            tvFavoritesTitle.setTextColor(resources.getColor(R.color._666666));
            tvMaleTitle.setTextColor(resources.getColor(R.color._666666));
            tvFemaleTitle.setTextColor(resources.getColor(R.color._666666));
        }
    }

    /**
     * Copies the current user's filter into the widgets, clamping each value into the range the
     * widgets use. It is called after every collapse and may also be called from outside.
     */
    public void setValues() {
        UserModel current = UserModel.getCurrentUserModel();
        // The range bar index is age minus 18; for example, a stored range of 25 to 40 gives thumb
        // indices 7 and 22. A minimum age under 18 clamps to index 0.
        int leftRangeValue = (current.getFilterMinAge() - 18);
        if (leftRangeValue < 0)
            leftRangeValue = 0;

        // An upper index outside 1..42 resets to 42, which is age 60. So a stored maximum of 0
        // (index -18) shows the full range.
        int rightRangeValue = (current.getFilterMaxAge() - 18);
        if (rightRangeValue > 42 || rightRangeValue < 1)
            rightRangeValue = 42;

        rangeBar.setThumbIndices(leftRangeValue, rightRangeValue);

        // The stored distance is truncated to an int and then clamped: under 1 becomes 1 and over
        // 60 becomes 60. For example, 75.4 becomes 75 and then 60.
        int distance = (int) current.getFilterDistance();
        if (distance < 1)
            distance = 1;

        if (distance > 60 || distance < 1)
            distance = 60;

        seekBar.setMax(60);
        seekBar.setProgress(distance);
        // tv60ml shows the current distance, not a fixed 60.
        String mu = distance + " mi";
        tv60ml.setText(mu);

        // Null or empty maps to both boxes checked, "male" to male only, and any other non-empty
        // string to female only.
        String gender = current.getFilterGender();
        int state;
        if (TextUtils.isEmpty(gender))
            state = 0;
        else {
            if ("male".equals(gender))
                state = 1;
            else
                state = 2;
        }

        switch (state) {
            case 2:
                cbMale.setChecked(false);
                cbFemale.setChecked(true);
                break;
            case 1:
                cbMale.setChecked(true);
                cbFemale.setChecked(false);
                break;
            // Unknown states fall through to case 0 and check both boxes.
            default:
            case 0:
                cbMale.setChecked(true);
                cbFemale.setChecked(true);
                break;
        }

        switchFavorites.setChecked(current.isFilterFavorites());
    }

    private void setListeners() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 0 is labelled "1 mi", matching the 1 mile used when saving; the
                // bar itself can still rest at 0.
                if (progress < 1)
                    progress = 1;
                String mu = progress + " mi";
                tv60ml.setText(mu);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The thumbs can cross, so the smaller index always labels the lower age. For example,
        // left 30 and right 10 show "28 years" and "48 years".
        rangeBar.setOnRangeBarChangeListener((rangeBar1, leftThumbIndex, rightThumbIndex) -> {
            if (leftThumbIndex <= rightThumbIndex) {
                tv18y.setText((leftThumbIndex + 18) + " years");
                tv60y.setText((rightThumbIndex + 18) + " years");
            } else {
                tv18y.setText((rightThumbIndex + 18) + " years");
                tv60y.setText((leftThumbIndex + 18) + " years");
            }
        });

        btnCancel.setOnClickListener(v -> {
            hideSettingsPanel();
        });

        // Logs an analytics content-view event, then turns the widget state into filter values.
        btnAccept.setOnClickListener(v -> {
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName("Updated Filter for Mates")
                    .putContentType("Mates")
                    .putContentId("mates-07"));

            int ageLeft;
            // The lower age comes from the smaller index plus 18. The check below only matters if
            // an index is negative.
            if (rangeBar.getLeftIndex() <= rangeBar.getRightIndex())
                ageLeft = rangeBar.getLeftIndex();
            else
                ageLeft = rangeBar.getRightIndex();
            ageLeft += 18;
            if (ageLeft < 18)
                ageLeft = 18;

            int ageRight;
            // The upper age comes from the larger index plus 18, capped at 60. Equal indices give
            // the same age at both ends.
            if (rangeBar.getRightIndex() > rangeBar.getLeftIndex())
                ageRight = rangeBar.getRightIndex();
            else ageRight = rangeBar.getLeftIndex();
            ageRight += 18;
            if (ageRight > 60)
                ageRight = 60;

            boolean male = cbMale.isChecked();
            boolean female = cbFemale.isChecked();
            boolean favorites = switchFavorites.isChecked();

            int dist = seekBar.getProgress();
            // A progress outside 1..60, in practice 0, is saved as 1 mile.
            if (dist < 1 || dist > 60)
                dist = 1;

            String gender = "";
            // Exactly one checked box saves that gender. Both or neither save "", which setValues
            // reads back as both boxes checked.
            if (male != female)
                gender = (!male) ? "female" : "male";

            // The fields are set on the current-user model and saved before the event is posted,
            // so a subscriber that rebuilds the list reads the new filter.
            UserModel current = UserModel.getCurrentUserModel();
            current.setFilterDistance(dist);
            current.setFilterMinAge(ageLeft);
            current.setFilterMaxAge(ageRight);
            current.setFilterGender(gender);
            current.setFilterFavorites(favorites);
            current.save();
            EventBus.getDefault().post(new MessageEvent("WE_NEED_UPDATE_MATES_LIST"));
            // Collapsing calls setValues, which now reloads the values just saved.
            hideSettingsPanel();
            // Only when hosted by SelectedMatesActivity is the store box's
            // mates-filter-invalidated flag set.
            if (mActivity instanceof SelectedMatesActivity)
                system.getStoreBox(mActivity).setInvalidateMatesFilterState(true);
        });
    }

    /**
     * Returns true only when this call collapsed an open panel; it returns false if the panel was
     * already collapsed or the layout is null, so callers can tell whether anything was closed.
     */
    public boolean hideSettingsPanel() {
        boolean state = false;
        if (slidingUpPanelLayout != null) {
            if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                setValues();
                state = true;
            }
        }
        return state;
    }

}
