/*
 * Shows one chat's messages in a RecyclerView and picks a layout for each row from its message
 * type: date separators, received messages, sent messages and a typing indicator. The constructor
 * loads the message list and the user and mate models, then works out each side's avatar URI once
 * through getUriPhoto. Binding a received or sent row also logs an Answers event and may send a
 * one-time presence subscription to the mate. A long press on a message row opens
 * MessageDeleteDialog with that row's position, and the caller later drops the row through
 * removePosition.
 */
package us.talvotix.Chat;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;

import us.talvotix.Activities.MateDetailsActivity;
import us.talvotix.Activities.ProfileActivity;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.ImageLoaderSystem;

public class MessageChatAdapter extends RecyclerView.Adapter<MessageChatAdapter.ViewHolder>
{
    /**
     * Host activity, used to read string resources, start the profile screens and show the delete
     * dialog.
     */
    private final Activity activity;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;
    /**
     * Both formats use Locale.US, so month names and AM/PM stay in English whatever the device
     * locale is: separators show month, day and year, and message rows show hour and minute with
     * AM/PM.
     */
    private final SimpleDateFormat dateSeparatorFormat;
    private final SimpleDateFormat timeFormat;
    /**
     * Avatar URIs are worked out once in the constructor and stay null when the matching model is
     * null, which leaves that avatar unloaded and without a click link on bind.
     */
    private String uriUserPhoto;
    private String uriMatePhoto;

    /**
     * Rows in display order; index 0 is where typedFooter inserts and removes the typing row.
     */
    private List<ChatMessageModel> chatMessageModels;
    private UserModel userModel;
    /**
     * Null when the chat is with the user's own id or when no model is found for the mate; every
     * use is guarded, either directly or because uriMatePhoto is only set when this is non-null.
     */
    private MatesFromChat matesModel;

    public MessageChatAdapter(@NonNull String uid, @NonNull String matesId, Activity activity, boolean isDarkTheme)
    {
        this.activity = activity;

        // getItemViewType and getItemCount still allow for this list being null or empty.
        this.chatMessageModels = ChatMessageModel.getChatsList(matesId);
        this.userModel = UserModel.getCurrentUserModel();

        // When the chat is with the user's own id there is no mate model. Mate photo and typing
        // name then use their fallbacks, and setSubscribe sends nothing.
        if (!matesId.equals(uid))
            matesModel = MatesFromChat.getModelToUid(matesId);

        this.imageLoader = ImageLoaderSystem.getInstance();
        this.options = ImageLoaderSystem.getDisplayImageOptions();



        dateSeparatorFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
        timeFormat = new SimpleDateFormat("h:mm a", Locale.US);


        if (matesModel != null)
        {
            uriMatePhoto = getUriPhoto(matesModel.getLargeUri(),
                                       matesModel.getSmallUri(),
                                       matesModel.getMateGender());
        }

        if (userModel != null)
        {
            uriUserPhoto = getUriPhoto(userModel.getPhotoLargeUri(),
                                       userModel.getPhotoSmallUri(),
                                       userModel.getUserGender());
        }
    }

    //установить uri из загруженных фото в кэше,
    // когда нет загруженных фото, то установить либо первый попавшийся аватар,
    // либо в зависимости от гендера свой аватар
    private String getUriPhoto(String major, String minor, String gender)
    {
        String uriPhoto;
        if (!TextUtils.isEmpty(minor))
        {
            uriPhoto = minor;
        }
        else if (!TextUtils.isEmpty(major))
        {
            uriPhoto = major;
        }
        else if (TextUtils.isEmpty(gender))
        {
            uriPhoto = "drawable://" + R.drawable.chat_avatar_male;
        }
        else
        {
            uriPhoto = "male".equals(gender) ? "drawable://" + R.drawable.chat_avatar_male
                    : "drawable://" + R.drawable.chat_avatar_female;
        }

        return uriPhoto;
    }

