/*
 * Fills a ListView with mate rows showing photo, badge, name, distance, age and movie titles, plus
 * buttons to open the mate's details or a chat. getView inflates a row only when no recycled view
 * is given. It then stores the views in a ViewHolder tag and applies the gender theme colours, so
 * recycled rows keep their colours. Every call resets the photo and badge and rebinds the text and
 * click listeners for the current mate. notifyDataSetChanged reloads the whole list from
 * MatesModel.getAllMates() instead of the list given to the constructor, and refreshes the cached
 * count.
 */
package us.talvotix.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import us.talvotix.Activities.MateDetailsActivity;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.MatesMoviesModel;
import us.talvotix.Database.RecentlyViewedMates;
import us.talvotix.R;
import us.talvotix.Utils.ImageLoaderSystem;
import us.talvotix.Utils.TalvoTixSystem;

public class MatesListAdapter extends BaseAdapter {

  /**
   * Cached size that getCount returns; it is updated only in the constructor and in
   * notifyDataSetChanged, so it must change along with matesList.
   */
  private int count = 0;
  private List<MatesModel> matesList;
  private ImageLoader imageLoader;
  /**
   * Shared by getView and setColors: setColors reads this field, so it must be called only after
   * getView has set the holder for the row being built.
   */
  private ViewHolder holder;
  private Activity activity;
  private final DisplayImageOptions options;

