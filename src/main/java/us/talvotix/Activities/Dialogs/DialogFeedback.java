/*
 * Builds a dialog with one text field; on OK any non-empty text is sent through
 * Calls.sendFeedback(), and Cancel discards it.
 */
package us.talvotix.Activities.Dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import us.talvotix.R;
import us.talvotix.Retrofit.Calls;

public class DialogFeedback {
	public static AlertDialog create(@NonNull Activity activity){
		  LayoutInflater layoutInflater = activity.getLayoutInflater();
		    View dialogView = layoutInflater.inflate(R.layout.feedback, null);
		    View titleView = layoutInflater.inflate(R.layout.title_feedback_dialog, null);
		    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    final EditText userFeedback = (EditText) dialogView.findViewById(R.id.edit_text_feedback);
		    userFeedback.setHint(activity.getString(R.string.have_idea));
			// Puts the cursor after any text already in the field, which is position 0 for a fresh
			// layout.
			userFeedback.setSelection(userFeedback.getText().length());
		    builder.setView(dialogView);
		    builder.setCustomTitle(titleView);
		    builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	String feedback = userFeedback.getText().toString();
		            // TextUtils.isEmpty only skips a zero-length entry, so text made only of
		            // spaces is still sent.
		            if (!TextUtils.isEmpty(feedback)) {
		                Calls.getInstance().sendFeedback(feedback);
		            }
		        }
		    });
		    builder.setNegativeButton(activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(final DialogInterface dialog, int whichButton) {
		            dialog.cancel();
		        }
		    });
		   // The OK handler does not dismiss the dialog itself; the AlertDialog button closes it
		   // after the click.
		   return builder.create();
		    
	}
}
