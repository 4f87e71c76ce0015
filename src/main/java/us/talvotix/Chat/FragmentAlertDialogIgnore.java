/*
 * Callbacks through which the host activity receives DialogIgnore's OK and Cancel choices.
 */
package us.talvotix.Chat;

import android.content.DialogInterface;

public interface FragmentAlertDialogIgnore {
    void doPositiveClick(DialogInterface dialog, String mateFacebookUid);

    void doNegativeClick(DialogInterface dialog);
}
