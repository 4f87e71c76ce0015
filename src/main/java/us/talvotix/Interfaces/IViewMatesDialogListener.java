/*
 * Listener for the view-mates dialog's positive button, passing a chat URL and update time.
 */
package us.talvotix.Interfaces;

import android.content.DialogInterface;

public interface IViewMatesDialogListener {

    void ViewMatesDialogListener_PositiveButton(DialogInterface dialog, String chatUrl, long updateTime);
}
