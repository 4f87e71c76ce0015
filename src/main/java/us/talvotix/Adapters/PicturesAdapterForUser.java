/*
 * Fills a grid with one user's stored pictures followed by a single add-photo entry, and sizes
 * every cell once, at construction, from how many entries there are. The constructor loads the
 * list through sortedList. It then measures the usable screen (display height minus action bar and
 * status bar) and picks a column and row split, which getView applies to each newly inflated cell.
 * Tapping a picture starts ProfilePicturesActivity for that user and photo, and tapping the
 * add-photo entry posts an ADD_USER_PHOTO event on the default EventBus. The cell whose photo id
 * matches the current user's profile photo shows an extra marker.
 */
package us.talvotix.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import us.talvotix.Activities.ProfilePicturesActivity;
import us.talvotix.Database.Constants;
import us.talvotix.Database.PictureModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.ImageLoaderSystem;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;

/**
 * Grid adapter for a user's pictures, ending with an add-photo button
 */
public class PicturesAdapterForUser extends BaseAdapter {

    /**
     * Used to inflate cells, read colour resources and start the picture viewer from click
     * listeners.
     */
    private Activity activity;
    /**
     * Pictures in stored order with the add-photo entry last; this class never replaces or changes
     * the list after construction, so the cell sizes stay in step with its size.
     */
    private ArrayList<PictureModel> picturesList;
    private TalvoTixSystem system;

    /**
     * Inflated for each new cell; getView looks up ivPicture, rlBase, btnPicture, rlPhotoProfile,
     * rlAddProfilePhoto, rlPhoto and btnAddProfilePhoto in it, so the layout must contain them
     * all.
     */
    private int layoutID;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;

    /**
     * Stays 0 when the theme is null, lacks actionBarSize or the lookup throws, so only the status
     * bar is then taken off the height.
     */
    private int actionBarHeight;
    /**
     * Cell size in pixels, chosen once in the constructor and applied only when a cell is
     * inflated, not on rebinding.
     */
    private int itemWidth;
    private int itemHeight;

    public PicturesAdapterForUser(@NonNull Activity activity, @NonNull Resources resources,
                                  @NonNull WindowManager windowManager, String facebookUid, int layoutID, Resources.Theme theme) {

        this.activity = activity;
        this.picturesList = sortedList(facebookUid);
        this.system = TalvoTixSystem.getInstance();
        this.layoutID = layoutID;
        this.imageLoader = ImageLoaderSystem.getInstance();
        this.options = ImageLoaderSystem.getDisplayImageOptions();

        // Any exception while resolving the attribute is swallowed and leaves actionBarHeight at
        // 0.
        try {
            TypedValue tv = new TypedValue();
            if (theme != null && theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                this.actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
            }
        } catch (Exception e) {}

        int statusBarHeight = 0;
        // The platform status_bar_height dimension is found by name; if it is absent the id is 0
        // and nothing is subtracted for the status bar.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels - this.actionBarHeight - statusBarHeight; // minus the status bar & ActionBar heights
        int screenWidth = displaymetrics.widthPixels;

        this.itemWidth = 0;
        this.itemHeight = 0;

        // The split counts the add-photo entry, which sortedList always appends, so the list holds
        // at least one entry. Example: a 1080x1920 display with a 168 px action bar and 72 px
        // status bar leaves 1680 px; with 7 entries the third branch makes each cell 1080/3 = 360
        // wide and 1680/3 = 560 high.
        if (this.picturesList.size() > 0 && this.picturesList.size() <= 4) {
            this.itemWidth = screenWidth / 2;
            this.itemHeight = screenHeight / 2;
        } else if (this.picturesList.size() > 4 && this.picturesList.size() <= 6) {
            this.itemWidth = screenWidth / 2;
            this.itemHeight = screenHeight / 3;
        } else if (this.picturesList.size() > 6 && this.picturesList.size() <= 9) {
            this.itemWidth = screenWidth / 3;
            this.itemHeight = screenHeight / 3;
        } else if (this.picturesList.size() > 9 && this.picturesList.size() <= 12) {
            this.itemWidth = screenWidth / 3;
            this.itemHeight = screenHeight / 4;
        } else if (this.picturesList.size() > 12) {
            this.itemWidth = screenWidth / 4;
            this.itemHeight = screenHeight / 4;
        }
    }

    /**
     * Loads the user's pictures and moves the add-photo entry to the end. A stored entry whose
     * photo id is PHOTO_BUTTON is taken out and used in place of the one addUserPhotoButton
     * returned, and the kept entry is appended once. The cast requires getAllModelsFromUser to
     * return an ArrayList.
     */
    private ArrayList<PictureModel> sortedList(String facebookUid) {
        ArrayList<PictureModel> result = (ArrayList<PictureModel>) PictureModel.getAllModelsFromUser(facebookUid);
        PictureModel button = PictureModel.addUserPhotoButton(facebookUid);

        for(int i = 0; i < result.size(); i++) {
            if("PHOTO_BUTTON".equals(result.get(i).getPhotoId())) {
                button = result.get(i);
                result.remove(i);
            }
        }

        result.add(button);

        return result;
    }

