/*
 * Adapts the list of mates the user chats with into list rows. Each row shows the mate's name,
 * photo, last message with its time, and an unread count. It also has buttons to open the chat,
 * open the profile, or (by long press) remove the mate after a confirm dialog. getView reuses a
 * ViewHolder kept in the row's tag and stores it in the shared holder field; setColors, setValues
 * and displayImage then all write to that holder, so they only make sense inside a getView call.
 * The theme and the row data source are fixed when the adapter is built.
 */
package us.talvotix.Adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.RosterEntry;

import us.talvotix.Activities.MateDetailsActivity;
import us.talvotix.Chat.ChatSystem;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.ImageLoaderSystem;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;

public class ChatsListAdapter extends BaseAdapter {
    private Activity activity;
    private final TalvoTixSystem system;
    private boolean isDarkTheme;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;
    /**
     * This runs before the constructor body. The constructor then replaces a null or empty result
     * with a new empty list, so getCount and getItem never see null.
     */
    private ArrayList<MatesFromChat> chatsModelList = ChatSystem.getListOfMatesInChat();
    private final SimpleDateFormat dateFormat_OldChat;
    private final SimpleDateFormat dateFormat_NewChat;
    /**
     * Each getView call overwrites this field. The helper methods read it, so they always act on
     * the row being bound at that moment. The click listeners capture the row's MatesFromChat
     * instead of this field.
     */
    private ViewHolder holder;

    public ChatsListAdapter(Activity activity) {
        if (chatsModelList == null || chatsModelList.size() == 0) {
            chatsModelList = new ArrayList<>();
        }
        this.activity = activity;
        this.system = TalvoTixSystem.getInstance();
        // This is decided once per adapter. A later change of the default sex shows only in an
        // adapter built after it.
        this.isDarkTheme = (Constants.SEX.MAN.equals(system.getDefaultSex()));
        this.imageLoader = ImageLoaderSystem.getInstance();
        this.options = ImageLoaderSystem.getDisplayImageOptions();
        // Locale.US keeps the month abbreviation in English whatever the device language. Older
        // chats show the month and day, and recent ones show a 12-hour clock time with AM/PM.
        this.dateFormat_OldChat = new SimpleDateFormat("MMM d", Locale.US);
        this.dateFormat_NewChat = new SimpleDateFormat("h:mm a", Locale.US);
    }

    @Override
    public int getCount() {
        return chatsModelList.size();
    }

    @Override
    public MatesFromChat getItem(int position) {
        return chatsModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // This fresh holder is used only when a row is inflated; for a recycled row it is replaced
        // at once by the holder stored in the tag.
        holder = new ViewHolder();


        // Child views are looked up only on first inflation and cached in the tag, so recycled
        // rows skip findViewById.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.item_chats_list_adapter, parent, false);
            holder.rlItemContent = (RelativeLayout) view.findViewById(R.id.rlItemContent);
            holder.tvName = (TextView) view.findViewById(R.id.tvName);
            holder.ivFoto = (ImageView) view.findViewById(R.id.ivFoto);
            holder.mask = (ImageView) view.findViewById(R.id.mask);
            holder.iv_man_background = (ImageView) view.findViewById(R.id.iv_man_background);
            holder.ivIconChat = (ImageView) view.findViewById(R.id.ivIconChat);
            holder.tvTimeValue = (TextView) view.findViewById(R.id.tvTimeValue);
            holder.btnMateChat = (ImageButton) view.findViewById(R.id.btnMateChat);
            holder.btnProfile = (ImageButton) view.findViewById(R.id.btnProfile);
            holder.ivReadLastMessage = (ImageView) view.findViewById(R.id.ivReadLastMessage);
            holder.tvLastMessage = (TextView) view.findViewById(R.id.tvLastMessage);
            holder.tvCounterUnreadMessages = (TextView) view.findViewById(R.id.tvCounterUnreadMessages);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Both calls below read holder, so they must come after it is assigned above.
        setColors();
        //display values
        setValues(position);
        return view;
    }

