/*
 * Shows a one-button confirmation dialog for a movie and reports the OK press to the hosting
 * activity. getInstance stores the movie root id and date in the fragment arguments.
 * onCreateDialog reads them back and builds the dialog. onAttach casts the activity to the
 * listener that the OK button calls with the dialog, id and date.
 */
package us.talvotix.Activities.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import us.talvotix.Interfaces.IViewMatesDialogListener;
import us.talvotix.R;

public class ViewMatesFromMovieDetails extends DialogFragment {

    private IViewMatesDialogListener callback;
    private long mMovieDate;
    private String mMovieRootId;

    /**
     * The values go into the arguments Bundle rather than fields, so they survive when the system
     * recreates the fragment through its no-arg constructor. onCreateDialog reads them back under
     * the same two keys.
     */
    public static ViewMatesFromMovieDetails getInstance(@NonNull String movieRootId, long movieDate) {
        ViewMatesFromMovieDetails dialog = new ViewMatesFromMovieDetails();
        Bundle args = new Bundle();
        args.putString("ROOT_ID", movieRootId);
        args.putLong("DATE_FOR_FILM", movieDate);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onStart() {
        // AlertDialog buttons exist only once the dialog has been shown, so the accent tint is
        // applied here rather than in onCreateDialog.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                getResources().getColor(R.color.colorAccent));
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                getResources().getColor(R.color.colorAccent));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mMovieDate = getArguments().getLong("DATE_FOR_FILM");
        mMovieRootId = getArguments().getString("ROOT_ID");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The framework calls onAttach before onCreateDialog, so the callback is set by the time
        // this button can be pressed.
        builder.setPositiveButton(getString(R.string.OK), (dialog, which) ->
                callback.ViewMatesDialogListener_PositiveButton(dialog, mMovieRootId, mMovieDate));
        builder.setTitle(getString(R.string.will_be_marked_as_interested));
        builder.setMessage(getString(R.string.need_mark_movie_as_interested));
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host activity does not implement the listener, attaching fails at once with a
            // message naming the activity.
            callback = (IViewMatesDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IViewMatesDialogListener");
        }
    }

}