    @Override
    public int getItemViewType(int position)
    {
        // -1 is only returned for an empty list, where getItemCount is 0, so no row asks for a
        // type in that case.
        return chatMessageModels != null && chatMessageModels.size() > 0
                ? chatMessageModels.get(position).getMessageType()
                : -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Unknown view types fall back to an empty layout; their holder looks up no views, and the
        // switch in onBindViewHolder skips them.
        int layout = R.layout.empty_layout;

        switch (viewType)
        {
            case Constants.MESSAGE_TYPE.DATE_SEPARATOR: // date separator
            {

                layout = R.layout.date_separator;
                break;
            }
            case Constants.MESSAGE_TYPE.RECEIVED_MESSAGE: // received message
            {
                layout = R.layout.item_message_left;
                break;
            }
            case Constants.MESSAGE_TYPE.SENT_MESSAGE: // sent message
            {
                layout = R.layout.item_message_right;
                break;
            }
            case Constants.MESSAGE_TYPE.TYPED: // typing notification
            {
                layout = R.layout.item_typing_left;
                break;
            }
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The view type is passed on so the holder looks up only the views that this layout has.
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        ChatMessageModel model = chatMessageModels.get(position);

        if (model != null)
        {
            switch (model.getMessageType())
            {
                case Constants.MESSAGE_TYPE.DATE_SEPARATOR: // date separator
                {
                    // Separator rows show only the date part of the model's timestamp.
                    holder.dateSeparatorTV.setText(dateSeparatorFormat.format(model.getTimeStamp()));

                    break;
                }
                case Constants.MESSAGE_TYPE.RECEIVED_MESSAGE: // received message
                {
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Received Message from Mate")
                            .putContentType("Chats")
                            .putContentId("chats-04"));

                    // Runs on every bind of a message row, but sends at most once per mate,
                    // because it saves the subscribed flag after the first attempt.
                    setSubscribe();

                    holder.message.setText(model.getMessageBody());
                    holder.time.setText(timeFormat.format(model.getTimeStamp()));

                    // The avatar gets a click link only when a photo URI exists; since
                    // uriMatePhoto is only set with a non-null matesModel, setLinkToProfile can
                    // safely read the mate's uid.
                    if (!TextUtils.isEmpty(uriMatePhoto))
                    {
                        imageLoader.displayImage(uriMatePhoto, holder.avatar);

                        setLinkToProfile(holder.avatar);
                    }

                    // The listener keeps the position from bind time; the delete dialog hands it
                    // back so the row can be dropped through removePosition.
                    holder.rlContent.setOnLongClickListener(new LongClickListener(position));

                    break;
                }
                case Constants.MESSAGE_TYPE.SENT_MESSAGE: // sent message
                {
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Sent Message to Mate")
                            .putContentType("Chats")
                            .putContentId("chats-03"));

                    setSubscribe();

                    holder.message.setText(model.getMessageBody());
                    holder.time.setText(timeFormat.format(model.getTimeStamp()));

                    if (!TextUtils.isEmpty(uriUserPhoto))
                    {
                        imageLoader.displayImage(uriUserPhoto, holder.avatar);

                        setLinkToUserPhoto(holder.avatar);
                    }

                    // The else branch clears text left behind by a recycled holder that last
                    // showed a delivered message.
                    if (model.isDelivered())
                    {
                        holder.delivered.setText(activity.getResources()
                                                         .getString(R.string.delivered));
                    }
                    else
                    {
                        holder.delivered.setText("");
                    }

                    holder.rlContent.setOnLongClickListener(new LongClickListener(position));

                    break;
                }
                case Constants.MESSAGE_TYPE.TYPED: // typing notification
                {
                    // Falls back to a generic line when there is no mate model or the mate's name
                    // is null or empty.
                    String typedMSG = (matesModel != null
                            && matesModel.getMateName() != null
                            && !matesModel.getMateName().isEmpty())
                            ? matesModel.getMateName() + " is typing..."
                            : "Your mate is typing...";

                    holder.message.setText(typedMSG);

                    if (!TextUtils.isEmpty(uriMatePhoto))
                    {
                        imageLoader.displayImage(uriMatePhoto, holder.avatar);
                        setLinkToProfile(holder.avatar);
                    }

                    break;
                }
            }
        }
    }

    private void setSubscribe()
    {
        // isSubsriber is the persisted flag that makes the subscription a one-time action per
        // mate.
        if (matesModel != null && !matesModel.isSubsriber())
        {
            // Builds the mate's address as the mate's social uid at the current user's chat server
            // host.
            String participant = matesModel.getMateSocialUid() + "@"
                    + UserModel.getCurrentUserModel().getChatUrl();

            Presence presence = new Presence(Presence.Type.subscribe);
            presence.setTo(participant);

            // A NotConnectedException is only printed; the flag below is still set and saved, so
            // this method does not try again for that mate.
            try
            {
                ChatSystem.getInstance()
                          .getConnection(userModel.getSocialUid(), userModel.getServerToken())
                          .sendPacket(presence);
            }
            catch (SmackException.NotConnectedException e)
            {
                e.printStackTrace();
            }

            matesModel.setIsSubscribe(true);
            matesModel.save();
        }
    }

    private void setLinkToProfile(ImageView avatar)
    {
        if (avatar != null)
        {
            avatar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the mate's details page, keyed by the mate's social uid.
                    Intent standartIntent = new Intent(activity, MateDetailsActivity.class);
                    standartIntent.putExtra("MATES_PAGE", matesModel.getMateSocialUid());
                    activity.startActivity(standartIntent);
                }
            });
        }
    }

    private void setLinkToUserPhoto(ImageView userAvatar)
    {
        if (userAvatar != null)
        {
            userAvatar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping one's own avatar opens the profile screen on its pictures page.
                    Intent userPhotoActivityIntent = new Intent(activity, ProfileActivity.class);
                    userPhotoActivityIntent.putExtra("PAGE", "PICTURES_PAGE");
                    activity.startActivity(userPhotoActivityIntent);
                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        // Returns the list size, or 0 when the list is null.
        return (chatMessageModels != null && chatMessageModels.size() > 0)
                ? chatMessageModels.size() : 0;
    }

    private class LongClickListener implements View.OnLongClickListener
    {
        private int position;

        public LongClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v)
        {
            // Reads the message id at the stored position, so the list must still hold that row
            // when the long press happens.
            DialogFragment dialogFragment = MessageDeleteDialog
                    .newInstance(chatMessageModels.get(position).getId(), position);
            FragmentManager fragmentManager = activity.getFragmentManager();

            if (dialogFragment != null && fragmentManager != null)
            {
                dialogFragment.show(fragmentManager, "deleteMessage");
            }

            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    }

    /**
     * Adds or removes the typing row at index 0 without notifying the adapter, so the caller must
     * refresh the view. Two rows of type 7 are never stacked on top of each other.
     */
    public void typedFooter(boolean isShowTyped)
    {
        if (isShowTyped)
        {
            if (chatMessageModels.isEmpty()
                    || chatMessageModels.get(0)
                                        .getMessageType() != Constants.MESSAGE_TYPE.TYPED)
            {
                // typedModel supplies the row whose type the checks above and below compare
                // against.
                chatMessageModels.add(0, ChatMessageModel.typedModel());
            }
        }
        else
        {
            if (!chatMessageModels.isEmpty()
                    && chatMessageModels.get(0)
                                        .getMessageType() == Constants.MESSAGE_TYPE.TYPED)
            {
                chatMessageModels.remove(0);
            }
        }
    }

    public void removeAllMessages()
    {
        // Swaps in a new empty list without notifying the adapter, so the caller must refresh the
        // view.
        this.chatMessageModels = new ArrayList<>();
    }

    public void removePosition(int position)
    {
        this.chatMessageModels.remove(position);
        // A full refresh rebinds every row, which also gives the remaining rows'
        // LongClickListeners their new positions.
        notifyDataSetChanged();
    }

    /**
     * Holds only the views that the row's layout has; fields for other types stay null, so binding
     * must use the same type that built the holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView dateSeparatorTV;
        private ImageView avatar;
        private TextView message;
        private TextView time;
        private TextView delivered;

        private RelativeLayout rlContent;

        public ViewHolder(View itemView, int viewType)
        {
            super(itemView);

            switch (viewType)
            {
                case Constants.MESSAGE_TYPE.DATE_SEPARATOR: // date separator
                {
                    dateSeparatorTV = (TextView) itemView.findViewById(R.id.dateSeparatorTV);

                    break;
                }
                case Constants.MESSAGE_TYPE.RECEIVED_MESSAGE: // received message
                {
                    avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
                    message = (TextView) itemView.findViewById(R.id.message);
                    time = (TextView) itemView.findViewById(R.id.time);
                    rlContent = (RelativeLayout) itemView.findViewById(R.id.rlContent);

                    break;
                }
                case Constants.MESSAGE_TYPE.SENT_MESSAGE: // sent message
                {
                    avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
                    message = (TextView) itemView.findViewById(R.id.message);
                    time = (TextView) itemView.findViewById(R.id.time);
                    delivered = (TextView) itemView.findViewById(R.id.delivered);
                    rlContent = (RelativeLayout) itemView.findViewById(R.id.rlContent);

                    break;
                }
                case Constants.MESSAGE_TYPE.TYPED: // typing notification
                {
                    avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
                    message = (TextView) itemView.findViewById(R.id.message);
                    time = (TextView) itemView.findViewById(R.id.time);

                    break;
                }
            }
        }
    }
}