    @Override
    public int getCount() {
        return picturesList.size();
    }

    @Override
    public PictureModel getItem(int position) {
        return picturesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ItemHolder holder;

        // New cells get a holder and the constructor's fixed size; recycled cells reuse the holder
        // stored as their tag.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(layoutID, parent, false);
            holder = new ItemHolder();

            holder.ivPicture = (ImageView) view.findViewById(R.id.ivPicture);
            holder.rlBase = (RelativeLayout) view.findViewById(R.id.rlBase);
            holder.rlBase.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            holder.ivPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.btnPicture = (ImageButton) view.findViewById(R.id.btnPicture);
            holder.rlPhotoProfile = (RelativeLayout) view.findViewById(R.id.rlPhotoProfile);
            holder.rlAddProfilePhoto = (RelativeLayout) view.findViewById(R.id.rlAddProfilePhoto);
            holder.rlPhoto = (RelativeLayout) view.findViewById(R.id.rlPhoto);
            holder.btnAddProfilePhoto = (ImageButton) view.findViewById(R.id.btnAddProfilePhoto);
            view.setTag(holder);
        } else holder = (ItemHolder) view.getTag();

        // Reset on every bind because a recycled cell may still show the marker or the add-photo
        // layout of its previous entry.
        holder.rlPhotoProfile.setVisibility(View.GONE);
        holder.rlAddProfilePhoto.setVisibility(View.GONE);
        holder.rlPhoto.setVisibility(View.VISIBLE);

        // A null URI clears whatever picture the recycled ImageView held before this entry's
        // picture loads.
        imageLoader.displayImage(null, holder.ivPicture, this.options);
        final PictureModel pictureModel = picturesList.get(position);
        if (pictureModel != null) {

            String uriPicture = pictureModel.getLargeUri();

            if( picturesList.size() < 9) uriPicture = pictureModel.getLargeUri();

            // Entries with no large URI show a picture only if they are the add-photo button; any
            // other such entry shows an empty cell that opens nothing.
            if (!TextUtils.isEmpty(uriPicture)) {
                imageLoader.displayImage(uriPicture,  holder.ivPicture, this.options);

                holder.btnPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ProfilePicturesActivity.class);
                        intent.putExtra("FACEBOOK_UID", pictureModel.getFacebookUid());
                        intent.putExtra("PHOTO_ID", pictureModel.getPhotoId());
                        // NO_HISTORY keeps the viewer out of the back stack once the user leaves
                        // it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        activity.startActivity(intent);
                    }
                });

            } else {
                if ("PHOTO_BUTTON".equals(pictureModel.getPhotoId())) {
                    holder.rlAddProfilePhoto.setVisibility(View.VISIBLE);
                    holder.rlPhoto.setVisibility(View.GONE);

                    holder.btnAddProfilePhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addPhoto();
                        }
                    });
                } else {
                    // A recycled cell drops the previous picture's click.
                    holder.btnPicture.setOnClickListener(null);
                }
            }

            // The marker appears only when the current user has a non-empty photo id equal to this
            // entry's id.
            String profilePhotoId = UserModel.getCurrentUserModel().getPhotoId();
            if (!TextUtils.isEmpty(profilePhotoId) && profilePhotoId.equals(pictureModel.getPhotoId())) {
                holder.rlPhotoProfile.setVisibility(View.VISIBLE);
            }
        }

        // Colours follow the app's default sex setting: the man branch gives both views the same
        // colour, the other gives the button white and the picture gray_desert.
        if (Constants.SEX.MAN.equals(TalvoTixSystem.getInstance().getDefaultSex())) {
            holder.btnAddProfilePhoto.setBackgroundDrawable(activity.getResources().getDrawable(R.color.man_movie_item_background));
            holder.ivPicture.setBackgroundDrawable(activity.getResources().getDrawable(R.color.man_movie_item_background));
        } else {
            holder.btnAddProfilePhoto.setBackgroundDrawable(activity.getResources().getDrawable(R.color.white));
            holder.ivPicture.setBackgroundDrawable(activity.getResources().getDrawable(R.color.gray_desert));
        }

        return view;
    }

    /**
     * Only posts the event; this adapter never adds the new photo to its own list.
     */
    private void addPhoto() {
        EventBus.getDefault().post(new MessageEvent("ADD_USER_PHOTO"));
    }

    /**
     * Caches a cell's child views so getView looks them up once per inflated cell.
     */
    private static class ItemHolder {
        ImageView ivPicture;
        RelativeLayout rlBase;
        ImageButton btnPicture;
        RelativeLayout rlPhotoProfile;
        RelativeLayout rlAddProfilePhoto;
        RelativeLayout rlPhoto;
        ImageButton btnAddProfilePhoto;
    }

}
