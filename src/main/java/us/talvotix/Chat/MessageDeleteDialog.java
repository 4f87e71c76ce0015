/*
 * Asks the user to confirm deleting one chat message. newInstance stores the message id and
 * adapter position in the fragment arguments, and onCreateDialog reads them back. OK deletes the
 * message by id and then passes the position to the hosting ChatActivity; Cancel only notifies
 * that activity.
 */
package us.talvotix.Chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import us.talvotix.Database.ChatMessageModel;
import us.talvotix.R;

public class MessageDeleteDialog extends DialogFragment
{
    private static final String DIALOG_MESSAGE_ID       = "DIALOG_MESSAGE_ID";
    private static final String DIALOG_MESSAGE_POSITION = "DIALOG_MESSAGE_POSITION";

    /**
     * Callbacks for the host: the position to remove after a delete, or a plain cancel.
     */
    public interface ClickAction
    {
        void doPositiveClick(int position);

        void doNegativeClick();
    }

    /**
     * The values go into arguments rather than fields, so they survive when the system recreates
     * the fragment.
     */
    public static MessageDeleteDialog newInstance(long id, int position)
    {
        MessageDeleteDialog deleteDialog = new MessageDeleteDialog();

        Bundle args = new Bundle();
        args.putLong(DIALOG_MESSAGE_ID, id);
        args.putInt(DIALOG_MESSAGE_POSITION, position);

        deleteDialog.setArguments(args);

        return deleteDialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //set values
        final long messageId = getArguments().getLong(DIALOG_MESSAGE_ID);
        final int position = getArguments().getInt(DIALOG_MESSAGE_POSITION);

        // Both buttons cast getActivity() to ChatActivity, so this dialog must be shown from that
        // activity.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.delete_message_title))
                .setIcon(android.R.drawable.ic_delete)
                .setMessage(getResources().getString(R.string.delete_message))
                .setPositiveButton(getResources().getString(R.string.ok),
                                   new DialogInterface.OnClickListener()
                                   {
                                       public void onClick(DialogInterface dialog, int which)
                                       {
                                           // The stored row is deleted before the activity is
                                           // told, so the activity only has to drop the row at
                                           // that position from its list.
                                           ChatMessageModel.deleteMessageToId(messageId);
                                           ((ChatActivity) getActivity()).doPositiveClick(position);
                                       }
                                   })
                .setNegativeButton(getResources().getString(R.string.cancel),
                                   new DialogInterface.OnClickListener()
                                   {
                                       public void onClick(DialogInterface dialog, int which)
                                       {
                                           ((ChatActivity) getActivity()).doNegativeClick();
                                       }
                                   })
                .create();
    }
}
