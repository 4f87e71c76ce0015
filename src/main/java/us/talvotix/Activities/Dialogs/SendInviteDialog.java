/*
 * Confirmation dialog for sending invites to a given number of contacts, with an incognito switch.
 * getInstance stores the count in the fragment arguments, and onAttach takes the host activity as
 * the callback. onCreateDialog builds the text and buttons, and onStart recolors the buttons once
 * they exist. Both buttons forward to the callback, the positive one with the switch state.
 */
package us.talvotix.Activities.Dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import us.talvotix.Interfaces.ISendInviteDialogCallback;
import us.talvotix.R;

public class SendInviteDialog extends DialogFragment {

    private static final String AMOUNT = "AMOUNT";
    /**
     * Mirrors the switch, starting off, and is passed to the positive-button callback.
     */
    private boolean isIncognito = false;
    private ISendInviteDialogCallback callback;
    private int mAmount;

    /**
     * The count is passed through arguments so that it survives re-creation of the fragment.
     */
    public static SendInviteDialog getInstance(int amountContacts) {
        SendInviteDialog sendInviteDialog = new SendInviteDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(AMOUNT, amountContacts);
        sendInviteDialog.setArguments(bundle);
        return sendInviteDialog;
    }

    /**
     * The dialog buttons exist only once the dialog is started, so they are colored here rather
     * than in onCreateDialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }

    @NonNull
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        mAmount = getArguments().getInt(AMOUNT, 0);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_invite, null, false);
        TextView tvText = (TextView) view.findViewById(R.id.tvText);
        // Counts above 1 use the plural format with the number; for example 5 fills
        // send_invites_many with "5". Counts of 1, 0 or below use the single-invite text.
        tvText.setText(mAmount > 1 ? String.format(getString(R.string.send_invites_many), String.valueOf(mAmount)) : getString(R.string.send_invites_once));
        SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.sSwitch);
        switchCompat.setOnCheckedChangeListener((compoundButton, b) -> {
            isIncognito = b;
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.SendInviteDialog);
        builder.setView(view);

        // Add action buttons
        builder.setNegativeButton(R.string.CANCEL, (dialogInterface, i) -> {
            callback.onSendDialogNegativeButton((AlertDialog) dialogInterface);
        });
        builder.setPositiveButton(R.string.OK, (dialogInterface, i) -> {
            callback.onSendDialogPositiveButton((AlertDialog) dialogInterface, isIncognito);
        });
        return builder.create();
    }

    /**
     * Fails at once with a clearer message if the host does not implement the callback, since both
     * buttons call it without a null check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (ISendInviteDialogCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ISendInviteDialogCallback");
        }
    }
}
