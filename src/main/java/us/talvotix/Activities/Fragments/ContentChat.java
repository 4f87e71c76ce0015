/*
 * Shows the user's chat list, with a spinner while it loads and a placeholder when there are no
 * chats. onViewCreated calls setValues. With no rows yet, it posts a 20 s fallback and polls the
 * chat roster once a second, up to 10 tries. Once the roster is loaded, a ChatsListAdapter is
 * built in the background and setValues runs again, which rebuilds the adapter through
 * updateAdapter and shows it. EventBus messages trigger the same refresh, a block-mate flow or a
 * mate update. A static one-slot store holds the last resumed instance, so the static
 * setEmptyBackground can reach it.
 */
package us.talvotix.Activities.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.jivesoftware.smack.roster.Roster;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Adapters.ChatsListAdapter;
import us.talvotix.Chat.ChatSystem;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesModel;
import us.talvotix.R;
import us.talvotix.Retrofit.Calls;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;

public class ContentChat extends Fragment {

    /**
     * Static, so the count is shared by every instance. It resets in onResume, on BLOCK_MATE and
     * on giving up, and getChatFromRoster stops once it reaches 10.
     */
    private static int counterTryGetServer = 0;
    /**
     * Set the first time onceGetMates runs, so the per-mate server fetch starts only once for the
     * life of this fragment instance.
     */
    private boolean isBlocked = false;
    private TalvoTixSystem system;
    private Resources res;

    Activity activity;
    // Volatile: a background task assigns it and the UI thread reads it.
    volatile ChatsListAdapter chatsListAdapter;
    /**
     * Chosen in setColors from the default sex and applied to the list each time
     * setProgress(false) shows it.
     */
    private Drawable drawable_divider;

    /**
     * Posted by startQuery with a 20 s delay so the spinner ends even if loading never completes.
     * setValues removes it when rows exist, and a loaded roster clears it along with every other
     * pending callback.
     */
    private Runnable runnableRemoveProgress;
    private RelativeLayout rlChatsContent;
    private Handler handler;

    private ImageView ivDontHaveChats, ivManBackground;

    ProgressBar progressBarChats;

    private TextView tvYouNeedSet;

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TalvoTix_LOG", "ContentChat.class -> onCreate()");
        system = TalvoTixSystem.getInstance();
        res = getActivity().getResources();
        activity = getActivity();
        // Pairs with the unregister in onDestroy; onEvent receives the posted MessageEvents.
        EventBus.getDefault().register(this);
        handler = new Handler();
        // With no adapter or zero rows this shows the placeholder directly. Otherwise
        // setProgress(false) attaches the adapter and shows the list.
        runnableRemoveProgress = () -> {
            if (chatsListAdapter == null || chatsListAdapter.getCount() == 0) {
                ivDontHaveChats.setVisibility(View.VISIBLE);
                tvYouNeedSet.setVisibility(View.VISIBLE);
                progressBarChats.setVisibility(View.GONE);
            } else {
                setProgress(false);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_content_chat, container, false);
        // initUI must run first, because setColors uses rlChatsContent and ivManBackground.
        initUI(v);
        setColors();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static handle so setEmptyBackground no longer reaches this destroyed
        // fragment, unless a newer instance has taken it already.
        if (fragmentStore[0] == this) {
            fragmentStore[0] = null;
        }
        // The roster retries and the 20 s fallback end with the fragment.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    private void initUI(View v) {
        rlChatsContent = (RelativeLayout) v.findViewById(R.id.rlChatsContent);
        ivDontHaveChats = (ImageView) v.findViewById(R.id.ivDontHaveChats);
        ivManBackground = (ImageView) v.findViewById(R.id.iv_man_background);
        tvYouNeedSet = (TextView) v.findViewById(R.id.tvYouNeedSet);
        listView = (ListView) v.findViewById(R.id.listView);
        progressBarChats = (ProgressBar) v.findViewById(R.id.progressBarChats);
    }

    /**
     * Takes one of two paths. Example: on the first call the adapter is null, so the spinner shows
     * and startQuery begins. When the roster task finds 3 rows it calls back here, and the adapter
     * now has rows, so the fallback is cancelled and updateAdapter rebuilds and shows it.
     */
    final void setValues() {
        Log.d("TalvoTix_LOG", "ContentChat.class -> setValues()");
        if (chatsListAdapter == null || chatsListAdapter.getCount() < 1) {
            setProgress(true);
            startQuery();
        } else {
            handler.removeCallbacks(runnableRemoveProgress);
            updateAdapter();
        }
    }


