/*
 * Shows one mate's profile. onCreate reads the mate uid from the launching intent, asks the server
 * for that mate and shows a loading panel until afterServerResponse stores the refreshed
 * MatesModel and runs setValues on the UI thread. setValues fills the title, age, distance and
 * movie list, starts a background profile-photo download, requests the mate's photos and attaches
 * the button listeners. The gallery grid is filled only when an EventBus PARSED_PHOTOS event
 * carries a uid, and a BLOCK_MATE event closes the screen. The favorite and ignore buttons flip
 * flags on the shared matesModel, save it, redraw themselves and report to the server; confirming
 * ignore also clears local chat data and restarts the task.
 */
package us.talvotix.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import us.talvotix.Activities.Fragments.ContentMates;
import us.talvotix.Adapters.PicturesAdapter;
import us.talvotix.Chat.ChatSystem;
import us.talvotix.Chat.DialogIgnore;
import us.talvotix.Chat.FragmentAlertDialogIgnore;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.MatesMoviesModel;
import us.talvotix.Database.RecentlyViewedMates;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.GetMateCallback;
import us.talvotix.R;
import us.talvotix.Retrofit.Calls;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;
import us.talvotix.Utils.SmallUtilities;

/**
 * Implements FragmentAlertDialogIgnore so the ignore dialog's answer comes back through
 * doPositiveClick or doNegativeClick, and GetMateCallback so the server's mate lookup lands in
 * afterServerResponse.
 */
public class MateDetailsActivity extends AppCompatActivity implements FragmentAlertDialogIgnore, GetMateCallback {
    private Activity activity;
    private GridView gridView;
    private ImageView ivPhotoProfile;

    private LinearLayout llDivider1;
    private LinearLayout llDivider2;
    private LinearLayout llDivider3;

    private TextView tvAgeTitle;
    private TextView tvAgeValue;
    private TextView tvDistanceTitle;
    private TextView tvDistanceValue;
    private ImageView ivShadowAddFavorite;
    private ImageView ivShadowIgnore;

    private TextView tvMovieTitle;
    private TextView expandableTextView;

    private ImageButton ibAddFavorite;
    private ImageButton ibIgnore;
    private ExpandableTextView expandableRootView;

    private ImageView ivButtonAddFavorite;
    private ImageView ivButtonIgnor;
    private ImageView ivIconChat;

    private ImageView mask;
    private ImageView ivManBackground;

    private TextView tvAddFavorite;
    private TextView tvIgnore;

    private ScrollView scrollView;

    private RelativeLayout rlUpdating;

    private TalvoTixSystem system;

    private ProgressBar progressBarForGallery;
    private ProgressBar progressBarForPhoto;
    /**
     * Null until afterServerResponse succeeds; setValues, the photo loader and every listener read
     * it, so none of them may run before that point.
     */
    private MatesModel matesModel;
    /**
     * Mate uid taken from the intent's MATES_PAGE extra; it is used for the server lookup, the
     * recently-viewed record and the photo request.
     */
    private String mateSocialUid;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = MateDetailsActivity.this;
        setContentView(R.layout.activity_mate_details);

        system = TalvoTixSystem.getInstance();
        system.setTaskDescription(activity);

        // Registration here is paired with the unregister in onDestroy; between them onEvent
        // receives MessageEvent posts.
        EventBus.getDefault().register(MateDetailsActivity.this);

        ivPhotoProfile = (ImageView) findViewById(R.id.ivPhotoProfile);
        gridView = (GridView) findViewById(R.id.gridView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        if (getIntent() != null) {
            final String checkUid = getIntent().getStringExtra("MATES_PAGE");
            // A missing extra or the signed-in user's own uid closes the screen, so a user never
            // opens their own profile as a mate.
            if (checkUid == null || checkUid.equals(UserModel.getUserSocialUid()))
                finish();
            else
                mateSocialUid = getIntent().getStringExtra("MATES_PAGE");
        }

        // The lookup answer arrives in afterServerResponse, which may run on a background thread.
        Calls.getInstance().getMateWithCallback(mateSocialUid, MateDetailsActivity.this);


        // initUI must run before setColors and the visibility changes below, because both use the
        // view fields it assigns.
        initUI();
        setColors();

        // The loading panel stays up and the content hidden until setValues swaps them after the
        // server replies.
        rlUpdating.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        // Logs one content-view event per screen creation, with a fixed name, type and id.
        Answers.getInstance().logContentView(
                new ContentViewEvent()
                        .putContentName("Viewed Mate’s Details")
                        .putContentType("Mates")
                        .putContentId("mates-02"));
    }

