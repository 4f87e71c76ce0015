/*
 * Asks the user to confirm blocking a mate. The mate uid is kept in the fragment arguments so it
 * survives recreation, and the dialog only appears for a known mate who is not the user. The OK
 * and Cancel choices go to the host activity, which has to implement FragmentAlertDialogIgnore.
 */
package us.talvotix.Chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import us.talvotix.Database.MatesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;

public class DialogIgnore extends DialogFragment {

    private String mateUid;

    public static DialogIgnore newInstance(@NonNull String mateFacebookUid) {
        DialogIgnore dialogIgnore = new DialogIgnore();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle rather than a field so it is restored when the fragment is
        // recreated.
        args.putString("MATE_UID", mateFacebookUid);
        dialogIgnore.setArguments(args);
        return dialogIgnore;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mateUid = getArguments().getString("MATE_UID");
        // Blocking yourself is not offered.
        if (!TextUtils.isEmpty(mateUid) && !mateUid.equals(UserModel.getUserSocialUid())) {
            MatesModel matesModel = MatesModel.getModelToUid(mateUid);
            if (matesModel != null) {
                // Both buttons cast the host activity to FragmentAlertDialogIgnore, so a host that
                // does not implement it throws ClassCastException on click.
                return new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.warning))
                        .setIcon(android.R.drawable.ic_delete)
                        .setMessage(getResources().getString(R.string.block_user))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((FragmentAlertDialogIgnore) getActivity()).doPositiveClick(dialog, mateUid);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((FragmentAlertDialogIgnore) getActivity()).doNegativeClick(dialog);
                            }
                        })
                        .create();
            }
        }
        // Reached for an empty uid, the user's own uid, or an unknown mate: there is nothing to
        // confirm, so the fragment shows no dialog and goes.
        setShowsDialog(false);
        dismiss();
        // A Dialog must still be returned, so the default one is handed back after dismissing.
        return super.onCreateDialog(savedInstanceState);
    }

}
