/*
 * Builds a two-option gender dialog prefilled from the current user; on OK it stores the choice,
 * saves the user and queues an UPDATE_USER call. The user model, activity and both radio buttons
 * live in static fields. create() must assign userModel before createView() reads it, and the OK
 * handler reads whichever buttons the most recent createView() inflated.
 */
package us.talvotix.Activities.Dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.R;

public class DialogGender {
    /**
     * Static, so building a second dialog replaces the references that the first dialog's OK
     * handler would use.
     */
    private static UserModel userModel;
    private static Activity activity;
    private static RadioButton rbMale, rbFemale;
    
    public static AlertDialog create(@NonNull Activity act){
        userModel = UserModel.getCurrentUserModel();
        activity = act;
        // True only under MoviesActivity, where createView() shows an extra message.
        boolean isOnlyUpdate = activity instanceof MoviesActivity;
        LayoutInflater inflater = activity.getLayoutInflater();
        View content = createView(inflater, isOnlyUpdate);
        View title = inflater.inflate(R.layout.title_gender_dialog, null);
       
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(content);

        builder.setCustomTitle(title);

        builder.setPositiveButton(activity.getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Returns without saving if the static fields were never filled in.
                    	if(rbMale == null || rbFemale == null || userModel == null)
                    		return;
                    	// Any state other than the male button checked, including neither checked,
                    	// stores FEMALE.
                    	if(rbMale.isChecked()){
                   		 userModel.setUserGender(Constants.MALE);
                    	 } else {
                    		 userModel.setUserGender(Constants.FEMALE);
                    	 }
                    	userModel.save();
                    	queryUpdateUser();
                    	dialog.dismiss();
                    }
                });
        builder.setNegativeButton(activity.getResources().getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    private static void queryUpdateUser(){
        new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL);
	}

    private static View createView(LayoutInflater layoutInflater, boolean isOnlyUpdate){
        View view = layoutInflater.inflate(R.layout.set_gender, null);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group_gender);
        // Clears any checked state from the layout before one button is checked below.
        radioGroup.clearCheck();
        rbMale = (RadioButton)view.findViewById(R.id.rbMale);
        rbFemale = (RadioButton)view.findViewById(R.id.rbFemale);
        if(userModel != null) {
	       	 // Only the exact string "male" checks the male button; any other value, including
	       	 // null, checks the female one.
	       	 if("male".equals(userModel.getUserGender())){
	        	rbMale.setChecked(true);
	         } else {
	        	 rbFemale.setChecked(true);
	         }
		}
        
        TextView tvMessageGender = (TextView) view.findViewById(R.id.tvMessageGender);
        // Outside MoviesActivity the message is removed from the layout, not just hidden.
        tvMessageGender.setVisibility(isOnlyUpdate ? View.VISIBLE : View.GONE);
        return view;

    }
}