    /**
     * The parameter receives mateSocialUid. The photo task runs on the parallel pool, so it does
     * not queue behind other AsyncTasks.
     */
    private void prepareLoaders(final String facebookUid) {
        AsyncTaskCompat.executeParallel(new PreLoaderPhoto());

        // Only issues the request here; the gallery is built later in onEvent when PARSED_PHOTOS
        // arrives.
        Calls.getInstance().getUsersPhotos(facebookUid);
    }

    private void initUI() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        progressBarForGallery = (ProgressBar) findViewById(R.id.progressBarForGallery);
        progressBarForPhoto = (ProgressBar) findViewById(R.id.progressBarForPhoto);

        llDivider1 = (LinearLayout) findViewById(R.id.llDivider1);
        llDivider2 = (LinearLayout) findViewById(R.id.llDivider2);
        llDivider3 = (LinearLayout) findViewById(R.id.llDivider3);

        tvAgeTitle = (TextView) findViewById(R.id.tvAgeTitle);
        tvAgeValue = (TextView) findViewById(R.id.tvAgeValue);
        tvDistanceTitle = (TextView) findViewById(R.id.tvDistanceTitle);
        tvDistanceValue = (TextView) findViewById(R.id.tvDistanceValue);

        tvMovieTitle = (TextView) findViewById(R.id.tvMovieTitle);
        expandableTextView = (TextView) findViewById(R.id.expand_text_view).findViewById(R.id.expandable_text);
        ivButtonAddFavorite = (ImageView)  findViewById(R.id.ivButtonAddFavorite);
        ivButtonIgnor = (ImageView)  findViewById(R.id.ivButtonIgnor);
        ivShadowAddFavorite = (ImageView)  findViewById(R.id.ivShadowAddFavorite);
        ivShadowIgnore = (ImageView)  findViewById(R.id.ivShadowIgnore);
        ibAddFavorite = (ImageButton) findViewById(R.id.ibAddFavorite);
        ibIgnore = (ImageButton) findViewById(R.id.ibIgnore);
        ivIconChat = (ImageView) findViewById(R.id.ivIconChat);
        mask = (ImageView) findViewById(R.id.mask);
        ivManBackground = (ImageView) findViewById(R.id.ivManBackground);

        tvAddFavorite = (TextView)findViewById(R.id.tvAddFavorite);
        tvIgnore = (TextView)findViewById(R.id.tvIgnore);

        rlUpdating = (RelativeLayout) findViewById(R.id.rlUpdating);

