/*
 * Builds an AlertDialog with year, month and day NumberPickers, prefilled from the current user's
 * stored birthday. create() also recomputes a shared cutoff timestamp one day past the date 18
 * years before today. The OK button turns the picked values into a Date and passes it to
 * checkDate(), which saves it and queues a user update only when it differs from the stored
 * birthday and falls before that cutoff.
 */
package us.talvotix.Activities.Dialogs;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import us.talvotix.Activities.Fragments.ContentProfile;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

public class ChooseBirthday {
    /**
     * Lenient by default, so an impossible pick such as day 31 of month 2 rolls into the next
     * month instead of failing to parse.
     */
    private static SimpleDateFormat parsedSDF = new SimpleDateFormat("yyyy.M.d", Locale.US);
    /**
     * Static and shared by every dialog; it is zero until create() parses the cutoff, and keeps
     * its previous value if that parse fails.
     */
    private static long old18years = 0;

    public static AlertDialog create(@NonNull Activity activity) {
        /* Current date */
        int curYear , curMonth, curDay;
        Calendar calendar = Calendar.getInstance();
        curYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; the +1 matches the 1 to 12 range of the month picker.
        curMonth = calendar.get(Calendar.MONTH)+1;
        curDay = calendar.get(Calendar.DAY_OF_MONTH);

        /* Date 18 years ago - latest allowed birthday */
        int oldYear = calendar.get(Calendar.YEAR) - 18;
        int oldMonth = curMonth;
        int oldDay  = curDay;

        SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();
        String oldTime = oldYear + "-" + oldMonth + "-" + oldDay;
        try {
            old18years = simpleDateFormat.parse(oldTime).getTime();
            // The extra day lets the strict < test in checkDate() accept a birthday that falls on
            // the cutoff date itself.
            old18years = old18years + DateUtils.DAY_IN_MILLIS; // plus one day
        } catch (ParseException e) {
            e.printStackTrace();
        }

        UserModel userModel = UserModel.getCurrentUserModel();

        if (userModel.getUserBirthday() == null) {
            // With no stored birthday the pickers start from the epoch date.
            calendar.setTime(new Date(0));
        } else {
            calendar.setTime(userModel.getUserBirthday());
        }

        int userYear = calendar.get(Calendar.YEAR);

        int userMonth = calendar.get(Calendar.MONTH)+1;
        int userDay = calendar.get(Calendar.DAY_OF_MONTH);

        View view = activity.getLayoutInflater().inflate(R.layout.date_dialog, null);
        NumberPicker npYear = (NumberPicker) view.findViewById(R.id.npYear);
        NumberPicker npMonth = (NumberPicker) view.findViewById(R.id.npMonth);
        NumberPicker npDay = (NumberPicker) view.findViewById(R.id.npDay);

        npYear.setMinValue(1940);
        // The newest selectable year is 18 years back; month and day are not narrowed, so
        // checkDate() enforces the exact cutoff.
        npYear.setMaxValue(curYear - 18);
        npYear.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npYear.setValue(userYear);
        npDay.setMinValue(1);
        npDay.setMaxValue(31);
        npDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npDay.setValue(userDay);
        npMonth.setMinValue(1);
        npMonth.setMaxValue(12);
        npMonth.setDisplayedValues(activity.getResources().getStringArray(R.array.month_short));
        npMonth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npMonth.setValue(userMonth);

        TextView tvBirthday = (TextView) view.findViewById(R.id.tvBirthday);
        // The explanatory text shows only when the dialog is opened from MoviesActivity.
        tvBirthday.setVisibility(activity instanceof MoviesActivity ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setNegativeButton(activity.getString(R.string.CANCEL),
                (dialog, which) -> dialog.cancel());
        builder.setPositiveButton(activity.getString(R.string.OK),
                (dialog, which) -> {
                        // Example: year 1990, month 7, day 4 gives "1990.7.4", which the
                        // single-letter M and d fields of parsedSDF accept.
                        String result = String.valueOf(npYear.getValue()) + "." + String.valueOf(npMonth.getValue()) + "." + String.valueOf(npDay.getValue());
                        Date parsedDay = new Date();
                    try {
                        parsedDay = parsedSDF.parse(result);
                    } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    checkDate(parsedDay, activity);
                    dialog.cancel();
                    });
        return builder.create();
    }

    private static void checkDate(Date parsedDay, Activity activity){
        UserModel userModel = UserModel.getCurrentUserModel();
        // A save needs all three: a stored birthday, a pick that differs from it, and a pick
        // before the cutoff. A user with no stored birthday therefore only reaches the toast.
        if (userModel.getUserBirthday() != null && !userModel.getUserBirthday().equals(parsedDay) && parsedDay.getTime() < old18years) {
            userModel.setUserBirthday(parsedDay);
            userModel.save();
            ContentProfile.updateViews();
            // Requests an UPDATE_USER call with Action.DO_ALL through the queue controller; the
            // Errand object is not kept.
            new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL);
        } else if (userModel.getUserBirthday() == null || !userModel.getUserBirthday().equals(parsedDay)) {
            // Reached when the pick is too recent or no birthday is stored. An unchanged pick
            // skips both branches without any message.
            TalvoTixSystem.getInstance().showToast(activity.getString(R.string.select_your_birthday), Toast.LENGTH_LONG);
        }
    }
}
