/*
 * Hosts three pager tabs and routes incoming intents to a tab through handleIntent, which runs
 * from onCreate and again from onNewIntent once the pager exists. Badge flags live in a static
 * array, so static setTabsIconVisible can be called from any thread or screen. It stores the flag
 * and, if an instance is held in current, redraws all badges on the UI thread. current is set in
 * onCreate and onResume and cleared only by its own onDestroy. A theme changed elsewhere is caught
 * in onResume by comparing theme ids and recreating the activity.
 */
package us.talvotix.Activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import us.talvotix.Activities.Dialogs.ChooseBirthday;
import us.talvotix.Activities.Dialogs.DialogGender;
import us.talvotix.Activities.Dialogs.LocationDialog;
import us.talvotix.Activities.Fragments.ContentMates;
import us.talvotix.Adapters.MoviesPagerAdapter;
import us.talvotix.Chat.ChatSystem;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.PermissionUtil;
import us.talvotix.Utils.TalvoTixSystem;

/**
 * The hub after login: movies, mates and chats tabs. The tab badges are kept statically, so other
 * screens can set them while this activity is paused or not yet created.
 */
public class MoviesActivity extends AppCompatActivity {

    /**
     * One badge flag per tab, with index 1 for mates and 2 for chats. Flags set while no activity
     * exists are drawn on the next redraw.
     */
    private static final boolean[] tabIcons = new boolean[3];
    private static MoviesActivity current;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Theme the layout was built with, compared in onResume to spot a change.
     */
    private int themeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The system is initialised and the theme applied before super.onCreate and
        // setContentView, so the inflated views already use it.
        TalvoTixSystem system = TalvoTixSystem.firstSystemInit(getApplicationContext());
        themeId = system.chooseTheme();
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);
        system.setTaskDescription(this);
        current = this;
        EventBus.getDefault().register(this);

        findViewById(R.id.btnProfile).setOnClickListener(v -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra(Constants.PAGE, Constants.PROFILE_PAGE);
            startActivity(intent);
        });
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new MoviesPagerAdapter(getSupportFragmentManager(), this));
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Opening the mates tab clears its badge; the other tabs keep theirs until set
                // elsewhere.
                if (position == 1) {
                    setTabsIconVisible(1, false);
                }
            }
        });
        // Must come after the pager is built, because each branch moves it.
        handleIntent(getIntent());
        askMissingProfileData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * The dialogs stack, so the one shown last is answered first: location, then gender, then
     * birthday.
     */
    private void askMissingProfileData() {
        if (!UserModel.hasBirthday()) {
            ChooseBirthday.create(this).show();
        }
        if (!UserModel.hasGender()) {
            DialogGender.create(this).show();
        }
        if (!UserModel.hasLocation()) {
            new LocationDialog().create(this, getLayoutInflater()).show();
        }
    }

    private void handleIntent(Intent intent) {
        // The default id is used only when the extra exists but cannot be read as an int.
        if (intent.hasExtra("notificationId")) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(intent.getIntExtra("notificationId", Constants.EXTRA.NOTIFICATIONS_ID));
        }
        String mateUid = intent.getStringExtra("MATE_UID");
        // A chat intent with an empty MATE_UID falls through to the PAGE checks. For example, a
        // CHAT_WITH_MATE action with no uid and PAGE set to the mates page lands on tab 1.
        if ("us.talvotix.CHAT_WITH_MATE".equals(intent.getAction()) && !TextUtils.isEmpty(mateUid)) {
            viewPager.setCurrentItem(2);
            TalvoTixSystem.getInstance().startChatWithMate(this, mateUid);
        } else if ("us.talvotix.CHAT_LIST".equals(intent.getAction())) {
            viewPager.setCurrentItem(2);
        } else if (Constants.MATES_PAGE.equals(intent.getStringExtra(Constants.PAGE))) {
            viewPager.setCurrentItem(1);
        } else if (Constants.CHAT_PAGE.equals(intent.getStringExtra(Constants.PAGE))) {
            viewPager.setCurrentItem(2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A theme chosen on the profile screen applies once this screen is built again.
        if (TalvoTixSystem.getInstance().chooseTheme() != themeId) {
            // recreate rebuilds the activity, so the rest of onResume is left to the new instance.
            recreate();
            return;
        }
        // Reclaimed on every resume, since another instance may have replaced it.
        current = this;
        TalvoTixSystem.getInstance().returnToLoginScreenIfNoInternet(this);
        // Also redraws every badge, because setTabsIconVisible refreshes all tabs.
        checkUnreadMessage();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Another instance may already be current; only a reference to this one is cleared.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        ContentMates contentMates = ContentMates.getContentMates();
        // The back press first closes the mates settings panel. It leaves the screen only when
        // there is no panel or hideSettingsPanel returns false.
        if (contentMates != null && contentMates.getSettingsPanel() != null
                && contentMates.getSettingsPanel().hideSettingsPanel()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are passed to PermissionUtil before the default handling.
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onEvent(MessageEvent event) {
        if (Constants.PAGE_CHANGED.equals(event.message)) {
            // EventBus calls onEvent on the posting thread, so the badge check is moved to the UI
            // thread.
            runOnUiThread(MoviesActivity::checkUnreadMessage);
        }
        // A new push token goes to the server with the user's data.
        if ("GCM_UPDATE_TOKEN".equals(event.message)) {
            new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL);
        }
    }

    public static void setTabsIconVisible(int tabIndex, boolean visible) {
        // The flag is stored even with no activity, so it shows once an instance redraws.
        tabIcons[tabIndex] = visible;
        // Read once into a local, so an onDestroy clearing current cannot null it between the
        // check and the use.
        MoviesActivity activity = current;
        if (activity != null) {
            activity.runOnUiThread(activity::showTabIcons);
        }
    }

    /**
     * The chats tab shows its badge while any mate has an unread message.
     */
    public static void checkUnreadMessage() {
        setTabsIconVisible(2, !ChatSystem.getListOfMatesForNotifications().isEmpty());
    }

    private void showTabIcons() {
        // Bounded by both the flag count and the tab count, so flags beyond the existing tabs are
        // skipped.
        for (int i = 0; i < tabIcons.length && i < tabLayout.getTabCount(); i++) {
            // A null icon removes the badge.
            tabLayout.getTabAt(i).setIcon(tabIcons[i] ? ContextCompat.getDrawable(this, R.drawable.ic_unread_chat) : null);
        }
    }
}
