/*
 * Runs the profile screen: a three-tab pager whose first visible page comes from the launching
 * intent's "PAGE" extra, plus runtime permission requests made for its pages. The current instance
 * sits in a one-slot static array, so other code can reach it through getActivity(); onCreate and
 * onResume fill that slot and onDestroy clears it. The permission helpers store their request in
 * the shared permissionRequest field, and onRequestPermissionsResult forwards results to it.
 * Account deletion is queued as an Errand with this activity as callback, and the answer comes
 * back through afterServerResponse under the DELETE_USER code.
 */
package us.talvotix.Activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import de.greenrobot.event.EventBus;

import us.talvotix.Activities.Fragments.ContentPictures;
import us.talvotix.Adapters.ProfilePagerAdapter;
import us.talvotix.Chat.ChatSystem;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Interfaces.RequestCallback;
import us.talvotix.R;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;
import us.talvotix.Utils.PermissionUtil;

public class ProfileActivity extends AppCompatActivity implements RequestCallback {
    private PermissionUtil.PermissionRequestObject permissionRequest;
    /**
     * Shared by the storage and contacts requests; the GPS request uses its own code, 252.
     */
    private static final int REQUEST_CODE = 254;

    private static final int REQUEST_CODE_TO_GPS_PERMISSION = 252;

    /**
     * Passed to the deletion Errand as its type code and matched again in afterServerResponse to
     * tell which response has arrived.
     */
    private static final int DELETE_USER = 4991;
    private static final int UPDATE_MOVIES = 4993;

    private ViewPager viewPager;
    private TalvoTixSystem system;

    /**
     * Static so the reference outlives any single call site; it holds the most recently created or
     * resumed instance, or null after onDestroy.
     */
    private static final ProfileActivity[] activityStore = new ProfileActivity[1];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saves activity into static variable
        activityStore[0] = this;

        system = TalvoTixSystem.getInstance();
        system.setTaskDescription(this);

        if (system.getDefaultSex() == Constants.SEX.WOMAN) {
            setContentView(R.layout.start_activity_profile);
        } else {
            setContentView(R.layout.start_activity_profile);

        }

