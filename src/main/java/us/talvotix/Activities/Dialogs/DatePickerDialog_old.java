/*
 * Wraps the platform DatePickerDialog in a support DialogFragment so the user can change their
 * birthday, restyled with a custom title, an orange title divider and orange picker dividers.
 * onCreateDialog() both fills the picker and stores the 18-year cutoff in the instance field that
 * onDateSet() later compares against, so the dialog has to be created before a date can be set.
 * When the new date passes, onDateSet() saves the user, refreshes the profile views and queues a
 * user update; otherwise it shows a toast.
 */
package us.talvotix.Activities.Dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.lang.reflect.Field;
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

public class DatePickerDialog_old extends DialogFragment implements
        DatePickerDialog.OnDateSetListener{

	private TalvoTixSystem system = TalvoTixSystem.getInstance();

	/**
	 * Default picker date; month stays zero-based, as the DatePickerDialog constructor expects.
	 */
	private int year, month, day;
	private Calendar calendar;
	/**
	 * Unlike ChooseBirthday, no day is added, so a picked date that parses to the cutoff itself
	 * fails the strict < test.
	 */
	private long old18years;
	/**
	 * The Activity passed to getInstance(), held by this dialog alone; it is used only to decide
	 * whether to show the message.
	 */
	private Activity activity;

	/**
	 * activity is set only here. A fragment that the system re-creates through its no-argument
	 * constructor has it null, which only hides the message.
	 */
	public static DatePickerDialog_old getInstance(Activity act) {
		DatePickerDialog_old dialog = new DatePickerDialog_old();
		dialog.activity = act;
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Resources res = getResources();
		// Looks up the framework's titleDivider id by name; where no such view exists,
		// findViewById returns null and the tint is skipped.
		int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
		View titleDivider = getDialog().findViewById(titleDividerId);
		if (titleDivider != null)
			titleDivider.setBackgroundColor(res.getColor(R.color.orange_accent));
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the user's birthday, or the current date, as the default date in the picker
		UserModel userModel = UserModel.getCurrentUserModel();
		calendar = Calendar.getInstance();
		int curYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1 for the one-based cutoff string below.
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		if(userModel.getUserBirthday() == null) {
			calendar.setTime(new Date(System.currentTimeMillis()));
		} else {
			calendar.setTime(userModel.getUserBirthday());
		}
		
		year = calendar.get(Calendar.YEAR);
		// Zero-based, unlike curMonth, because it goes straight to the DatePickerDialog
		// constructor.
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		
		SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();
		int older18years = curYear - 18;
		int olderMonth = curMonth;
		int olderDay  = curDay;
		String oldTime = older18years + "-" + olderMonth + "-" + olderDay;
		try {
			old18years = simpleDateFormat.parse(oldTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Create a new instance of DatePickerDialog and return it
		Resources res = getResources();
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.MyDatePickerDialogTheme, this, year, month, day);

		View title = getActivity().getLayoutInflater().inflate(R.layout.title_birthday_dialog, null);
		dialog.setCustomTitle(title);

		if(activity != null && activity instanceof MoviesActivity) {
			dialog.setMessage(res.getString(R.string.message_for_birthday_dialog));
		}

		// хак, чтобы заменить разделитель у значений NumberPicker
		try {
			// Expects the DatePicker's first child to be a LinearLayout whose own first child
			// holds the NumberPickers directly. Any other layout throws inside this try, the outer
			// catch swallows it, and the default dividers remain.
			LinearLayout llF = (LinearLayout) dialog.getDatePicker().getChildAt(0);
			LinearLayout llSecond = (LinearLayout) llF.getChildAt(0);
			for(int i = 0; i < llSecond.getChildCount(); i++) {
				NumberPicker picker = (NumberPicker) llSecond.getChildAt(i);
				// Reflection on NumberPicker's private mSelectionDivider field; the break after
				// the first match sets each picker once.
				Field pickerFields[] = NumberPicker.class.getDeclaredFields();
				for(Field pf : pickerFields) {
					if(pf.getName().equals("mSelectionDivider")){
						pf.setAccessible(true);
						try {
							pf.set(picker, getResources().getDrawable(R.drawable.divider_orange));
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The DatePickerDialog itself is the positive listener, so its own click handling reads
		// the picker and calls onDateSet() on this fragment.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", dialog);
		// Left empty because the AlertDialog button closes the dialog by itself.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL",	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Taps outside the dialog no longer dismiss it; the buttons stay the way out.
		this.getDialog().setCanceledOnTouchOutside(false);
		return view;
	}

	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
		UserModel userModel = UserModel.getCurrentUserModel();
		// Unpadded numbers still parse against this pattern: year 1990, monthOfYear 6, day 4
		// becomes "1990-7-4".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		
		try {
        	String stringDate = year + "-" + ( monthOfYear + 1 ) + "-" + dayOfMonth;
        	Date editDate = simpleDateFormat.parse(stringDate);
        	
        	// Saves only when a birthday is already stored, the pick differs from it, and the pick
        	// is strictly before the cutoff.
        	if(userModel.getUserBirthday() != null && !userModel.getUserBirthday().equals(editDate)
        			&& editDate.getTime() < old18years) {
            	userModel.setUserBirthday(editDate);
            	userModel.save();
                ContentProfile.updateViews();
                new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL);
    		} else {
    			// Unlike ChooseBirthday, this toast also appears when the picked date equals the
    			// stored one or no birthday is stored.
    			system.showToast(getString(R.string.select_your_birthday), Toast.LENGTH_LONG);
    		}
        } catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
