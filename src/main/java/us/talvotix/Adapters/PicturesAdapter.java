/*
 * Shows one user's pictures as tiles, loading each small image and opening the picture viewer on
 * tap. The pictures are read once in the constructor by Facebook user id. Rows reuse an ItemHolder
 * stored in the view tag, and the tile backgrounds follow the app's default sex setting.
 */
package us.talvotix.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import us.talvotix.Activities.ProfilePicturesActivity;
import us.talvotix.Database.Constants;
import us.talvotix.Database.PictureModel;
import us.talvotix.R;
import us.talvotix.Utils.ImageLoaderSystem;
import us.talvotix.Utils.TalvoTixSystem;

public class PicturesAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<PictureModel> picturesList;
	/**
	 * Row layout chosen by the caller; it must contain every view id looked up in getView, or the
	 * matching holder fields stay null.
	 */
	private int layoutID;
	private final ImageLoader imageLoader;
	private final DisplayImageOptions options;

	public PicturesAdapter(Activity _activity, String facebookUid, int _layoutID) {
		activity = _activity;
		// The result is cast to ArrayList, and getCount reads its size directly, so it must not be
		// null.
		picturesList = (ArrayList<PictureModel>)PictureModel.getAllModelsFromUser(facebookUid);
		layoutID = _layoutID;
		imageLoader = ImageLoaderSystem.getInstance();
		options	= ImageLoaderSystem.getDisplayImageOptions();
	}

	public int getCount() {
		return picturesList.size();
	}

	public PictureModel getItem(int position) {
		return picturesList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	 
	public View getView(int position, View rowView, ViewGroup parent) {

		final ItemHolder holder;
		if (rowView == null) {
			rowView = activity.getLayoutInflater().inflate(layoutID, parent, false);
			holder = new ItemHolder();
			 
			holder.ivPicture = (ImageView) rowView.findViewById(R.id.ivPicture);
			holder.btnPicture = (ImageButton) rowView.findViewById(R.id.btnPicture);
			holder.rlPhotoProfile = (RelativeLayout) rowView.findViewById(R.id.rlPhotoProfile);
			holder.rlAddProfilePhoto = (RelativeLayout) rowView.findViewById(R.id.rlAddProfilePhoto);
			holder.rlPhoto = (RelativeLayout) rowView.findViewById(R.id.rlPhoto);
			holder.btnAddProfilePhoto = (ImageButton) rowView.findViewById(R.id.btnAddProfilePhoto);
			rowView.setTag(holder);
		}
		else
		{
			holder = (ItemHolder) rowView.getTag();
		}

		// Only a picture with a non-empty small URI loads an image and gets a tap handler.
		if(picturesList != null && picturesList.size() > 0) {
			final PictureModel pictureModel = picturesList.get(position);
			if(pictureModel != null) {
				String uriPicture = pictureModel.getSmallUri();
				
				if(!TextUtils.isEmpty(uriPicture)) {
        			imageLoader.displayImage(uriPicture, holder.ivPicture, options);
				
					holder.btnPicture.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	// Passes the owner's Facebook id and the photo id; NO_HISTORY drops
		                	// the viewer from the back stack once the user leaves it.
		                	Intent intent = new Intent(activity, ProfilePicturesActivity.class);
		                	intent.putExtra("FACEBOOK_UID", pictureModel.getFacebookUid());
		                	intent.putExtra("PHOTO_ID", pictureModel.getPhotoId());
		    				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    				activity.startActivity(intent);
		                }
		            });
					
				}
			}
		} 
	
		// Backgrounds are set on every bind, so recycled rows match the current setting. MAN gets
		// the man item color on both views; any other value gets a white add button and a gray
		// picture background.
		if(Constants.SEX.MAN.equals(TalvoTixSystem.getInstance().getDefaultSex())) {
			holder.btnAddProfilePhoto.setBackgroundDrawable(activity.getResources().getDrawable(R.color.man_movie_item_background));
			holder.ivPicture.setBackgroundDrawable(activity.getResources().getDrawable(R.color.man_movie_item_background));
		} else {
			holder.btnAddProfilePhoto.setBackgroundDrawable(activity.getResources().getDrawable(R.color.white));
			holder.ivPicture.setBackgroundDrawable(activity.getResources().getDrawable(R.color.gray_desert));
		}
		return rowView;
	}
	private static class ItemHolder {
		ImageView ivPicture;
		ImageButton btnPicture, btnAddProfilePhoto;
		RelativeLayout rlPhotoProfile, rlAddProfilePhoto, rlPhoto;
	}
}
