/*
 * Shows one user's photos full-size with a horizontal thumbnail strip and, for the signed-in
 * user's own photos, lets them choose the profile photo or delete one. onCreate reads the owner's
 * uid and the starting photo id from the intent. getUsersPhoto builds the adapter before initUI
 * attaches it, and setPhoto then loads the large image and scrolls the strip to it. The current
 * photo id is a static field, so setPhotoId, swipes and deletion all change which photo later
 * calls act on. Profile changes are saved locally, announced with a PARSED_PHOTOS event and queued
 * to the server as an UPDATE_USER errand.
 */
package us.talvotix.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import us.talvotix.Adapters.SlideShowAdapter;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.PictureModel;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.RequestCallback;
import us.talvotix.R;
import us.talvotix.Retrofit.Calls;
import us.talvotix.Utils.ImageLoaderSystem;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;
import us.talvotix.Utils.Scroll.OnSwipeTouchListener;

public class ProfilePicturesActivity extends AppCompatActivity implements RequestCallback {

    /**
     * Code handed to the Errand along with this activity as its RequestCallback.
     */
    private static final int QUERY_UPDATE_USER = 4996;

    private Activity activity;

    private MatesModel matesModel;
    private String currentSocialUid;
    private String socialUid;
    private String mateName;



    /**
     * Static, so it is shared by every instance and can be changed from outside through
     * setPhotoId; it holds the id of the photo shown large.
     */
    private static String photoId;
    private PictureModel pictureModel;
    /**
     * The same list object backs the adapter; deletePhotoProcess removes entries from it before
     * building a new adapter.
     */
    private ArrayList<PictureModel> pictureModelArrayList;
    private SlideShowAdapter slideShowAdapter;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    /**
     * True only when the signed-in user's uid equals the uid from the intent; it decides the title
     * and whether the make-profile and delete controls are shown.
     */
    private boolean isUserProfile;
    private RelativeLayout rlWaiting;
    private RecyclerView recyclerView;
    private RelativeLayout rlMake;
    private ImageView ivPhoto;
    private ImageButton btnMakeProfile;
    private ImageButton btnDelete;
    private ImageView ivShadowMakeProfile;
    private ImageView ivPhotoBackground;
    private LinearLayout llSlideShow;

