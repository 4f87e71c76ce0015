/*
 * Shows an edit field prefilled with the current user name and, on OK, validates the text and
 * saves and displays it if it changed. The resources, activity, toast helper and target profile
 * fragment are static fields reset on every create(), so an OK handler always uses the values from
 * the latest call.
 */
package us.talvotix.Activities.Dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import us.talvotix.Activities.Fragments.ContentProfile;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

public class DialogSetName{
	
    private static Resources res;
    private static Activity activity;
    private static TalvoTixSystem system;
    private static ContentProfile contentProfile;
    
    public static AlertDialog create(@NonNull Activity act, ContentProfile cp){
		system = TalvoTixSystem.getInstance();
		res = act.getResources();
		activity = act;
		contentProfile = cp;
	    LayoutInflater layoutInflater = activity.getLayoutInflater();
	    View dialogView = layoutInflater.inflate(R.layout.edit_text, null);
	    View title = layoutInflater.inflate(R.layout.title_name_dialog, null);
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setView(dialogView);
	    builder.setCustomTitle(title);
	    final EditText edittext = (EditText) dialogView.findViewById(R.id.edit_text);
	    edittext.setText(UserModel.getCurrentUserModel().getUserName());
	    edittext.setSelection(edittext.getText().length());
	    builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	String editTextValue = edittext.getText().toString();
	        	// Caps the input at 50 characters; a 60-character entry keeps its first 50.
	        	editTextValue = editTextValue.substring(0, editTextValue.length() <= 50 ? editTextValue.length() : 50);
	            // Needs at least two characters after trimming: "  a  " trims to "a" and falls to
	            // the error toast. The stored name keeps its surrounding spaces, since only the
	            // check trims.
	            if(!TextUtils.isEmpty(editTextValue) && !editTextValue.trim().equals("") && editTextValue.trim().length() >= 2) {
	            	// An unchanged name is neither saved nor pushed to the profile.
	            	if(!editTextValue.equals(UserModel.getCurrentUserModel().getUserName())){
	            		UserModel userModel = UserModel.getCurrentUserModel();
						userModel.setUserName(editTextValue);
	            		userModel.save();
	            		// Null when the dialog is opened without a profile fragment; then only the
	            		// model is saved.
	            		if(contentProfile != null){
	            			contentProfile.tvNameValue.setText(editTextValue);
							// Runs after the visible name is set, so the fragment already shows
							// the new value when putUpdateInfo() is called.
							contentProfile.putUpdateInfo();
	            		}
	            	}
	            } else {
	            	system.showToast(res.getString(R.string.error_for_length_name), Toast.LENGTH_LONG);
	            }
	        }
	    });
	    builder.setNegativeButton(activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(final DialogInterface dialog, int whichButton) {
	            dialog.cancel();
	        }
	    });
	   return builder.create();
	    
	}

}