    private void setColors() {
        // Calling equals on the constant means a null default sex takes the woman branch.
        if (Constants.SEX.MAN.equals(system.getDefaultSex())) {
            rlChatsContent.setBackgroundDrawable((res.getDrawable(R.color.man_movie_details_background)));
            drawable_divider = activity.getResources().getDrawable(R.drawable.divider_man_mates);
            ivManBackground.setVisibility(View.VISIBLE);
        } else {
            rlChatsContent.setBackgroundDrawable((res.getDrawable(R.color.woman_background)));
            drawable_divider = activity.getResources().getDrawable(R.drawable.divider_gray);
            ivManBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar, or the chat list / empty placeholder when loading is done.
     *
     * @param isProgress - true if need show progress bar
     */
    private void setProgress(boolean isProgress) {
        if (isProgress) {
            listView.setVisibility(View.GONE);
            ivDontHaveChats.setVisibility(View.GONE);
            tvYouNeedSet.setVisibility(View.GONE);
            if (progressBarChats.getVisibility() != View.VISIBLE) progressBarChats.setVisibility(View.VISIBLE);
        } else {
            progressBarChats.setVisibility(View.GONE);
            // No list view, no adapter or zero rows all lead to the placeholder rather than an
            // empty list.
            if (listView == null || chatsListAdapter == null || chatsListAdapter.getCount() <= 0) {
                ivDontHaveChats.setVisibility(View.VISIBLE);
                tvYouNeedSet.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                // The adapter is set again on every call because updateAdapter replaces the
                // instance each time.
                listView.setAdapter(chatsListAdapter);
                listView.setDivider(drawable_divider);
                listView.setDividerHeight(1);

                ivDontHaveChats.setVisibility(View.GONE);
                tvYouNeedSet.setVisibility(View.GONE);

            }

        }
    }

    /**
     * Written in onResume and cleared in onDestroy only when it still points at the destroyed
     * instance.
     */
    private static final ContentChat[] fragmentStore = new ContentChat[1];

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen gets the full 10 roster attempts again.
        counterTryGetServer = 0;
        fragmentStore[0] = this;
        // The store now points at this instance, so this hides the spinner and shows either the
        // list or the placeholder here.
        setEmptyBackground();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because the views found in onCreateView exist by now.
        setValues();
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Viewed Chats")
                .putContentType("Chats")
                .putContentId("chats-01"));
    }

    public void startQuery() {
        listView.setVisibility(View.GONE);
        progressBarChats.setVisibility(View.VISIBLE);
        // The fallback is posted before the first roster attempt. If the roster is already loaded,
        // getChatFromRoster removes it again straight away.
        handler.postDelayed(runnableRemoveProgress, 20000);
        getChatFromRoster();
    }