        // Must run after setContentView, because initUI and tabPager look up views from that
        // layout with findViewById.
        initUI();
    }

    private void initUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        LinearLayout llHamburger = (LinearLayout) findViewById(R.id.llHamburger);
        llHamburger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goToMoviesActivity also calls finish(), so this screen is replaced and back
                // navigation from the movies screen does not return here.
                goToMoviesActivity();
            }
        });
        tabPager();
    }

    private void goToMoviesActivity() {
        Intent intent = new Intent(this, MoviesActivity.class);
        startActivity(intent);
        finish();
    }


    private void tabPager() {


        // Create the tabs for each section
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // setCurrentItem relies on this order: profile at 0, pictures at 1 and settings at 2.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.profile));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.pictures));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.settings));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps one page on each side of the current one alive; from the middle tab, both of the
        // other pages stay in memory.
        viewPager.setOffscreenPageLimit(1);
        ProfilePagerAdapter mSectionsPagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping updates the selected tab here, while the tab listener below moves the pager when
        // a tab is tapped, keeping the two in step both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Connectivity is checked on every tab selection, before the page changes.
                system.returnToLoginScreenIfNoInternet(ProfileActivity.this);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Runs after the adapter is attached so the chosen start page can be selected.
        setCurrentItem();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityStore[0] = this;

        // When the shared system has no context, it is rebuilt from the application context before
        // the internet check below uses it.
        if (system.getSystemContext() == null) {
            system = TalvoTixSystem.firstSystemInit(getApplicationContext());
        }

        system.returnToLoginScreenIfNoInternet(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The toolbar's home button simply finishes this activity.
                finish();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * Sets which submenu to show
     */
    private void setCurrentItem() {

        // For example, "SETTINGS_PAGE" selects page 2; a missing extra or an unrecognised string
        // falls back to page 0.
        String pageStr = getIntent().getStringExtra("PAGE");

        if (pageStr != null) {
            switch (pageStr) {
                case "PROFILE_PAGE":
                    viewPager.setCurrentItem(0);
                    break;

                case "PICTURES_PAGE":
                    viewPager.setCurrentItem(1);
                    break;

                case "SETTINGS_PAGE":
                    viewPager.setCurrentItem(2);
                    break;

                default:
                    viewPager.setCurrentItem(0);
                    break;
            }
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissionRequest is set only by the permission helpers below; a result that reaches an
        // instance recreated since the request has no request to answer.
        if (permissionRequest != null)
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Function which requests storage permissions
     *
     * @param contentPictures fragment that shows the add dialog once granted
     */
    public void getPermissions(final ContentPictures contentPictures) {
        // Stored in the field so onRequestPermissionsResult can forward the result; a later
        // request from another helper replaces it.
        permissionRequest = PermissionUtil.with(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // On denial nothing happens, so the add dialog is simply not shown.
        permissionRequest.onAnyDenied(new PermissionUtil.OnPermission() {
            @Override
            public void call() {

            }
        });
        permissionRequest.onAllGranted(new PermissionUtil.OnPermission() {
            @Override
            public void call() {
                contentPictures.showAddDialog(ProfileActivity.this);
            }
        });
        permissionRequest.ask(REQUEST_CODE);
    }

    /**
     * Asks user for gps permission
     */
    public void getGpsPermission() {
        permissionRequest = PermissionUtil.with(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionRequest.onAnyDenied(new PermissionUtil.OnPermission() {
            @Override
            public void call() {
                system.showToast(getString(R.string.you_refused_geolocation), Toast.LENGTH_LONG);
                // Both outcomes post the same "SHOW_LOCATION_DIALOG" event; denial only adds the
                // toast first.
                EventBus.getDefault().post(new MessageEvent("SHOW_LOCATION_DIALOG"));
            }
        });
        permissionRequest.onAllGranted(new PermissionUtil.OnPermission() {
            @Override
            public void call() {
                EventBus.getDefault().post(new MessageEvent("SHOW_LOCATION_DIALOG"));
            }
        });
        permissionRequest.ask(REQUEST_CODE_TO_GPS_PERMISSION);
    }

    /**
     * Function which requests read contacts permission
     */
    public void getContactsPermission() {
        final Intent intent = new Intent(ProfileActivity.this, InviteActivity.class);
        // With NO_HISTORY the invite screen is not kept in the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Below API 23 (M) permissions are granted at install time, so the invite screen opens
        // without asking.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            permissionRequest = PermissionUtil.with(ProfileActivity.this).request(Manifest.permission.READ_CONTACTS);
            permissionRequest.onAnyDenied(new PermissionUtil.OnPermission() {
                @Override
                public void call() {
                    Toast.makeText(ProfileActivity.this, getString(R.string.no_permission),
                            Toast.LENGTH_SHORT).show();
                }
            });
            permissionRequest.onAllGranted(new PermissionUtil.OnPermission() {
                @Override
                public void call() {
                    startActivity(intent);
                }
            });
            permissionRequest.ask(REQUEST_CODE);

        } else {
            startActivity(intent);
        }
    }

    @Override
    public void afterServerResponse(int type, boolean isOk, String message) {

        // Only DELETE_USER is handled; responses with any other type code are ignored.
        switch (type) {

            case DELETE_USER:
                // On success the user is removed from chat, the deletion is logged and the session
                // ends, in that order; on failure the server's message is shown and the user stays
                // on this screen.
                if (isOk) {

                    // Unregisters from chat
                    ChatSystem.getInstance().selfUnregister();

                    // Reports the account deletion to Answers
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Deleted Account")
                            .putContentType("Users")
                            .putContentId("users-02"));

                    // Logs out from system
                    TalvoTixSystem.getInstance().logOut(this);

                } else {
                    system.showToast(message, Toast.LENGTH_LONG);
                }
                break;
        }
    }

    public void deleteUser() {
        // The Errand is not kept here; it receives this activity as its callback and DELETE_USER
        // as the type code that afterServerResponse switches on.
        new Errand(QueueManager.CallType.DELETE_USER, QueueManager.Action.DO_ALL, this, DELETE_USER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the slot means getActivity returns null once this instance is gone.
        activityStore[0] = null;
    }

    public static ProfileActivity getActivity() {
        // Can return null before any instance is created or after the last one is destroyed, so
        // callers need to check.
        return activityStore[0];
    }
}
