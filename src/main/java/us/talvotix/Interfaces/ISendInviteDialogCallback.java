/*
 * Callbacks for the send-invite dialog's buttons; the positive one also gets an isChecked flag.
 */
package us.talvotix.Interfaces;

import android.support.v7.app.AlertDialog;

public interface ISendInviteDialogCallback {

    void onSendDialogPositiveButton(AlertDialog dialog, boolean isChecked);

    void onSendDialogNegativeButton(AlertDialog dialog);
}