    public void onEvent(MessageEvent event) {
        if ("BLOCK_MATE".equals(event.message)) {
            counterTryGetServer = 0;
            // A non-empty uid is ignored on the server, then blocked and purged locally along with
            // its messages and chat entry. MoviesActivity then restarts on the mates page. An
            // empty uid does nothing.
            activity.runOnUiThread(() -> {
                String mateUid = event.stringValue;
                if (!TextUtils.isEmpty(mateUid)) {
                    Calls.getInstance().changeMateStatus(mateUid, Constants.CHANGE_MATE_STATUS.IGNORE);
                    MatesModel.ignoredMate(mateUid);
                    ChatSystem.blockMate(mateUid);
                    ChatMessageModel.deleteMessages(mateUid);
                    MatesFromChat.deleteMate(mateUid);
                    Intent intent = new Intent(activity, MoviesActivity.class);
                    intent.putExtra("PAGE", "MATES_PAGE");
                    // CLEAR_TASK only takes effect together with NEW_TASK, so both flags are
                    // needed for the restart to drop the current task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            });
        }
        if ("PAGE_CHANGED".equals(event.message) || "PARSED_MATES".equals(event.message)) {
            activity.runOnUiThread(() -> {
                setValues();
                setEmptyBackground();
            });
        }
        if ("ALL_CHATS_MARK_AS_READ".equals(event.message)) {
            activity.runOnUiThread(() -> {
                setValues();
            });
        }
        // Before the first load there is no adapter to refresh; the refresh runs on the UI thread.
        if ("EVENT_SUCCESSFUL_PARSE_MATE".equals(event.message))
            activity.runOnUiThread(() -> { if (chatsListAdapter != null) chatsListAdapter.notifyDataSetChanged(); });
        if ("ARCHIVE".equals(event.message))
            activity.runOnUiThread(() -> { if (chatsListAdapter != null) chatsListAdapter.notifyDataSetChanged(); });

        // No UI work happens here, so the request is made on the posting thread without a hop.
        if ("WE_NEED_UPDATE_MATE".equals(event.message))
            Calls.getInstance().getChatMate(event.stringValue);

        if ("CHAT_MATE_REMOVE_POSITION".equals(event.message)) {
            // This uses a separate main-looper handler, not the field, and waits 400 ms before
            // showing the spinner and rebuilding.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                setProgress(true);
                updateAdapter();
            }, 400);
        }
    }

    private void getChatFromRoster() {
        // Each call spends one attempt. Example: if the roster never loads, calls run at about 0
        // to 9 s. The 11th call, at about 10 s, finds the counter at 10, hides the spinner and
        // resets the counter, well before the 20 s fallback.
        if (counterTryGetServer < 10) {
            counterTryGetServer++;

            setProgress(true);

            Roster rosterSystem;
            rosterSystem = ChatSystem.getInstance().getRoster();

            // Clears every pending callback on the field handler, both the fallback and any queued
            // retry, before building the adapter.
            if (rosterSystem != null && rosterSystem.isLoaded()) {
                handler.removeCallbacksAndMessages(null);
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        // The adapter is built off the UI thread. The field is volatile so the UI
                        // thread sees the new instance.
                        ContentChat.this.chatsListAdapter = new ChatsListAdapter(activity);
                        return ContentChat.this.chatsListAdapter.getCount();
                    }


                    @Override
                    protected void onPostExecute(Integer count) {
                        super.onPostExecute(count);
                        activity.runOnUiThread(() -> {
                            // With rows, setValues goes on to updateAdapter. With zero rows only
                            // the spinner is hidden here.
                            if (count > 0) setValues();
                            else {
                                progressBarChats.setVisibility(View.GONE);
                            }
                        });
                    }
                }.execute();
            } else {
                // roster not ready yet: reconnect and retry in a second
                handler.postDelayed(() -> {
                    // Asks for the chat connection again before the next attempt, which increments
                    // the counter anew.
                    TalvoTixSystem.getInstance().getChatConnection();
                    getChatFromRoster();
                }, 1000);
            }
        } else {
            setProgress(false);
            // Resets the counter so the next setValues starts with a full budget.
            counterTryGetServer = 0;
        }
    }


    /**
     * Builds a fresh adapter in the background and swaps it in on the UI thread. It then shows the
     * result, refreshes the unread state in MoviesActivity and starts the one-time mate fetch.
     */
    private void updateAdapter() {
        new AsyncTask<Void, Void, ChatsListAdapter>() {

            @Override
            protected ChatsListAdapter doInBackground(Void... params) {
                return new ChatsListAdapter(activity);
            }

            @Override
            protected void onPostExecute(ChatsListAdapter newAdapter) {
                super.onPostExecute(chatsListAdapter);
                ContentChat.this.chatsListAdapter = newAdapter;
                ContentChat.this.setProgress(false);
                MoviesActivity.checkUnreadMessage();
                onceGetMates();
            }
        }.execute();
    }

    /**
     * Off the UI thread, this requests chat-mate data from the server for every stored chat mate.
     * The guard is set on the UI thread before the task starts, so repeated updateAdapter calls
     * don't queue it again.
     */
    private void onceGetMates() {
        if (!this.isBlocked) {
            this.isBlocked = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Calls calls = Calls.getInstance();
                    ArrayList<MatesFromChat> emptyUsers = MatesFromChat.getAllMatesFromChat();
                    for (MatesFromChat user : emptyUsers) {
                        calls.getChatMate(user.getMateSocialUid());
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Static entry point for code without a fragment reference. It does nothing when no instance
     * is stored.
     */
    public static void setEmptyBackground() {
        if (fragmentStore[0] != null) {
            fragmentStore[0].setProgress(false);
        }
    }
}