  public MatesListAdapter(List<MatesModel> mates, Activity a) {
    matesList = mates;
    activity = a;
    count = mates.size();

    imageLoader = ImageLoaderSystem.getInstance(); // get singleton image loader
    options = ImageLoaderSystem.getDisplayImageOptions();
  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public void notifyDataSetChanged() {
    // The list passed to the constructor is replaced here by a fresh database read, so edits made
    // to that caller's list are not what gets shown.
    matesList = MatesModel.getAllMates();
    count = matesList.size();
    super.notifyDataSetChanged();
  }

  @Override public MatesModel getItem(int position) {
    return matesList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position stands in as the id, so ids are not stable once the list is reloaded.
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    holder = new ViewHolder();

    if (vi == null) {
      vi = activity.getLayoutInflater().inflate(R.layout.item_mates_list_adapter, null);

      holder = new ViewHolder();

      holder.tvName = (TextView) vi.findViewById(R.id.tvName);
      holder.ivFoto = (ImageView) vi.findViewById(R.id.ivFoto);
      holder.mask = (ImageView) vi.findViewById(R.id.mask);
      holder.ivBadge = (ImageView) vi.findViewById(R.id.ivBadge);
      holder.btnMateDetails = (ImageButton) vi.findViewById(R.id.btnMateDetails);
      holder.rlItemContent = (RelativeLayout) vi.findViewById(R.id.rlItemContent);
      holder.ivMateDistanceIcon = (ImageView) vi.findViewById(R.id.ivMateDistanceIcon);
      holder.tvMateDistance = (TextView) vi.findViewById(R.id.tvMateDistance);
      holder.tvBirthday = (TextView) vi.findViewById(R.id.tvBirthday);
      holder.ivFilmIcon = (ImageView) vi.findViewById(R.id.ivFilmIcon);
      holder.iv_man_background = (ImageView) vi.findViewById(R.id.iv_man_background);
      holder.tvFilmTitle = (TextView) vi.findViewById(R.id.tvFilmTitle);
      holder.ibOpenChat = (ImageButton) vi.findViewById(R.id.ibOpenChat);

      // Runs only for newly inflated rows; a recycled row already carries the colours from when it
      // was created.
      setColors(activity);

      vi.setTag(holder);
    } else {
      holder = (ViewHolder) vi.getTag();
    }

    // Photo and badge are cleared first so a recycled row does not show the previous mate's image
    // while loading or keep a badge this mate should not have.
    holder.ivFoto.setImageDrawable(activity.getResources().getDrawable(android.R.color.transparent));
    holder.ivBadge.setImageDrawable(activity.getResources().getDrawable(android.R.color.transparent));

    final MatesModel matesModel = getItem(position);

    String source = "";
    if(!TextUtils.isEmpty(matesModel.getSmallUri())) {
      source = matesModel.getSmallUri();
    }else{
      if("male".equals(matesModel.getMateGender())){
        source = "drawable://" + R.drawable.mate_placeholder_male;
      }else{
        source = "drawable://" + R.drawable.mate_placeholder_female;
      }
    }
    imageLoader.displayImage(source, holder.ivFoto, options);

    // The favourite badge wins over the recently-viewed one; if neither applies, the badge stays
    // transparent.
    if (matesModel.isFavorites()) {
      holder.ivBadge.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite));
    } else if (RecentlyViewedMates.isMateRecentlyViewed(matesModel.getMateSocialUid())) {
      holder.ivBadge.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_vision));
    }

    holder.tvName.setText(matesModel.getMateName());
    holder.tvMateDistance.setText(matesModel.getDistanceMiles());
    String movies = MatesMoviesModel.getListOnMateMovies(matesModel.getMateSocialUid());
    holder.tvFilmTitle.setText(movies);

    // For example, an age of 25 shows as "25 years old".
    holder.tvBirthday.setText(matesModel.getMateAge() + " years old");

    // set mates Details button
    holder.btnMateDetails.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // return to login screen if no internet
        TalvoTixSystem.getInstance().returnToLoginScreenIfNoInternet(activity);
        // The mate's social uid is passed under "MATES_PAGE" for the details screen to read.
        Intent matesDetails = new Intent(activity, MateDetailsActivity.class);
        String mateId = matesModel.getMateSocialUid();
        matesDetails.putExtra("MATES_PAGE", mateId);
        activity.startActivity(matesDetails);
      }
    });

    // set chat with mate button
    holder.ibOpenChat.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        TalvoTixSystem.getInstance().startChatWithMate(activity, matesModel.getMateSocialUid());
      }
    });


    return vi;
  }

  /**
   * Picks the colour scheme from the default sex: MAN gets light text, man-theme icons and mask,
   * and shows the extra background image. Any other value gets black text, the plain icons and
   * woman mask, and hides that image with GONE.
   */
  private void setColors(Activity activity) {
    Resources res = activity.getResources();
    Constants.SEX gender = TalvoTixSystem.getInstance().getDefaultSex();

    if (Constants.SEX.MAN.equals(gender)) {
      holder.tvName.setTextColor(res.getColor(R.color.CCCCCC));
      holder.tvMateDistance.setTextColor(res.getColor(R.color._999999));
      holder.tvBirthday.setTextColor(res.getColor(R.color._999999));
      holder.tvFilmTitle.setTextColor(res.getColor(R.color._999999));
      holder.ivFilmIcon.setBackgroundDrawable(res.getDrawable(R.drawable.movie_small_man_theme));
      holder.ivMateDistanceIcon.setBackgroundDrawable(
          res.getDrawable(R.drawable.location_small_man_theme));
      holder.rlItemContent.setBackgroundDrawable(res.getDrawable(R.color.man_movie_details_background));

      holder.mask.setBackgroundDrawable(res.getDrawable(R.drawable.man_mask_photo_profile));
      holder.iv_man_background.setVisibility(View.VISIBLE);
    } else {
      holder.tvName.setTextColor(res.getColor(R.color.black));
      holder.tvMateDistance.setTextColor(res.getColor(R.color._999999));
      holder.tvBirthday.setTextColor(res.getColor(R.color._999999));
      holder.tvFilmTitle.setTextColor(res.getColor(R.color._999999));
      holder.ivFilmIcon.setBackgroundDrawable(res.getDrawable(R.drawable.movie_small));
      holder.ivMateDistanceIcon.setBackgroundDrawable(res.getDrawable(R.drawable.location_small));
      holder.rlItemContent.setBackgroundDrawable(res.getDrawable(R.color.woman_background));

      holder.mask.setBackgroundDrawable(res.getDrawable(R.drawable.woman_mask_photo_profile));
      holder.iv_man_background.setVisibility(View.GONE);
    }
  }

  private static class ViewHolder {

    private TextView tvName;
    private TextView tvMateDistance;
    private TextView tvBirthday;
    private TextView tvFilmTitle;
    private ImageView ivBadge;
    private ImageView ivFoto;
    private ImageView mask;
    private ImageView ivFilmIcon;
    private ImageView ivMateDistanceIcon;
    private ImageButton btnMateDetails;
    private ImageView iv_man_background;
    private ImageButton ibOpenChat;
    private RelativeLayout rlItemContent;
  }
}
