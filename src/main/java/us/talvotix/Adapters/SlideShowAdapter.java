/*
 * Binds user pictures for the picture viewer, keeping only entries that have a large URI and
 * loading each cell from its small URI. Tapping a cell records its photo id through
 * ProfilePicturesActivity.setPhotoId and posts a SET_PROFILE_PICTURE event carrying that id. The
 * cell whose id matches the current user's profile photo shows a marker. getPositionFromPhotoId
 * and getPhotoIdForNextPosition map between photo ids and positions in the filtered list.
 */
package us.talvotix.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
 * Slide Show adapter for Profile Pictures Activity
 */
public class SlideShowAdapter extends RecyclerView.Adapter<SlideShowAdapter.ViewHolder>{

    private Activity activity;
    private ArrayList<PictureModel> allPictures;
    private ImageLoader imageLoader;

    public SlideShowAdapter(Activity activity, ArrayList<PictureModel> allPictures) {
        this.activity = activity;
        // Positions refer to this filtered copy, not to the list passed in, so entries with an
        // empty large URI are never shown or found by id.
        ArrayList<PictureModel> result = new ArrayList<>();
        for (PictureModel pictureModel : allPictures) {
            if (!TextUtils.isEmpty(pictureModel.getLargeUri())) result.add(pictureModel);
        }
        this.allPictures = result;
        this.imageLoader = ImageLoaderSystem.getInstance();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.item_profile_picture, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SlideShowAdapter.ViewHolder holder, final int position) {

        if(Constants.SEX.MAN.equals(TalvoTixSystem.getInstance().getDefaultSex()))
            holder.ivPicture.setBackgroundDrawable(activity.getResources().getDrawable(R.color.man_movie_item_background));
        else
            holder.ivPicture.setBackgroundDrawable(activity.getResources().getDrawable(R.color.gray_desert));

        imageLoader.displayImage(allPictures.get(position).getSmallUri(), holder.ivPicture);

        final String photoId = allPictures.get(position).getPhotoId();

        // Hidden before the check below so a recycled holder does not keep the marker from another
        // picture.
        holder.rlPhotoProfile.setVisibility(View.GONE);

        // The listener captures this bind's photoId, so each rebind of a holder replaces it with
        // one for the new picture.
        holder.ivPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfilePicturesActivity.setPhotoId(photoId);

                EventBus.getDefault().post(new MessageEvent("SET_PROFILE_PICTURE", photoId));
            }
        });

        String profilePhotoId = UserModel.getCurrentUserModel().getPhotoId();
        if (!TextUtils.isEmpty(profilePhotoId) && profilePhotoId.equals(allPictures.get(position).getPhotoId())) {
            holder.rlPhotoProfile.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return this.allPictures.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private ImageView ivPicture;
        private RelativeLayout rlPhotoProfile;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.ivPicture = (ImageView) this.view.findViewById(R.id.ivPicture);
            this.rlPhotoProfile = (RelativeLayout) this.view.findViewById(R.id.rlPhotoProfile);
        }
    }

    /**
     * Linear search of the filtered list; returns the first matching position, or -1 when the id
     * is absent or the list is empty.
     */
    public int getPositionFromPhotoId(String photoId) {
        int result = -1;

        if (this.allPictures != null && this.allPictures.size() > 0) {
            for(int i = 0; i < this.allPictures.size(); i++) {
                if (this.allPictures.get(i).getPhotoId().equals(photoId)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * nextPosition must lie within 0 to getItemCount() - 1; any other value makes the list throw
     * IndexOutOfBoundsException.
     */
    public String getPhotoIdForNextPosition(int nextPosition) {
        return this.allPictures.get(nextPosition).getPhotoId();
    }
}
