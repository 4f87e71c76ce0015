/*
 * Opens a conversation from a ChatUser parcel and picks the theme from it. It lists stored
 * messages through MessageChatAdapter and sends through a Smack Chat created on ChatSystem's
 * connection. current and the user model's open chat are set in onResume and cleared in onPause,
 * so typedText and read marking act only while the screen is in front. A typing state is sent once
 * per burst, and a stop is sent two seconds after the last edit or at pause. Each matching
 * ChatMessage event, delivered on the main thread, rebuilds the adapter from storage.
 */
package us.talvotix.Chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;

import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;

/**
 * One conversation with a mate over XMPP. While it is shown, the mate is the user model's open
 * chat, so notifications skip it and the mate's typing state reaches typedText.
 */
public class ChatActivity extends AppCompatActivity implements MessageDeleteDialog.ClickAction, FragmentAlertDialogIgnore {

    /**
     * Intent extra key for the parceled ChatUser.
     */
    private static final String CHAT_USER = "CHAT_USER";
    /**
     * The chat in front, or null; static so typedText can reach it from Smack threads.
     */
    private static ChatActivity current;
    private ChatUser user;
    private boolean isDark;
    private Chat chat;
    private MessageChatAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * True from a successfully sent typing state until the stop state is sent.
     */
    private boolean isTyping;
    /**
     * Created on the main thread along with the activity, so stopTyping runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable stopTyping = () -> {
        isTyping = false;
        ChatSystem.getInstance().sendIsComposing(ChatSystem.Composing.stoppedTyping, user.mateId);
    };

    /**
     * The ChatUser travels as a parcelable extra and is read back in onCreate.
     */
    public static void startChatActivity(Activity from, ChatUser user) {
        Intent intent = new Intent(from, ChatActivity.class);
        intent.putExtra(CHAT_USER, user);
        from.startActivity(intent);
    }

    /**
     * Called from a Smack thread when the mate of the open chat starts or stops typing.
     */
    public static void typedText(boolean isTyping) {
        // Read into a local, so onPause clearing current cannot null it after the check.
        ChatActivity activity = current;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                activity.adapter.typedFooter(isTyping);
                activity.adapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        user = getIntent().getParcelableExtra(CHAT_USER);
        // Dark only when darkTheme equals the MAN name; any other value, null included, gives the
        // light theme.
        isDark = Constants.SEX.MAN.name().equals(user.darkTheme);
        // Applied before super.onCreate and setContentView, so the layout inflates with it.
        setTheme(isDark ? R.style.AppTheme_BlackTheme : R.style.AppTheme_LightTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ((TextView) findViewById(R.id.tvMateName)).setText(user.mateName);
        findViewById(R.id.btnBlock).setOnClickListener(v ->
                DialogIgnore.newInstance(user.mateId).show(getSupportFragmentManager(), "dialogIgnore"));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter lists the newest message first, so the list grows upwards from the bottom.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
        showMessages();

        // Right after a login nothing has connected the chat yet.
        TalvoTixSystem.getInstance().getChatConnection();
        UserModel userModel = UserModel.getCurrentUserModel();
        // ChatSystem is the chat's message listener. The address joins the mate id with the user's
        // chat domain.
        chat = ChatManager.getInstanceFor(ChatSystem.getInstance().getConnection(userModel.getSocialUid(), userModel.getServerToken()))
                .createChat(user.mateId + "@" + userModel.getChatUrl(), ChatSystem.getInstance());

        EditText etMessage = (EditText) findViewById(R.id.etMessage);
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the first edit of a burst sends a typing state. If sendIsComposing returns
                // false, isTyping stays false and the next edit tries again.
                if (s.length() > 0 && !isTyping) {
                    isTyping = ChatSystem.getInstance().sendIsComposing(ChatSystem.Composing.isTyping, user.mateId);
                }
                // Every edit restarts the two-second stop timer: edits at 0 and 1.5 seconds send
                // the stop at 3.5 seconds.
                handler.removeCallbacks(stopTyping);
                if (isTyping) {
                    handler.postDelayed(stopTyping, 2000);
                }
            }
        });
        findViewById(R.id.btnSend).setOnClickListener(v -> {
            String text = etMessage.getText().toString().trim();
            // Text that is empty after trimming is not sent.
            if (!TextUtils.isEmpty(text)) {
                ChatSystem.getInstance().sendMessage(this, chat, text, user.mateId);
                // Clearing the field fires afterTextChanged with empty text, which only restarts
                // the stop timer.
                etMessage.setText("");
            }
        });
        EventBus.getDefault().register(this);
        // Asks, by event, for this mate's data to be refreshed.
        EventBus.getDefault().post(new MessageEvent("WE_NEED_UPDATE_MATE", user.mateId));
    }

    private void showMessages() {
        // A new adapter is built each time, so the list is read from storage again.
        adapter = new MessageChatAdapter(user.userID, user.mateId, this, isDark);
        recyclerView.setAdapter(adapter);
    }

    private void markAsRead() {
        ChatMessageModel.setLastMessageAsRead(user.mateId);
        // Lets other screens redraw their unread state.
        EventBus.getDefault().post(new MessageEvent("ALL_CHATS_MARK_AS_READ"));
    }

    private void setOpenedChat(String mateUid) {
        UserModel userModel = UserModel.getCurrentUserModel();
        // A null uid means no chat is open.
        userModel.setMateUidFromChat(mateUid);
        userModel.save();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        setOpenedChat(user.mateId);
        markAsRead();
    }

    @Override
    protected void onPause() {
        // A pending stop is sent at once rather than after the screen has gone.
        if (isTyping) {
            handler.removeCallbacks(stopTyping);
            stopTyping.run();
        }
        setOpenedChat(null);
        current = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A new message of this chat, or a delivery receipt (null chat), redraws the conversation.
     */
    public void onEventMainThread(ChatMessage event) {
        // Compares the part of the participant address before the at sign with the mate id. A null
        // chat always redraws.
        if (event.getChat() == null || user.mateId.equals(event.getChat().getParticipant().split("@")[0])) {
            showMessages();
            // Messages that arrive while the screen is paused stay unread.
            if (current == this) {
                markAsRead();
            }
        }
    }

    @Override
    public void doPositiveClick(int position) {
        // The positive answer of the delete dialog removes that message through the adapter.
        adapter.removePosition(position);
    }

    @Override
    public void doNegativeClick() {
    }

    @Override
    public void doPositiveClick(DialogInterface dialog, String mateFacebookUid) {
        dialog.cancel();
        // Blocking is requested by event, and the conversation closes.
        EventBus.getDefault().post(new MessageEvent("BLOCK_MATE", mateFacebookUid));
        finish();
    }

    @Override
    public void doNegativeClick(DialogInterface dialog) {
        dialog.cancel();
    }
}
