/*
 * Runs the sign-in screen: an auto-advancing image slider, Facebook and Google login buttons, and
 * the steps that follow a successful login. Control runs from a stored social token on the current
 * UserModel to makeGpsEnabled, then getPermissions and getGps where location applies, then
 * requestToServer. From there afterServerResponse takes the init reply, queues the update, and on
 * the update reply opens MoviesActivity. The googleAuth and facebookAuth flags saved on the shared
 * UserModel decide, on every resume, which provider checkAuthorized refreshes. Guard fields such
 * as isAlreadyStartedCheckGPS, permissionCounter and isUnblock keep one attempt from repeating
 * steps, and the login buttons reset them. When offline, a connectivity receiver posts an EventBus
 * event that runs checkAuthorized again.
 */
package us.talvotix.Activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Arrays;

import us.talvotix.Activities.Dialogs.TermsAndPolicy;
import us.talvotix.Adapters.MainActivity_SliderAdapter;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.RequestCallback;
import us.talvotix.R;
import us.talvotix.RegistrationIntentService;
import us.talvotix.Retrofit.Calls;
import us.talvotix.Services.GPSUpdateScheduler;
import us.talvotix.Services.LocationService;
import us.talvotix.Services.MessageServiceListener;
import us.talvotix.Services.MoviesUpdateScheduler;
import us.talvotix.Services.MoviesUpdateService;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;
import us.talvotix.Utils.PermissionUtil;

public class MainActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks, RequestCallback {

    /**
     * Request code passed with the location-settings resolution dialog started in makeGpsEnabled.
     */
    public static final int REQUEST_CHECK_SETTINGS = 15;
    /**
     * Request code given to PermissionUtil when fine location is asked for in getPermissions.
     */
    public static final int REQUEST_CODE = 12;
    /**
     * Codes passed to each Errand and returned in afterServerResponse, which tell the init-user
     * reply from the update-user reply.
     */
    public  static final int USER_INIT_CODE=5000;
    public static final int USER_UPDATE_CODE = 4995;

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 251;

    /**
     * Scope string passed to GoogleAuthUtil.getToken in getGoogleToken, so one token covers
     * profile and email access.
     */
    private static final String SCOPES
            = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";

    private static final String G_PLUS_SCOPE =
            "oauth2:https://www.googleapis.com/auth/plus.me";
    private static final String USERINFO_SCOPE =
            "https://www.googleapis.com/auth/userinfo.profile";
    private static final String EMAIL_SCOPE =
            "https://www.googleapis.com/auth/userinfo.email";

    /**
     * Counts location-permission requests in the current login attempt. getPermissions only asks
     * while it is 0.
     */
    private int permissionCounter = 0;
    /**
     * Mirrors whether the progress overlay is visible, so showProgress changes views only when the
     * requested state differs.
     */
    private boolean isProgressAlreadyShowing = false;
    /**
     * Set by makeGpsEnabled so that one pass runs the location-settings check once. onResume and
     * the login buttons clear it.
     */
    private boolean isAlreadyStartedCheckGPS = false;
    /**
     * Tracks whether checkInternetReceiver is registered, so onResume, onPause and
     * initCheckInternetReceiver never register or unregister it twice.
     */
    private boolean receiverIsAlreadyRegistered = false;
    /**
     * After the first RESOLUTION_REQUIRED result has shown the settings dialog, later ones skip it
     * and go straight to the server request.
     */
    private boolean isFirstCallToMakeGpsHasBeenSent = false;
    /**
     * True from startAllServices until stopAllServices. goToMoviesActivity starts the services
     * when it is false.
     */
    private boolean isAllServicesRunning = false;

    /**
     * Time of the last back press. It is static, so it is shared by every instance in the process.
     * A second press within 2000 ms closes the screen.
     */
    private static long back_pressed;
    private ProgressBar loading_pb;
    private CallbackManager callbackManager;
    private GoogleApiClient mGoogleApiClient;
    private GoogleApiClient mGoogleApiGPSClient;
    private PermissionUtil.PermissionRequestObject permissionRequest;