    private void setColors() {
        Resources res = activity.getResources();
        if (isDarkTheme) {
            holder.tvName.setTextColor(res.getColor(R.color.CCCCCC));
            holder.tvTimeValue.setTextColor(res.getColor(R.color._999999));
            holder.rlItemContent.setBackgroundDrawable(res.getDrawable(R.color.man_movie_details_background));
            holder.mask.setBackgroundDrawable(res.getDrawable(R.drawable.man_mask_photo_profile));
            holder.iv_man_background.setVisibility(View.VISIBLE);
        } else {
            holder.tvName.setTextColor(res.getColor(R.color.black));
            holder.tvTimeValue.setTextColor(res.getColor(R.color._999999));
            holder.rlItemContent.setBackgroundDrawable(res.getDrawable(R.color.woman_background));
            holder.mask.setBackgroundDrawable(res.getDrawable(R.drawable.woman_mask_photo_profile));
            holder.iv_man_background.setVisibility(View.GONE);
        }
    }
    /**
     * Starts by resetting every field a previous item could have set, because the row may be
     * recycled. An item with no messages or no photo would otherwise show the old row's text,
     * time, counter or picture.
     */
    private void setValues(int position) {
        //cleaning convertView
        holder.ivFoto.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
        holder.ivFoto.setImageResource(android.R.color.transparent);
        holder.tvLastMessage.setText(activity.getResources().getString(R.string.empty));
        holder.tvName.setText(activity.getResources().getString(R.string.empty));
        holder.ivReadLastMessage.setVisibility(View.GONE);
        holder.tvCounterUnreadMessages.setVisibility(View.GONE);
        holder.ivIconChat.setVisibility(View.GONE);
        holder.tvTimeValue.setText(activity.getResources().getString(R.string.empty));
        //setting values in  each convertView
        final MatesFromChat matesFromChat = this.getItem(position);
        // A row whose mate uid is empty keeps the cleared state but still gets the button
        // listeners below.
        if (!TextUtils.isEmpty((matesFromChat.getMateSocialUid()))) {
            holder.tvName.setText(matesFromChat.getMateName());
            String smallUri = matesFromChat.getSmallUri();
            displayImage(smallUri, matesFromChat.getMateGender());
            String mateFacebookUid = matesFromChat.getMateSocialUid();
            if (!TextUtils.isEmpty(mateFacebookUid)) {
                // Unread messages are preferred. If there are none, the whole chat history is
                // used, and element 0 of whichever list was fetched supplies the text, time and
                // read state shown.
                List<ChatMessageModel> chatMessageModels = ChatMessageModel.getLastUnreadMessages(mateFacebookUid);
                if (chatMessageModels == null || chatMessageModels.size() < 1) {
                    chatMessageModels = ChatMessageModel.getChatsList(mateFacebookUid);
                }
                if (chatMessageModels != null && chatMessageModels.size() > 0
                        && !TextUtils.isEmpty(chatMessageModels.get(0).getMessageBody())) {
                    // Newlines become spaces so a multi-line message fits on the single preview
                    // line.
                    String lastMessage = chatMessageModels.get(0).getMessageBody().replaceAll("\n", " ");
                    holder.tvLastMessage.setText(lastMessage);
                    // The 24-hour threshold, DAY_IN_MILLIS, is 86,400,000 ms. The check measures
                    // elapsed time, not calendar days, so a message from late yesterday can still
                    // show a clock time.
                    if (new Date().getTime() - chatMessageModels.get(0).getTimeStamp().getTime() > DateUtils.DAY_IN_MILLIS) {
                        holder.tvTimeValue.setText(dateFormat_OldChat.format(chatMessageModels.get(0).getTimeStamp()));
                    } else {
                        holder.tvTimeValue.setText(dateFormat_NewChat.format(chatMessageModels.get(0).getTimeStamp()));
                    }
                    // The counter shows the size of the list fetched above; for example, three
                    // unread messages display "3". A read message leaves the counter and icon
                    // hidden, as the cleanup set them.
                    if (!chatMessageModels.get(0).isRead()) {
                        holder.tvCounterUnreadMessages.setText(String.valueOf(chatMessageModels.size()));
                        holder.tvCounterUnreadMessages.setVisibility(View.VISIBLE);
                        holder.ivIconChat.setVisibility(View.VISIBLE);
                        holder.ivIconChat.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_unread_chat));
                    }
                } else {
                    // There are no local messages yet. This asks the chat server for the archive,
                    // then redraws the list after 5 seconds so the rows can pick up anything that
                    // arrived; an archive asked for before brings no new redraw.
                    final ChatSystem instance = ChatSystem.getInstance();
                    if (instance.getArchive(mateFacebookUid)) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The handler is created fresh for each bind, so this clears only
                                // what that bind posted before the list is redrawn.
                                handler.removeCallbacksAndMessages(null);
                                notifyDataSetChanged();
                            }
                        }, 5000);
                    }
                }
            }
        }
        // Listeners are reset on every bind so a recycled button acts on the current row's mate.
        // They capture this bind's matesFromChat and position.
        holder.btnMateChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                system.startChatWithMate(activity,matesFromChat.getMateSocialUid());
            }
        });
        holder.btnMateChat.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position captured at bind time is passed on and later posted with the
                // removal event. Returning true consumes the long press so no normal click
                // follows.
                dialogRemove(activity, matesFromChat, position);
                return true;
            }
        });
        holder.btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mate's uid is sent under the "MATES_PAGE" extra. FLAG_ACTIVITY_NO_HISTORY
                // keeps the details screen out of the back stack once the user leaves it.
                Intent i = new Intent(activity, MateDetailsActivity.class);
                i.putExtra("MATES_PAGE", matesFromChat.getMateSocialUid());
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(i);
            }
        });
    }

    /**
     * With a URI, the image loader fetches and shows the photo asynchronously using the shared
     * display options. Otherwise a placeholder is set as the background: any gender other than
     * exactly "female", null included, gets the male drawable.
     */
    private void displayImage(String imageUri,String gender) {
        if (!TextUtils.isEmpty(imageUri)) {
            imageLoader.displayImage(imageUri, holder.ivFoto, options);
        } else {
            Drawable draw;
            if ("female".equals(gender)) {
                draw = activity.getResources().getDrawable(R.drawable.female);
            } else {
                draw = activity.getResources().getDrawable(R.drawable.male);
            }
            holder.ivFoto.setBackgroundDrawable(draw);
        }
    }
    /**
     * Asks for confirmation before removing a mate from the chat list. On OK, the roster entry is
     * removed first, then the chat subscription flag is cleared in both MatesModel and
     * MatesFromChat, and the local messages are deleted. If any listed exception is thrown, the
     * remaining steps are skipped and an error toast is shown.
     */
    private void dialogRemove(final Activity activity, final MatesFromChat matesFromChat, final int position) {
        final String mateSocialUid = matesFromChat.getMateSocialUid();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.WARNING));
        builder.setIcon(android.R.drawable.ic_delete);
        builder.setMessage(activity.getString(R.string.do_you_want));
        builder.setPositiveButton(activity.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The roster entry is looked up by an address built from the mate's
                            // uid, "@", and the current user's chat URL.
                            final RosterEntry user = ChatSystem.getInstance().getRoster().
                                    getEntry(mateSocialUid + "@" + UserModel.getCurrentUserModel().getChatUrl());
                            ChatSystem.getInstance().getRoster().removeEntry(user);
                            MatesModel.chatSubscribe(mateSocialUid, false);
                            MatesFromChat.chatSubscribe(mateSocialUid, false);
                            ChatMessageModel.deleteMessages(mateSocialUid);
                            // The row goes only once the mate is removed. Listeners receive the
                            // row position, not the uid.
                            EventBus.getDefault().post(new MessageEvent("CHAT_MATE_REMOVE_POSITION", position));
                        } catch (XMPPException | SmackException.NoResponseException | SmackException.NotConnectedException | SmackException.NotLoggedInException | NullPointerException e) {
                            e.printStackTrace();
                            system.showToast(activity.getString(R.string.unknown_error), Toast.LENGTH_LONG);
                        }
                        // This sits after the try/catch, so the analytics event is logged whether
                        // the removal succeeded or failed, and the dialog then closes either way.
                        Answers.getInstance().logContentView(new ContentViewEvent()
                                .putContentName("Deleted Chat with Mate")
                                .putContentType("Chats")
                                .putContentId("chats-05"));
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // AlertDialog creates its buttons when it is shown, so getButton returns them only after
        // show(); recoloring must follow that call.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.orange_accent));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.orange_accent));
    }

    /**
     * Holds a row's child views so they are looked up once per inflated row and reused when the
     * row is recycled.
     */
    private static class ViewHolder {
        private RelativeLayout rlItemContent;
        private TextView tvName,tvLastMessage,tvCounterUnreadMessages,tvTimeValue;
        private ImageView ivFoto,ivReadLastMessage,ivIconChat,iv_man_background;
        private ImageButton btnMateChat,btnProfile;
        private ImageView mask;
    }
}