        expandableRootView = (ExpandableTextView) findViewById(R.id.expand_text_view);
    }

    /**
     * A default sex equal to MAN selects the dark palette and shows the man background image; any
     * other value, including null, selects the woman palette and hides that image.
     */
    private void setColors() {
        final Resources res = getResources();
        if (Constants.SEX.MAN.equals(system.getDefaultSex())) {

            scrollView.setBackgroundDrawable(res.getDrawable(R.color.man_movie_details_background));

            llDivider1.setBackgroundDrawable(res.getDrawable(R.color.man_mates_divider));
            llDivider2.setBackgroundDrawable(res.getDrawable(R.color.man_mates_divider));
            llDivider3.setBackgroundDrawable(res.getDrawable(R.color.man_mates_divider));

            tvAgeTitle.setTextColor(res.getColor(R.color._666666));
            tvAgeValue.setTextColor(res.getColor(R.color.CCCCCC));
            tvDistanceTitle.setTextColor(res.getColor(R.color._666666));
            tvDistanceValue.setTextColor(res.getColor(R.color.CCCCCC));
            tvMovieTitle.setTextColor(res.getColor(R.color._666666));
            expandableTextView.setTextColor(res.getColor(R.color.CCCCCC));


            ivManBackground.setVisibility(View.VISIBLE);
            mask.setBackgroundDrawable(res.getDrawable(R.drawable.man_mask_two));

            rlUpdating.setBackgroundDrawable(res.getDrawable(R.drawable.man_empty_background));

        } else {
            scrollView.setBackgroundDrawable(res.getDrawable(R.color.woman_background));

            llDivider1.setBackgroundDrawable(res.getDrawable(R.color.woman_gray_divider));
            llDivider2.setBackgroundDrawable(res.getDrawable(R.color.woman_gray_divider));
            llDivider3.setBackgroundDrawable(res.getDrawable(R.color.woman_gray_divider));

            tvAgeTitle.setTextColor(res.getColor(R.color.women_mate_details_string_title));
            tvAgeValue.setTextColor(res.getColor(R.color.woman_mate_details_string_value));
            tvDistanceTitle.setTextColor(res.getColor(R.color.women_mate_details_string_title));
            tvDistanceValue.setTextColor(res.getColor(R.color.woman_mate_details_string_value));
            tvMovieTitle.setTextColor(res.getColor(R.color.women_mate_details_string_title));
            expandableTextView.setTextColor(res.getColor(R.color.woman_mate_details_string_value));


            mask.setBackgroundDrawable(res.getDrawable(R.drawable.woman_mask_photo_profile));
            ivManBackground.setVisibility(View.GONE);

            rlUpdating.setBackgroundDrawable(res.getDrawable(R.color.woman_background));
        }
    }

    /**
     * Runs once matesModel is set, on the UI thread. Each call repeats the photo load and photo
     * request and re-attaches the listeners, replacing earlier ones.
     */
    final void setValues() {
        if (TextUtils.isEmpty(mateSocialUid)) {
            finish();
        }

        // Swaps the loading panel for the filled content.
        rlUpdating.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        prepareLoaders(mateSocialUid);

        // Falls back to the screen's title string when the mate has no name.
        String val = activity.getString(R.string.title_activity_mate_details);
        if (matesModel.getMateName() != null)
            val = matesModel.getMateName().toUpperCase();

        // Names over 18 characters become their first 15 plus "...", so the title is at most 18
        // characters: a 20-character name ends up as 15 characters followed by "...". A name of
        // exactly 18 characters is kept whole.
        if (val.length() > 18) {
            val = val.substring(0, 15) + "...";
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(val.toUpperCase());

        // Ages above 18 are shown with a suffix, for example 25 gives "25 year"; any age of 18 or
        // less, including 0, is shown as "18".
        int age = matesModel.getMateAge();
        String matesAge;
        if (age > 18)
            matesAge = age + " year";
        else
            matesAge = "18";

        tvAgeValue.setText(matesAge);

        tvDistanceValue.setText(matesModel.getDistanceMiles());
        // The movie list is built from locally stored data keyed by the mate's uid, not from the
        // server reply.
        final String matesMovies = MatesMoviesModel.getFullListOnMateMovies(matesModel.getMateSocialUid());
        expandableRootView.setText(matesMovies);

        // Both buttons are drawn from the saved flags before the listeners are attached, so the
        // first tap starts from the state on screen.
        setButtonFavorites();
        setButtonIgnored();

        setListeners();
    }

    /**
     * Ignored shows a filled dark button with shadow and white IGNORED text; otherwise an outlined
     * grey button without shadow and IGNORE text.
     */
    private void setButtonIgnored() {
        if (matesModel.isIgnored()) {
            ivButtonIgnor.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_full_333333));
            ivShadowIgnore.setVisibility(View.VISIBLE);

            tvIgnore.setTextColor(getResources().getColor(R.color.white));
            tvIgnore.setText(activity.getString(R.string.IGNORED));

        } else {
            ivButtonIgnor.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_empty_999999));
            ivShadowIgnore.setVisibility(View.INVISIBLE);

            tvIgnore.setTextColor(getResources().getColor(R.color._999999));
            tvIgnore.setText(activity.getString(R.string.IGNORE));
        }
    }

    /**
     * Favorite shows a filled orange button with shadow and white IS_FAVORITE text; otherwise an
     * outlined grey button without shadow and ADD_FAVORITE text.
     */
    private void setButtonFavorites() {
        if (matesModel.isFavorites()) {
            ivButtonAddFavorite.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_full_ff6600));
            ivShadowAddFavorite.setVisibility(View.VISIBLE);

            tvAddFavorite.setTextColor(getResources().getColor(R.color.white));
            tvAddFavorite.setText(activity.getString(R.string.IS_FAVORITE));
        } else {
            ivButtonAddFavorite.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_empty_999999));
            ivShadowAddFavorite.setVisibility(View.INVISIBLE);

            tvAddFavorite.setTextColor(getResources().getColor(R.color._999999));
            tvAddFavorite.setText(activity.getString(R.string.ADD_FAVORITE));
        }
    }

    @Override
    protected void onResume() {
        // Rebuilds the shared system object from the application context when its context is gone,
        // before anything below uses it.
        if (system.getSystemContext() == null) {
            system = TalvoTixSystem.firstSystemInit(getApplicationContext());
        }

        if (activity == null)
            activity = MateDetailsActivity.this;

        system.returnToLoginScreenIfNoInternet(activity);
        // Records the visit each time the screen resumes, not only on creation.
        RecentlyViewedMates.setRecentlyViewed(mateSocialUid);

        // Refreshes the mates list so the recently-viewed change shows there on return.
        ContentMates.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Downloads the profile photo off the UI thread and shows it; the spinner is hidden whether or
     * not a bitmap came back.
     */
    private class PreLoaderPhoto extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            URL imageUrl = null;

            try {
                // Prefers the large image URI, then the small one. When both are empty the large
                // one is tried anyway, so the URL constructor throws and imageUrl stays null.
                if (!TextUtils.isEmpty(matesModel.getLargeUri()))
                    imageUrl = new URL(matesModel.getLargeUri());
                else if (!TextUtils.isEmpty(matesModel.getSmallUri()))
                    imageUrl = new URL(matesModel.getSmallUri());
                else
                    imageUrl = new URL(matesModel.getLargeUri());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // imageUrl is null only when URL building threw. In that case, and when the download
            // fails, a gender-based placeholder is used.
            Bitmap profilePhoto = null;
            if (imageUrl != null)
                try (InputStream stream = imageUrl.openStream()) {
                    profilePhoto = BitmapFactory.decodeStream(stream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            else if ("male".equals(matesModel.getMateGender()))
                profilePhoto = BitmapFactory.decodeResource(getResources(), R.drawable.male);
            else
                profilePhoto = BitmapFactory.decodeResource(getResources(), R.drawable.female);

            // BitmapFactory.decodeStream returns null for data it cannot decode and nothing is
            // decoded after an IOException, so this second check gives the gender placeholder in
            // both cases.
            if (profilePhoto == null)
                profilePhoto = BitmapFactory.decodeResource(getResources(), "male".equals(matesModel.getMateGender()) ? R.drawable.male : R.drawable.female);

            return profilePhoto;
        }

        @Override
        protected void onPostExecute(final Bitmap profilePhoto) {
            super.onPostExecute(profilePhoto);
            if (profilePhoto != null)
                ivPhotoProfile.setImageBitmap(profilePhoto);

            progressBarForPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the gallery adapter for a given uid off the UI thread and attaches it to the grid
     * when done.
     */
    private class PreLoaderGallery extends AsyncTask<Void, Void, PicturesAdapter> {
        private String facebookUid;

        PreLoaderGallery(final String facebookUid) {
            this.facebookUid = facebookUid;
        }

        @Override
        protected PicturesAdapter doInBackground(Void... params) {
            return new PicturesAdapter(
                    MateDetailsActivity.this.activity,
                    facebookUid,
                    R.layout.item_profile_picture);
        }

        @Override
        protected void onPostExecute(final PicturesAdapter adapter) {
            super.onPostExecute(adapter);

            // Setting the adapter comes first because the grid height is then adjusted from its
            // children, and the scroll is reset to the top after the content height changes.
            if (adapter != null) {
                gridView.setAdapter(adapter);
                progressBarForGallery.setVisibility(View.GONE);
                SmallUtilities.setViewHeightBasedOnChildren(gridView, adapter);
                setScrollViewPosition();
            }
        }
    }

    /**
     * fullScroll jumps focus to the top and smoothScrollTo(0, 0) pins the position at the very
     * top.
     */
    private void setScrollViewPosition() {
        scrollView.fullScroll(View.FOCUS_UP);
        scrollView.smoothScrollTo(0, 0);
    }

    private void setListeners() {
        ibAddFavorite.setOnClickListener(view -> {
            // The flag is flipped and saved before the server call, so the local state changes
            // even if that call fails. The new value picks ADD or REMOVE: a mate who was not a
            // favorite becomes one and sends ADD.
            matesModel.setFavorites(!matesModel.isFavorites());
            matesModel.save();

            setButtonFavorites();

            if (matesModel.isFavorites())
                Calls.getInstance().changeMateStatus(matesModel.getMateSocialUid(), Constants.CHANGE_MATE_STATUS.ADD);
            else
                Calls.getInstance().changeMateStatus(matesModel.getMateSocialUid(), Constants.CHANGE_MATE_STATUS.REMOVE);
        });

        ibIgnore.setOnClickListener(view -> {
            // Setting ignore needs confirmation through the dialog; clearing it skips the dialog
            // and is only saved locally and redrawn here.
            if (!matesModel.isIgnored())
                showDialogIgnore();
            else {
                matesModel.setIgnored(!matesModel.isIgnored());
                matesModel.save();
                setButtonIgnored();
            }
        });

        // Opens a chat with this mate through the shared system object.
        ivIconChat.setOnClickListener(view -> {
            if (matesModel != null)
                system.startChatWithMate(activity, matesModel.getMateSocialUid());
        });

        ivPhotoProfile.setOnClickListener(v -> {
            // The picture viewer opens only when both the mate uid and a photo id are present;
            // otherwise the tap does nothing.
            if (matesModel != null && !TextUtils.isEmpty(matesModel.getMateSocialUid()) && !TextUtils.isEmpty(matesModel.getPhotoId())) {
                final Intent intent = new Intent(activity, ProfilePicturesActivity.class);
                intent.putExtra("FACEBOOK_UID", matesModel.getMateSocialUid());
                intent.putExtra("PHOTO_ID", matesModel.getPhotoId());
                intent.putExtra("MATE_NAME", matesModel.getMateName());
                // NO_HISTORY keeps the picture viewer out of the back stack once the user leaves
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Shows the ignore confirmation tagged "dialogIgnore"; the answer arrives in doPositiveClick
     * or doNegativeClick.
     */
    void showDialogIgnore() {
        final String mateUid = matesModel.getMateSocialUid();
        final DialogFragment newFragment = DialogIgnore.newInstance(mateUid);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (newFragment != null && fragmentManager != null)
            newFragment.show(fragmentManager, "dialogIgnore");
    }

    @Override
    public void doPositiveClick(final DialogInterface dialog, final String mateUid) {
        // The dialog is shown only when the mate is not ignored, so this flip sets ignored to true
        // before saving and redrawing.
        matesModel.setIgnored(!matesModel.isIgnored());
        matesModel.save();
        setButtonIgnored();
        dialog.cancel();

        // After the server is told, the mate is marked ignored, blocked in chat, and has its
        // messages and chat entry removed locally.
        Calls.getInstance().changeMateStatus(mateUid, Constants.CHANGE_MATE_STATUS.IGNORE);

        MatesModel.ignoredMate(mateUid);
        ChatSystem.blockMate(mateUid);
        ChatMessageModel.deleteMessages(mateUid);
        MatesFromChat.deleteMate(mateUid);

        final Intent intent = new Intent(MateDetailsActivity.this, MoviesActivity.class);
        intent.putExtra("PAGE", "MATES_PAGE");
        // CLEAR_TASK together with NEW_TASK empties the current task, including this screen, and
        // starts the movies screen on its MATES_PAGE page.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void doNegativeClick(final DialogInterface dialog) {
        dialog.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus calls this method by its name convention. PARSED_PHOTOS with a non-empty uid starts
     * the gallery build for that uid; BLOCK_MATE closes the screen.
     */
    public void onEvent(final MessageEvent event) {
        if ("PARSED_PHOTOS".equals(event.message) && !TextUtils.isEmpty(event.stringValue)) {
            AsyncTaskCompat.executeParallel(new PreLoaderGallery(event.stringValue));
        }
        if ("BLOCK_MATE".equals(event.message)) {
            finish();
        }
    }

    @Override
    public void afterServerResponse(final boolean replyStatus, final String message, final MatesModel result) {
        // The reply model is merged through MatesModel.updateModel, and its result becomes the
        // shared matesModel that every later step reads.
        if (replyStatus && result != null) {
            matesModel = MatesModel.updateModel(result);

            // The callback may arrive on any thread; setValues touches views, so it runs directly
            // only on the main looper and is posted to the UI thread otherwise.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                setValues();
            } else {
                activity.runOnUiThread(() -> {
                    setValues();
                });
            }
        } else {
            // On a failed reply or a null model the user sees an error toast, the screen closes
            // and INFO_MAY_CHANGED is posted so listeners can refresh.
            system.showToast(getString(R.string.server_returned_error), Toast.LENGTH_LONG);
            finish();
            EventBus.getDefault().post(new MessageEvent("INFO_MAY_CHANGED"));
        }
    }
}