    private TalvoTixSystem system;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_edit);

        activity = this;

        if (getIntent() != null) {
            socialUid = getIntent().getStringExtra("FACEBOOK_UID");
            photoId = getIntent().getStringExtra("PHOTO_ID");
            mateName = getIntent().getStringExtra("MATE_NAME");

            Answers.getInstance().logContentView(
                new ContentViewEvent ()
                    .putContentName("Viewed Mate\u2019s Photo")
                    .putContentType("Mates")
                    .putContentId("mates-03")
            );

        } else {
            finish();
        }

        // Registered here and unregistered in onDestroy, so onEvent receives messages for as long
        // as the activity exists.
        EventBus.getDefault().register(this);

        // Order matters: initSystem sets isUserProfile and the image options, getUsersPhoto
        // creates the adapter that initUI attaches, and initUI's setPhoto needs both; setListeners
        // and setColors then use views found by initUI.
        initSystem();
        getUsersPhoto();
        initUI();

        setListeners();
        setColors();
        setProgress(false);
    }

    private void initSystem() {
        system = TalvoTixSystem.getInstance();
        system.setTaskDescription(this);
        options = ImageLoaderSystem.getDisplayImageOptions();
        currentSocialUid = UserModel.getUserSocialUid();

        // Without a signed-in uid the activity closes; with one, comparing it to the intent's uid
        // decides whether the photos are the user's own.
        if (!TextUtils.isEmpty(currentSocialUid)) {
            isUserProfile = currentSocialUid.equals(socialUid);
        } else  {
            finish();
        }
    }

    private void initUI() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // For the user's own photos the action bar keeps its current title, only uppercased.
            String title = (String) getSupportActionBar().getTitle();

            if (!isUserProfile) {
                matesModel = MatesModel.getModelIfExists(socialUid);

                // A stored mate record wins; otherwise the MATE_NAME extra is used, and the title
                // is empty when that is missing too.
                if (matesModel == null) {
                    if (TextUtils.isEmpty(mateName)) {
                        title = "";
                    } else {
                        title = mateName;
                    }
                } else {
                    title = matesModel.getMateName();
                }

            }

            getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? "" : title.toUpperCase());
        }

        llSlideShow = (LinearLayout) findViewById(R.id.llSlideShow);

        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        // Swipes on the large photo step backward and forward through the list via SwipeListener.
        ivPhoto.setOnTouchListener(new SwipeListener(activity));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(slideShowAdapter); //is loaded from getUsersPhoto()



        // Shows the starting photo from the intent and scrolls the strip to it.
        setPhoto(photoId);

        ivShadowMakeProfile = (ImageView) findViewById(R.id.ivShadowMakeProfile);
        btnMakeProfile = (ImageButton) findViewById(R.id.btnMakeProfile);

        rlMake = (RelativeLayout) findViewById(R.id.rlMake);

        btnDelete = (ImageButton) findViewById(R.id.btnDelete);

        // Other users' photos are read-only: the make-profile row and the delete button are
        // hidden.
        if (!isUserProfile) {
            rlMake.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        }

        ivPhotoBackground = (ImageView) findViewById(R.id.ivPhotoBackground);

        rlWaiting = (RelativeLayout) findViewById(R.id.rlWaiting);
    }

    private void setPhoto(String photoId) {
        imageLoader = ImageLoaderSystem.getInstance();
        // Clearing to transparent first means the previous photo is not left on screen while the
        // new one loads.
        ivPhoto.setImageDrawable(activity.getResources().getDrawable(android.R.color.transparent));

        pictureModel = PictureModel.getModelFromPhotoId(photoId);

        // An id with no stored picture closes the activity instead of showing an empty viewer.
        if (pictureModel == null) {
            finish();
            return;
        }

        // A missing large uri is passed to the image loader as an empty string.
        String s = pictureModel.getLargeUri() == null ? "" : pictureModel.getLargeUri();

        imageLoader.displayImage(s, ivPhoto, options);

        int photoPos = slideShowAdapter.getPositionFromPhotoId(photoId);

        // A negative position is skipped, so the strip is not scrolled.
        if (photoPos > -1) {
            recyclerView.getLayoutManager().scrollToPosition(photoPos);
        }
    }

    private void setColors() {
        // Background colours follow the signed-in user's default sex: the MAN value gets the man
        // colours, any other value the woman and gray ones.
        if (Constants.SEX.MAN.equals(UserModel.getCurrentUserModel().getDefaultSex())) {
            ivPhotoBackground.setBackgroundDrawable(activity.getResources().getDrawable(R.color.man_movie_details_background));
            recyclerView.setBackgroundDrawable(activity.getResources().getDrawable(R.color.man_movie_item_background));
            llSlideShow.setBackgroundDrawable(activity.getResources().getDrawable(R.color.man_movie_item_background));
        } else {
            ivPhotoBackground.setBackgroundDrawable(activity.getResources().getDrawable(R.color.woman_background));
            recyclerView.setBackgroundDrawable(activity.getResources().getDrawable(R.color.gray_desert));
            llSlideShow.setBackgroundDrawable(activity.getResources().getDrawable(R.color.gray_desert));
        }
    }

    private void getUsersPhoto() {
        // Loads every stored picture of the viewed user; the result is cast to ArrayList, so the
        // model method must return one.
        pictureModelArrayList = (ArrayList<PictureModel>) PictureModel.getAllModelsFromUser(socialUid);
        slideShowAdapter = new SlideShowAdapter(this, pictureModelArrayList);

    }

    @Override
    protected void onResume() {

        // If the shared system has lost its context, it is initialised again from the application
        // context before use.
        if (system.getSystemContext() == null) {
            system = TalvoTixSystem.firstSystemInit(getApplicationContext());
        }

        TalvoTixSystem.getInstance().returnToLoginScreenIfNoInternet(this);
        super.onResume();

        activity = this;

        // Runs on every resume, after the connectivity check.
        checkProfilePhoto();
    }

    private void checkProfilePhoto() {
        if (isUserProfile) {
            UserModel userModel = UserModel.getCurrentUserModel();

            // When the user has no profile photo but owns at least one picture, the photo
            // currently shown becomes the profile photo automatically.
            if (TextUtils.isEmpty(userModel.getPhotoId())
                    && slideShowAdapter != null
                    && slideShowAdapter.getItemCount() > 0) {
                makeProfilePhoto();
            }
        }
    }

    /**
     * Dispatches taps by view id: delete asks for confirmation first, make-profile acts at once.
     */
    public void onClickButton(View view) {
        switch (view.getId()) {
            case R.id.btnDelete:
                deletePhotoDialog();
                break;
            case R.id.btnMakeProfile:
                makeProfilePhoto();
                break;
        }
    }

    private void makeProfilePhoto() {

        system.returnToLoginScreenIfNoInternet(activity);

        UserModel userModel = UserModel.getCurrentUserModel();

        // Defaulting to "0" lets the comparison below run when the user has no profile id.
        String userPhotoId = "0";

        if (!TextUtils.isEmpty(userModel.getPhotoId())) {
            userPhotoId = userModel.getPhotoId();
        }

        // Nothing happens when the shown photo already is the profile photo.
        if (!userPhotoId.equals(photoId)) {
            PictureModel pictureModel = PictureModel.getModelFromPhotoId(photoId);

            // The picture's id and both uris are copied into the user and saved locally before
            // listeners are told through PARSED_PHOTOS.
            if (pictureModel != null) {
                userModel.setPhotoId(pictureModel.getPhotoId());
                userModel.setPhotoLargeUri(pictureModel.getLargeUri());
                userModel.setPhotoSmallUri(pictureModel.getSmallUri());
                userModel.save();

                EventBus.getDefault().post(new MessageEvent("PARSED_PHOTOS", socialUid));

                // The adapter is rebuilt from the same list and the strip is scrolled back to the
                // shown photo.
                slideShowAdapter = new SlideShowAdapter(activity, pictureModelArrayList);
                recyclerView.setAdapter(slideShowAdapter);

                recyclerView.getLayoutManager()
                        .scrollToPosition(slideShowAdapter.getPositionFromPhotoId(photoId));

                onRestart();
            }

            // The server update is queued whenever the ids differ, including when no local picture
            // was found.
            queryUpdateUser();
        }
    }

    /**
     * Replies to the queued update get no handling here.
     */
    @Override
    public void afterServerResponse(int returnedCode, boolean afterParsing, String message) {
    }

    private void queryUpdateUser() {
        // The Errand is not kept; this activity is passed as its callback and QUERY_UPDATE_USER as
        // its code.
        new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL, this, QUERY_UPDATE_USER);
    }

    private void deletePhotoDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.delete_photo));
        builder.setMessage(R.string.are_you_want_delete_this_photo);

        // Only the positive button deletes; both buttons close the dialog.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                deletePhotoProcess();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the shown photo locally and on the server, then moves to a neighbour. Example with
     * three photos: deleting position 2 shows position 1 and scrolls there, and deleting position
     * 0 shows the photo that was at position 1. Deleting the only photo, or one whose position is
     * not found, closes the activity.
     */
    private void deletePhotoProcess() {

        setProgress(true);

        // Kept because photoId is replaced by the neighbour's id below.
        String removePhotoId = photoId;

        int photoPos = slideShowAdapter.getPositionFromPhotoId(photoId);

        int restorePosition = 0;

        if (photoPos > 0) {
            photoId = slideShowAdapter.getPhotoIdForNextPosition(photoPos - 1);
            PictureModel.removePhoto(removePhotoId);
            Calls.getInstance().removePhoto(removePhotoId);
            restorePosition = photoPos - 1;
        } else if (photoPos == 0) {
            if (slideShowAdapter.getItemCount() > 1) {
                photoId = slideShowAdapter.getPhotoIdForNextPosition(photoPos + 1);
                PictureModel.removePhoto(removePhotoId);
                Calls.getInstance().removePhoto(removePhotoId);
                restorePosition = photoPos +1;
            } else {
                PictureModel.removePhoto(removePhotoId);
                Calls.getInstance().removePhoto(removePhotoId);
                finish();
            }
        } else {
            // A photo not found in the adapter is not deleted.
            finish();
        }

        // Every entry with the removed id is dropped; i-- rechecks the index after a removal
        // shifts the next entry into it.
        for (int i = 0; i < pictureModelArrayList.size(); i++) {
            if (pictureModelArrayList.get(i).getPhotoId().equals(removePhotoId)) {
                pictureModelArrayList.remove(i);
                i--;
            }
        }

        slideShowAdapter = new SlideShowAdapter(activity, pictureModelArrayList);

        // With no photos left, listeners are told and the activity closes; otherwise the new
        // adapter is attached, the strip scrolled and the neighbour shown.
        if (slideShowAdapter.getItemCount() == 0) {
            EventBus.getDefault().post(new MessageEvent("PARSED_PHOTOS", socialUid));
            finish();
        } else {
            recyclerView.setAdapter(slideShowAdapter);
            recyclerView.getLayoutManager().scrollToPosition(restorePosition);
            setPhoto(photoId);
            setProgress(false);
            EventBus.getDefault().post(new MessageEvent("PARSED_PHOTOS", socialUid));
        }

        // If the deleted photo was the profile photo, the neighbour now held in photoId is made
        // the profile photo.
        if (removePhotoId.equals(UserModel.getCurrentUserModel().getPhotoId())) {
            makeProfilePhoto();
        }
    }

    private void setProgress(boolean isProgress) {
        rlWaiting.setVisibility(isProgress ? View.VISIBLE : View.GONE);
    }

    private void setListeners() {

        btnMakeProfile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The shadow is hidden while the button is pressed and shown again on release;
                // returning false leaves the event to the button's normal click handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ivShadowMakeProfile.setVisibility(View.INVISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ivShadowMakeProfile.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

    }

    /**
     * Lets other code choose which photo this activity treats as current, since the field is
     * static.
     */
    public static void setPhotoId(String id) {
        photoId = id;
    }

    private class SwipeListener extends OnSwipeTouchListener {

        public SwipeListener(Context ctx) {
            super(ctx);
        }

        @Override
        public void onSwipeRight() {
            super.onSwipeRight();

            // A right swipe moves to the previous photo, which needs a current position of at
            // least 1.
            int photoPos = slideShowAdapter.getPositionFromPhotoId(photoId);

            if (photoPos > -1 && photoPos -1 >= 0) {
                recyclerView.getLayoutManager().scrollToPosition(photoPos);
                photoId = slideShowAdapter.getPhotoIdForNextPosition(photoPos - 1);
                setPhoto(photoId);
            }
        }

        @Override
        public void onSwipeLeft() {
            super.onSwipeLeft();

            // A left swipe moves to the next photo while the current position is below the last
            // index; with four photos at position 2 it shows position 3.
            int photoPos = slideShowAdapter.getPositionFromPhotoId(photoId);

            if (photoPos > -1 && photoPos < slideShowAdapter.getItemCount() - 1) {
                recyclerView.getLayoutManager().scrollToPosition(photoPos);
                photoId = slideShowAdapter.getPhotoIdForNextPosition(photoPos + 1);
                setPhoto(photoId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    public void onEvent(MessageEvent event) {

        // Only SET_PROFILE_PICTURE is handled; the photo is shown on the UI thread because the
        // event may be posted from another thread, and the id in stringValue is displayed without
        // replacing photoId.
        if ("SET_PROFILE_PICTURE".equals(event.message)) {

            if (activity != null) {
                TalvoTixSystem.getInstance().returnToLoginScreenIfNoInternet(activity);
            }

            if (!TextUtils.isEmpty(event.stringValue)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPhoto(event.stringValue);
                    }
                });
            }
        }
}
}