    private TabLayout tab_slider;
    private ViewPager slide_pager;
    private Activity activity;
    /**
     * Gate for goToMoviesActivity, so only the first call in an attempt starts MoviesActivity and
     * finishes this screen.
     */
    private boolean isUnblock;
    /**
     * Copied from the user model in updateTermsAndPolicy. After a login it decides whether the
     * default sex becomes WOMAN or the stored value.
     */
    private boolean weHaveTheme;
    /**
     * Both handlers use the main looper. handlerCheckPosition delays resuming after a touch, and
     * handlerMoving advances the slider page.
     */
    private Handler handlerCheckPosition;
    private Handler handlerMoving;
    private Runnable runnableCheckPosition;
    private Runnable runnableMoving;
    private RelativeLayout rlForProgressBar;
    private RelativeLayout rlForAllContent;
    /**
     * True when the screen was opened with the LOG_OUT extra. It blocks the automatic
     * authorization check in onResume until goToMoviesActivity or a login button clears it.
     */
    private boolean isLogOut;

    /**
     * Created only by initCheckInternetReceiver, when a connection check fails, and stays null
     * until then.
     */
    private BroadcastReceiver checkInternetReceiver;
    private IntentFilter intentFilterInternetConnectAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets the first goToMoviesActivity call of this instance start MoviesActivity.
        isUnblock = true;
        // The theme it picks is applied with setTheme before super.onCreate, which is where a
        // theme must be set to take effect on inflation.
        TalvoTixSystem system = TalvoTixSystem.firstSystemInit(getApplicationContext());
        // Subscribes this instance so onEvent receives MessageEvent posts. onDestroy unsubscribes
        // it.
        EventBus.getDefault().register(this);
        activity = this;
        setTheme(system.chooseTheme());
        // With the LOG_OUT extra the background services are stopped and automatic re-login is
        // suppressed. Otherwise the services start at once.
        if(getIntent().hasExtra("LOG_OUT")) {
            isLogOut = true;
            stopAllServices();
        } else {
            startAllServices();
        }
        // requestWindowFeature must run before any content is added, so the full-screen setup
        // comes before setContentView.
        setFullScreen();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        system.setTaskDescription(this);
        // On KitKat and later, debuggable builds enable remote debugging of WebView contents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        updateTermsAndPolicy(UserModel.getCurrentUserModel());
        initFacebookListener();
        initUI();
        // The GPS client is built here and connected in onStart, so it exists before
        // makeGpsEnabled hands it to the settings check.
        makeGpsGoogleApiClient();
    }

    /**
     * Builds the LocationServices client only when none exists. An existing client is kept.
     */
    private void makeGpsGoogleApiClient() {
        if (mGoogleApiGPSClient == null) {
            mGoogleApiGPSClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    protected void onStart() {
        // Connected on each start and disconnected in onStop, so its connection follows the
        // visible part of the lifecycle.
        mGoogleApiGPSClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (mGoogleApiGPSClient != null && mGoogleApiGPSClient.isConnected()) {
            mGoogleApiGPSClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Cancels the GPS and movie schedulers and stops their services. Clearing isAllServicesRunning
     * lets goToMoviesActivity start things again after a later login.
     */
    private void stopAllServices() {
        isAllServicesRunning = false;
        // The message service is stopped when a GCM token is stored, or on log out, which has
        // already cleared the token.
        if (isLogOut || !TextUtils.isEmpty(UserModel.getCurrentUserModel().getGcmToken())) {
            stopService(new Intent(MainActivity.this, MessageServiceListener.class));
        }
        GPSUpdateScheduler.cancelSchedule(MainActivity.this);
        stopService(new Intent(this, LocationService.class));

        MoviesUpdateScheduler.cancelSchedule(MainActivity.this);
        stopService(new Intent(this, MoviesUpdateService.class));
    }

    private void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Before Jelly Bean the window flag hides the status bar. Later versions set the
        // full-screen system UI flag on the decor view instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Rebuilds the sign-in client on every call. stopAutoManage releases the old client first,
     * because enableAutoManage accepts only one managed client per id for an activity. Once
     * connected, onConnected calls getGoogleToken(null), which uses the saved account name.
     */
    private void updateWithGoogleApi() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(MainActivity.this);
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .build();
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Asks the system object for the chat connection, then starts the registration and
     * message-listener services. The GPS and movie schedulers are not started here.
     */
    private void startAllServices() {
        isAllServicesRunning = true;
        TalvoTixSystem.getInstance().getChatConnection();
        startService(new Intent(this, RegistrationIntentService.class));
        startService(new Intent(this, MessageServiceListener.class));
    }

    /**
     * Reads the theme flag from the given model, then calls for the policy and terms texts on a
     * background thread so the network calls stay off the main thread.
     */
    private void updateTermsAndPolicy(UserModel userModel) {
        weHaveTheme = userModel.isWeHaveTheme();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Calls.getInstance().getUtilsTexts(Constants.UTIL_TEXTS.POLICY);
                Calls.getInstance().getUtilsTexts(Constants.UTIL_TEXTS.TERMS);
                return null;
            }
        }.execute((Void) null);
    }

    /**
     * Looks up the slider and progress views that startPhotoSlider and showProgress use, so it
     * must run after setContentView.
     */
    private void initUI() {
        tab_slider = (TabLayout) findViewById(R.id.tab_slider);
        slide_pager = (ViewPager) findViewById(R.id.slide_pager);
        loading_pb = (ProgressBar) findViewById(R.id.loading_pb);
        rlForProgressBar = (RelativeLayout) findViewById(R.id.rlForProgressBar);
        rlForAllContent = (RelativeLayout) findViewById(R.id.rlForAllContent);
        startPhotoSlider();
    }

    /**
     * Tab icons serve as page dots: every tab starts gray, the selected one turns white, and the
     * listener below swaps the icons as the selection moves.
     */
    private void startPhotoSlider() {
        final PagerAdapter sliderAdapter = new MainActivity_SliderAdapter(getSupportFragmentManager());
        tab_slider.setTabGravity(TabLayout.GRAVITY_FILL);
        tab_slider.setSelectedTabIndicatorColor(getResources().getColor(android.R.color.transparent));
        tab_slider.setTabsFromPagerAdapter(sliderAdapter);
        // The loop sets icons on four tabs, the same number kept alive by the offscreen limit
        // below.
        for (int i = 0; i < 4; i++) {
            tab_slider.getTabAt(i).setIcon(getResources().getDrawable(R.drawable.slider_main_screen_tab_item_shape_gray));
        }
        tab_slider.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.slider_main_screen_tab_item_shape_white)).select();
        // Keeps up to four pages on each side in memory, so auto-sliding across the pages doesn't
        // recreate them.
        slide_pager.setOffscreenPageLimit(4);
        slide_pager.setAdapter(sliderAdapter);
        // Swipes on the pager move the tab selection, and the tab listener moves the pager, so the
        // two stay in step whichever one the user touches.
        slide_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tab_slider));
        tab_slider.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                slide_pager.setCurrentItem(tab.getPosition());
                tab_slider.getTabAt(tab.getPosition()).setIcon(getResources().getDrawable(R.drawable.slider_main_screen_tab_item_shape_white));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab_slider.getTabAt(tab.getPosition()).setIcon(getResources().getDrawable(R.drawable.slider_main_screen_tab_item_shape_gray));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Touching the pager pauses the automatic sliding; releasing it resumes after a short delay
        slide_pager.setOnTouchListener((v, motionEvent) -> {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (handlerCheckPosition != null) {
                    handlerCheckPosition.removeCallbacks(runnableCheckPosition);
                    handlerMoving.removeCallbacks(runnableMoving);
                }
            } else if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                // On release, the check runnable fires after 250 ms and then schedules the next
                // page move 2000 ms after that.
                handlerCheckPosition.postDelayed(runnableCheckPosition, 250);
            }
            return false;
        });
        // Handlers and runnables are created only once, so calling this again can't start a second
        // sliding loop.
        if (handlerCheckPosition == null) {
            handlerCheckPosition = new Handler(getMainLooper());
        }
        if (handlerMoving == null) {
            handlerMoving = new Handler(getMainLooper());
        }
        if (runnableCheckPosition == null) {
            runnableCheckPosition = () -> {
                if (slide_pager != null) {
                    handlerMoving.postDelayed(runnableMoving, 2000);
                }
            };
        }
        if (runnableMoving == null) {
            // Advances one page, then posts itself again. Each step waits 2000 ms. Past the last
            // page it wraps to 0 and waits 3000 ms. With 4 pages: 0, 1, 2, 3, then position 4
            // equals the count, so it goes back to 0 and the next move comes 3000 ms later.
            runnableMoving = () -> {
                int position = slide_pager.getCurrentItem();
                position++;
                int timer = 2000;
                if (position == sliderAdapter.getCount()) {
                    position = 0;
                    timer = 3000;
                }
                if (slide_pager != null) {
                    slide_pager.setCurrentItem(position, true);
                }
                handlerMoving.postDelayed(runnableMoving, timer);

            };
            // The first automatic move comes 3000 ms after setup.
            handlerMoving.postDelayed(runnableMoving, 3000);
        }
    }

    /**
     * The success callback only logs. The token and profile are read later by
     * updateWithFacebookApi, when onResume runs checkAuthorized with the Facebook flag set.
     */
    private void initFacebookListener() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("TalvoTix_LOG", "MainActivity.class -> initFacebookListener() -> onSuccess()");
            }

            @Override
            public void onCancel() {
                Toast.makeText(MainActivity.this, activity.getString(R.string.refused_authorization),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException e) {
                Log.e("TalvoTix_LOG", "MainActivity.class -> initFacebookListener() -> onError()");
            }
        });
    }

    private void facebookLogin() {
        showProgress(true);
        UserModel userModel = UserModel.getCurrentUserModel();
        // Facebook auth is marked, and Google's cleared, before the SDK result arrives. A resume
        // during the login flow then takes the Facebook branch of checkAuthorized.
        userModel.setFacebookAuth(true);
        userModel.setGoogleAuth(false);
        userModel.save();
        // The login result comes back through onActivityResult, which passes it to
        // callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("public_profile", "email", "user_birthday", "user_photos"));
    }

    /**
     * Only runs when online. It waits 1500 ms on a background thread, then reads the current token
     * and profile on the main thread. If either is null, progress is hidden and the chain stops
     * until the next resume or login.
     */
    private void updateWithFacebookApi() {
        if (checkInternetConnection()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showProgress(true);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
                    Profile currentProfile = Profile.getCurrentProfile();
                    if (currentAccessToken != null && currentProfile != null) {
                        UserModel userModel = UserModel.getCurrentUserModel();
                        userModel.setSocialToken(currentAccessToken.getToken());
                        userModel.setSocialUid(currentProfile.getId());
                        userModel.setFacebookAuth(true);
                        userModel.setGoogleAuth(false);
                        userModel.save();
                        // Without a theme the default sex is fixed to WOMAN. Otherwise the value
                        // saved on the user model is used.
                        if (!weHaveTheme) {
                            TalvoTixSystem.setDefaultSex(Constants.SEX.WOMAN);
                        } else {
                            TalvoTixSystem.setDefaultSex(UserModel.getCurrentUserModel().getDefaultSex());
                        }
                        firstInitUserOnServer();
                    } else {
                        showProgress(false);
                    }
                }
            }.execute((Void) null);
        }
    }


    /**
     * Swaps the content area for the progress area and back. The flag makes repeated calls with
     * the same value do nothing. It changes views, so it must run on the main thread.
     */
    private void showProgress(boolean isProgress) {
        if (isProgress && !isProgressAlreadyShowing) {
            isProgressAlreadyShowing = true;
            loading_pb.setVisibility(View.VISIBLE);
            rlForProgressBar.setVisibility(View.VISIBLE);
            rlForAllContent.setVisibility(View.GONE);
        }
        if (!isProgress && isProgressAlreadyShowing) {
            isProgressAlreadyShowing = false;
            loading_pb.setVisibility(View.GONE);
            rlForProgressBar.setVisibility(View.GONE);
            rlForAllContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached on the update-user reply. It starts the services again if they were stopped and
     * broadcasts a movies update before leaving.
     */
    private void goToMoviesActivity() {
        isLogOut = false;
        if (!isAllServicesRunning) {
            startAllServices();
        }
        sendBroadcast(new Intent("us.talvotix.MOVIES_UPDATE"));
        // isUnblock lets only the first call start MoviesActivity. finish() then removes this
        // screen, and permissionCounter is reset for the next login.
        if (isUnblock) {
            isUnblock = false;
            permissionCounter=0;
            Intent intent=new Intent(this,MoviesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Any status other than Connected hides progress, shows a toast and arms the connectivity
     * receiver. It returns true only when the status is Connected.
     */
    private boolean checkInternetConnection() {
        boolean flag=false;
        if (TalvoTixSystem.InternetStatus.Connected != TalvoTixSystem.getInstance().isNetworkConnected()) {
            showProgress(false);
            Toast.makeText(this, getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
            initCheckInternetReceiver();

        } else {
            flag=true;
        }
        return flag;
    }

    /**
     * Each attempt runs on a new thread. When there is no token, it sleeps 100 ms and starts
     * another thread. When the token exists, it records Facebook as the provider and calls
     * makeGpsEnabled from that background thread.
     */
    private void firstInitUserOnServer() {
        // Waits until the Facebook access token becomes available
        Thread thread = new Thread(() -> {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                firstInitUserOnServer();
            } else {
                UserModel userModel = UserModel.getCurrentUserModel();
                userModel.setProvider(Constants.PROVIDER.facebook.name());
                userModel.save();
                makeGpsEnabled(userModel);
            }
        });
        thread.start();
    }

    /**
     * Two presses within 2000 ms stop the services and finish. For example, a press at t=10000 is
     * stored; a press at t=11500 gives 12000 > 11500, so the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            stopAllServices();
            finish();
        } else {
            Toast.makeText(getBaseContext(), activity.getString(R.string.press_again), Toast.LENGTH_SHORT).show();
            back_pressed = System.currentTimeMillis();
        }
    }

    /**
     * Shared click handler, keyed on view id. With no connection, no button does anything beyond
     * the offline toast.
     */
    public void onClick(View view) {
        if (checkInternetConnection()) {
            switch (view.getId()) {
                case R.id.btnLogin:
                    Answers.getInstance().logSignUp(new SignUpEvent()
                            .putMethod(Constants.PROVIDER.getProviderName(Constants.PROVIDER.facebook.name()))
                            .putSuccess(true));
                    setDefaultValueForBooleans();
                    facebookLogin();
                    break;
                case R.id.btnGoogleLogin:
                    setDefaultValueForBooleans();
                    // Passes true for the first check, then checks Play services availability
                    // again. A status other than SUCCESS shows the Play services error dialog and
                    // stops before the account picker.
                    boolean isGooglePlayServiceAvailable =TalvoTixSystem.getInstance().checkGooglePlayServices(true,this);
                    if(isGooglePlayServiceAvailable) {
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putMethod(Constants.PROVIDER.getProviderName(Constants.PROVIDER.google.name()))
                                .putSuccess(true));
                        int status = TalvoTixSystem.checkGooglePlayServiceAvailability(activity);
                        if (ConnectionResult.SUCCESS != status) {
                            int requestCode = 10;
                            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
                            dialog.show();
                            break;
                        }
                        // Opens the account picker. The chosen account comes back in
                        // onActivityResult under GET_TOKEN.
                        firstGoogleRequest();
                    }
                    break;
                case R.id.tvTermsTitle:
                    // Both links open the same dialog type, filled with the terms or the policy
                    // text fetched in updateTermsAndPolicy.
                    TermsAndPolicy.create(Constants.UTIL_TEXTS.TERMS, this).show();
                    break;
                case R.id.tvPrivacyTitle:
                    TermsAndPolicy.create(Constants.UTIL_TEXTS.POLICY, this).show();
                    break;
            }
        }
    }

    /**
     * Resets the per-attempt guards, so a new login can run the GPS check, the permission request
     * and the navigation again.
     */
    private void setDefaultValueForBooleans() {
        isLogOut = false;
        isUnblock = true;
        isAlreadyStartedCheckGPS = false;
        permissionCounter = 0;
    }

    /**
     * Errors from unsubscribing are only printed, so the rest of destruction still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isUnblock = true;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(checkInternetReceiver != null && !receiverIsAlreadyRegistered) {
            registerReceiver(checkInternetReceiver, intentFilterInternetConnectAction);
            receiverIsAlreadyRegistered = true;
        }
        // Cleared on every resume. A login that left for the settings dialog can then reach
        // makeGpsEnabled again through checkAuthorized, and isFirstCallToMakeGpsHasBeenSent sends
        // that second pass straight to the server.
        isAlreadyStartedCheckGPS = false;
        // Auto sliding, stopped by onPause, starts again; the removal keeps it from running twice.
        if (handlerMoving != null) {
            handlerMoving.removeCallbacks(runnableMoving);
            handlerMoving.postDelayed(runnableMoving, 3000);
        }
        // After a logout, only a button press starts a login. Otherwise the saved login is checked
        // again on each resume while online.
        if(!isLogOut && checkInternetConnection()) {
            showProgress(true);
            checkAuthorized();
        }
    }

    /**
     * Neither flag set: progress is hidden and the screen waits for a button. Google only: the
     * sign-in client is rebuilt, and its onConnected fetches a token. Facebook only: the Facebook
     * session is read. When both flags are set, no branch runs.
     */
    private void checkAuthorized() {
        showProgress(true);
        UserModel userModel = UserModel.getCurrentUserModel();
        if (!userModel.isGoogleAuth() && !userModel.isFacebookAuth()) {
            showProgress(false);
        } else if (userModel.isGoogleAuth() && !userModel.isFacebookAuth()) {
            updateWithGoogleApi();
        } else if (!userModel.isGoogleAuth()) {
            updateWithFacebookApi();
        }
    }

    /**
     * Every caller here passes 0. Some callers are on background threads, so the AsyncTask is
     * created and executed through runOnUiThread, the thread AsyncTask.execute expects. After the
     * wait, the INIT_USER errand is queued, and its reply reaches afterServerResponse with
     * USER_INIT_CODE.
     */
    private void requestToServer(final int waitTime) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                Thread.sleep(waitTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            new Errand(QueueManager.CallType.INIT_USER, QueueManager.Action.REMOVE, MainActivity.this, USER_INIT_CODE);
                        }
                    }.execute((Void) null);
                }
            });
        }
    }

    /**
     * Runs once per pass through the guard. Without Play services it goes straight to the server
     * request. Otherwise it asks whether current location settings satisfy a high-accuracy request
     * and branches on the answer.
     */
    private void makeGpsEnabled(final UserModel userModel) {
        if (!isAlreadyStartedCheckGPS) {
            isAlreadyStartedCheckGPS = true;
            boolean isGooglePlayServiceAvailable=TalvoTixSystem.getInstance().checkGooglePlayServices(false,this);
            if (isGooglePlayServiceAvailable) {
                LocationRequest mLocationRequest = new LocationRequest();
                // The interval is one hour, and the fastest interval is 5000 ms. The
                // request is only used here to ask whether location settings satisfy it.
                mLocationRequest.setInterval(DateUtils.HOUR_IN_MILLIS);
                mLocationRequest.setFastestInterval(5000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(mLocationRequest);
                // Uses the client connected in onStart. Its callback result chooses among manual
                // location, the permission step, the settings dialog and the direct server
                // request.
                PendingResult<LocationSettingsResult> result =
                        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiGPSClient, builder.build());
                result.setResultCallback(locationSettingsResult -> {
                    final Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // With MANUAL geolocation, system location is skipped, so neither
                            // permission nor a fix is requested before the server call.
                            if (userModel.getUseGeolocation() == Constants.USE_GEOLOCATION.MANUAL) {
                                requestToServer(0);
                            } else {
                                getPermissions(userModel);
                            }
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            if (isFirstCallToMakeGpsHasBeenSent) {
                                requestToServer(0);
                            } else {
                                isFirstCallToMakeGpsHasBeenSent = true;
                                try {
                                    // When the dialog closes, onResume reopens the guard and
                                    // re-checks authorization, which leads back here. A second
                                    // RESOLUTION_REQUIRED then goes to the server request.
                                    status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException e) {
                                    //Nothing to do
                                }
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            requestToServer(0);
                            break;
                        // Any other status code ends this pass without a server request.
                        default:
                            break;
                    }
                });
            } else {
                requestToServer(0);
            }
        }
    }

    /**
     * Shows progress on the UI thread, because this can be reached from a settings callback or
     * another thread, then logs the login event.
     */
    private void getPermissions(final UserModel userModel) {
        if (activity != null) {
            activity.runOnUiThread(() -> showProgress(true));
        }
        Answers.getInstance().logLogin(new LoginEvent()
                .putMethod(Constants.PROVIDER.getProviderName(userModel.getProvider()))
                .putSuccess(true));
        // Permission is asked at most once per login attempt: a login button or goToMoviesActivity
        // resets the counter to 0. A second call in the meantime does nothing beyond showing
        // progress and logging the login event.
        if (0 == permissionCounter) {
            permissionCounter++;
            // Runtime permission exists from Android M onward, so earlier versions go straight to
            // reading location. A denial still continues to the server request, without
            // coordinates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionRequest = PermissionUtil.with(this).request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .onAnyDenied(() -> requestToServer(0))
                        .onAllGranted(() -> getGps(userModel))
                        .ask(REQUEST_CODE);
            } else {
                getGps(userModel);
            }
        }
    }

    /**
     * Broadcasts a GPS update and switches the user to SYSTEM geolocation. It then asks for the
     * best enabled provider with fine accuracy and speed, without altitude, bearing or cost.
     */
    private void getGps(final UserModel userModel) {
        sendBroadcast(new Intent("us.talvotix.GPS_UPDATE"));
        userModel.setUseGeolocation(Constants.USE_GEOLOCATION.SYSTEM);
        userModel.save();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(criteria, true);
        if (!TextUtils.isEmpty(provider)) {
            Location location = null;
            try {
                // A cached fix is used at once when one exists. Otherwise a single fresh update is
                // requested from the same provider.
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (location != null) {
                userModel.setLatitude(String.valueOf(location.getLatitude()));
                userModel.setLongitude(String.valueOf(location.getLongitude()));
                userModel.save();
                requestToServer(0);
            } else {
                try {
                    // The null looper means the listener is called on the calling thread's looper.
                    // The listener re-reads the current model before saving the coordinates.
                    locationManager.requestSingleUpdate(provider, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            UserModel userModel = UserModel.getCurrentUserModel();
                            userModel.setLatitude(String.valueOf(location.getLatitude()));
                            userModel.setLongitude(String.valueOf(location.getLongitude()));
                            userModel.save();
                            requestToServer(0);
                        }
                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }
                        @Override
                        public void onProviderEnabled(String provider) {
                        }
                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    }, null);
                } catch (SecurityException e1) {
                    // If location access is refused when requesting the update, the server request
                    // still goes ahead without coordinates.
                    requestToServer(0);
                }

            }
        }
    }

    /**
     * Unregisters the connectivity receiver and removes both slider callbacks. onResume restores
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Errors from unregisterReceiver are only printed, so the slider callbacks are still
        // removed.
        try {
            if(checkInternetReceiver!=null && receiverIsAlreadyRegistered) {
                unregisterReceiver(checkInternetReceiver);
                receiverIsAlreadyRegistered = false;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if(handlerCheckPosition!=null) {
            handlerCheckPosition.removeCallbacks(runnableCheckPosition);
        }
        if(handlerMoving!=null) {
            handlerMoving.removeCallbacks(runnableMoving);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GET_TOKEN carries both the account picker result and the user-recoverable auth intent
        // result. All other codes go to the Facebook callback manager.
        if (requestCode == Constants.EXTRA.GET_TOKEN && resultCode == RESULT_OK) {
            // The account name from the returned intent is stored and used to fetch a token.
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            getGoogleToken(accountName);
        } else if (requestCode == Constants.EXTRA.GET_TOKEN) {
            Log.e("TalvoTix_LOG", "getGoogleToken error ");
        } else {
            // Facebook login results arrive here, together with any other request code started
            // from this screen.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Shows the system account chooser limited to Google accounts. Passing false means the chooser
     * can return without prompting, depending on the accounts present.
     */
    private void firstGoogleRequest() {
        Intent intent =
                AccountPicker.newChooseAccountIntent(null, null,
                        new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, Constants.EXTRA.GET_TOKEN);
    }

    /**
     * A non-null argument, from the picker, is saved as the account. A null argument, from
     * onConnected, uses the saved one.
     */
    private void getGoogleToken(String argAccountName) {
        showProgress(true);
        String accountName;
        UserModel userModel = UserModel.getCurrentUserModel();
        if (null != argAccountName) {
            userModel.setGoogleAccountName(argAccountName);
            userModel.save();
            accountName = argAccountName;
        } else {
            accountName = userModel.getGoogleAccountName();
        }
        if (null != accountName) {
            final String chosenAccountName = accountName;
            AsyncTask<Void, Void, String> getToken = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String accessToken;
                    try {
                        // getToken blocks on network and account work, so it runs in
                        // doInBackground rather than on the main thread.
                        accessToken = GoogleAuthUtil.getToken(MainActivity.this, chosenAccountName, SCOPES);
                        return accessToken;
                    } catch (UserRecoverableAuthException userAuthEx) {
                        Log.e("TalvoTix_LOG", "userAuthEx " + userAuthEx.getMessage());
                        // When the user must grant consent, the recovery intent is launched and
                        // this task returns null. The outcome arrives in onActivityResult under
                        // GET_TOKEN.
                        startActivityForResult(userAuthEx.getIntent(), Constants.EXTRA.GET_TOKEN);
                    } catch (IOException | GoogleAuthException e) {
                        e.printStackTrace();
                        Log.e("TalvoTix_LOG", "ignored " + e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String token) {
                    // A token makes Google the only auth flag and the provider, sets the default
                    // sex as the Facebook path does, and continues with the location-settings
                    // check.
                    if (!TextUtils.isEmpty(token)) {
                        UserModel userModel = UserModel.getCurrentUserModel();
                        userModel.setSocialToken(token);
                        userModel.setGoogleAuth(true);
                        userModel.setFacebookAuth(false);
                        userModel.setProvider(Constants.PROVIDER.google.name());
                        userModel.save();
                        if (!weHaveTheme) {
                            TalvoTixSystem.setDefaultSex(Constants.SEX.WOMAN);
                        } else {
                            TalvoTixSystem.setDefaultSex(userModel.getDefaultSex());
                        }
                        showProgress(true);
                        makeGpsEnabled(userModel);
                    } else {
                        Log.d("TalvoTix_LOG", getString(R.string.google_returned_error));
                        showProgress(false);
                    }
                }
            };
            getToken.execute(null, null, null);
        } else {
            // With no account from either source, progress is hidden and a toast reports the
            // missing account name.
            showProgress(false);
            TalvoTixSystem.getInstance().showToast("Error getGoogleToken = account name is null", Toast.LENGTH_LONG);
        }
    }


    /**
     * Uses the default threading of this event bus, which calls it on the posting thread. Here
     * that is the main thread where the receiver's onReceive runs.
     */
    public void onEvent(MessageEvent event) {
        if ("INTERNET_CONNECTED".equals(event.message)) {
            checkAuthorized();
        }
    }

    private void initCheckInternetReceiver() {
        // A receiver already registered keeps listening; replacing it would leave it registered.
        if (receiverIsAlreadyRegistered) return;
        intentFilterInternetConnectAction = new IntentFilter();
        intentFilterInternetConnectAction.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        checkInternetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The network info extra describes the changed network. A missing one counts as
                // UNKNOWN, and only a CONNECTED state posts the event.
                NetworkInfo info = intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
                if (info != null) {
                    state = info.getState();
                }
                if (NetworkInfo.State.CONNECTED == state) {
                    EventBus.getDefault().post(new MessageEvent("INTERNET_CONNECTED"));
                }
            }
        };
        if(!receiverIsAlreadyRegistered) {
            registerReceiver(checkInternetReceiver, intentFilterInternetConnectAction);
            receiverIsAlreadyRegistered=true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // This forwards the result to the PermissionUtil request made in getPermissions, which
        // runs the granted or denied callback; an instance recreated since then holds none.
        if (permissionRequest != null)
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(this, connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Reached after updateWithGoogleApi connects. The null argument makes getGoogleToken fall back
     * to the saved account name.
     */
    @Override
    public void onConnected(Bundle bundle) {
        getGoogleToken(null);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Hides progress when the sign-in client's connection is suspended.
        showProgress(false);
    }

    /**
     * A successful init reply queues UPDATE_USER. A failed one clears the social token, uid and
     * both auth flags, so the next resume doesn't retry that login, then shows the server message.
     * The update reply opens the movies screen without checking its status.
     */
    @Override
    public void afterServerResponse(int code, boolean replyStatus, String message) {
        switch (code) {
            case USER_INIT_CODE:
                if (replyStatus) {
                    new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.REMOVE, MainActivity.this,USER_UPDATE_CODE);
                } else {
                    UserModel userModel = UserModel.getCurrentUserModel();
                    userModel.setSocialToken("");
                    userModel.setFacebookAuth(false);
                    userModel.setSocialUid("");
                    userModel.setGoogleAuth(false);
                    userModel.save();
                    showErrorMessageAndStopProgress(message);
                }
                break;
            case USER_UPDATE_CODE:
                goToMoviesActivity();
                break;
        }
    }

    /**
     * The progress change is posted through runOnUiThread, so this can be called from any thread.
     */
    private void showErrorMessageAndStopProgress(String message) {
        TalvoTixSystem.getInstance().showToast(message, Toast.LENGTH_LONG);
        if (activity != null) {
            activity.runOnUiThread(() -> showProgress(false));
        }
    }

}
