/*
 * Lists the theatres showing one movie on one day, and under each theatre a grid of start times
 * for each of four screening formats. The constructor turns the date into a query string and loads
 * the theatre names once. getView then builds four TimeAdapter instances per row, each filtered by
 * theatre and format. It hides any format section that has no times and sizes each grid to hold
 * all its rows. Tapping a theatre name opens a map search when the Play Services check passes.
 */
package us.talvotix.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import us.talvotix.Database.Constants;
import us.talvotix.Database.ShowtimesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

public class MovieTimesAdapter extends BaseAdapter{

	/**
	 * The Activity and the theatre list belong to this adapter, so a new adapter leaves the ones
	 * already shown alone.
	 */
	private final Activity activity;
	/**
	 * Tallest measured time-cell height seen so far, in pixels. It starts at 0 and only grows, and
	 * it is shared by every row and format, so all grids use the same cell height.
	 */
	private int viewItemHeight;
	private final String dateForQuery;
	private final String rootId;
	private final TalvoTixSystem system;
	private final ArrayList<String> allTheatres;
	
	/**
	 * date is in epoch milliseconds. It is formatted with the shared Constants format into the
	 * string that ShowtimesModel and each TimeAdapter query by.
	 */
	public MovieTimesAdapter(Activity act, String rootId, long date){
		activity = act;
		system = TalvoTixSystem.getInstance();
		SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();
		dateForQuery = simpleDateFormat.format(new Date(date));
		this.rootId = rootId;
		allTheatres = ShowtimesModel.getTheatresForMovie(dateForQuery, rootId);
	}

	@Override
	public int getCount() {
		return allTheatres.size();
	}

	@Override
	public String getItem( int position ) {
		return allTheatres.get(position);
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		View view = convertView;
		final ViewHolder holder;
		// With no theatres, the row layout is inflated bare, with nothing bound and no holder tag
		// set.
		if(position == 0 && allTheatres.size() == 0){
			view = notView(activity.getLayoutInflater());
		}else{
			// The four format adapters are rebuilt on every bind, recycled view or not. Each is
			// keyed by movie id, date, theatre name and a format label that must match the stored
			// format text.
			final TimeAdapter timeAdapter_STANDART = new TimeAdapter(activity, rootId, dateForQuery, allTheatres.get(position), "Standard");
			final TimeAdapter timeAdapter_IMAX = new TimeAdapter(activity, rootId, dateForQuery, allTheatres.get(position), "IMAX");
			final TimeAdapter timeAdapter_IMAX_3D = new TimeAdapter(activity, rootId, dateForQuery, allTheatres.get(position), "IMAX 3D");
			final TimeAdapter timeAdapter_REAL_3D = new TimeAdapter(activity, rootId, dateForQuery, allTheatres.get(position), "Real 3D");
	
			if(convertView == null){
				view = activity.getLayoutInflater().inflate(R.layout.item_movie_times, null);
				holder = new ViewHolder();
				holder.tvAddress = (TextView)view.findViewById(R.id.tvAddress);
				holder.rlCard = (RelativeLayout)view.findViewById(R.id.rlCard);
				holder.tvAddress = (TextView)view.findViewById(R.id.tvAddress);
				holder.rlStandart = (RelativeLayout)view.findViewById(R.id.rlStandart);
				holder.rlImax = (RelativeLayout)view.findViewById(R.id.rlImax);
				holder.rlImax3d = (RelativeLayout)view.findViewById(R.id.rlImax3d);
				holder.rlReal3d = (RelativeLayout)view.findViewById(R.id.rlReal3d);
				holder.gridViewStandart = (GridView)view.findViewById(R.id.gridViewStandart);
				holder.gridViewImax = (GridView)view.findViewById(R.id.gridViewImax);
				holder.gridViewImax3d = (GridView)view.findViewById(R.id.gridViewImax3d);
				holder.gridViewReal3d = (GridView)view.findViewById(R.id.gridViewReal3d);
				view.setTag(holder);
			}else {
				holder = (ViewHolder)view.getTag();
			}
			String theatreName = getItem(position);
			final String userLocation = UserModel.getCurrentUserModel().getUserLocation();
			// Example: a theatre named "Rex", with location "Austin", gives "Rex Austin USA",
			// which becomes "Rex%20Austin%20USA". Each non-word character is replaced on its own,
			// so ", " becomes "%20%20".
			final String resultForMap = getItem(position)+" "+userLocation+" USA";
			// non-word characters become %20 so the text can be used as a map query
			final String finalResultForMap = Pattern.compile("[\\W^-]").matcher(resultForMap).replaceAll("%20");
			holder.tvAddress.setText(theatreName);
			
			if(system.checkGooglePlayServices(false, activity)){
				holder.tvAddress.setOnClickListener(new View.OnClickListener() {
					
					@SuppressLint("DefaultLocale")
					@Override
					public void onClick(View v) {
						// geo:0,0 with a q parameter asks a maps app to search for the text
						// instead of opening fixed coordinates.
						String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", finalResultForMap);
						Log.i("TalvoTix_LOG", "MovieTimesAdapter.class -> go to GoogleMaps -> uri = "+uri);
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
						activity.startActivity(intent);
					}
				});
			}
			
			// Visibility must be set before sizing. setGridViewHeight only resizes grids whose
			// adapter has items, which are the same sections shown here.
			setVisibleAndAdapter(holder.rlStandart, timeAdapter_STANDART, holder.gridViewStandart);
			setVisibleAndAdapter(holder.rlImax, timeAdapter_IMAX, holder.gridViewImax);
			setVisibleAndAdapter(holder.rlImax3d, timeAdapter_IMAX_3D, holder.gridViewImax3d);
			setVisibleAndAdapter(holder.rlReal3d, timeAdapter_REAL_3D, holder.gridViewReal3d);
			
			setGridViewHeight(view, holder.gridViewStandart, timeAdapter_STANDART);
			setGridViewHeight(view, holder.gridViewImax, timeAdapter_IMAX);
			setGridViewHeight(view, holder.gridViewImax3d, timeAdapter_IMAX_3D);
			setGridViewHeight(view, holder.gridViewReal3d, timeAdapter_REAL_3D);

			holder.rlCard.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			// Card background and address colour depend on the default sex setting held by
			// TalvoTixSystem.
			if(Constants.SEX.MAN.equals(system.getDefaultSex())){
				holder.rlCard.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.background_card_movie_time_man));
				holder.tvAddress.setTextColor(activity.getResources().getColor(R.color._999999));
			}else {
				holder.rlCard.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.background_card_movie_time));
				holder.tvAddress.setTextColor(activity.getResources().getColor(R.color._333333));
			}
		}
		return view;
	}

	/**
	 * An adapter is attached only when it has times. An empty section is set to GONE and keeps
	 * whatever adapter it had before.
	 */
	private void setVisibleAndAdapter(RelativeLayout relativeLayout, TimeAdapter timeAdapter, GridView gridView){
		if(timeAdapter.getCount() >0){
			relativeLayout.setVisibility(View.VISIBLE);
			gridView.setAdapter(timeAdapter);
		}else{
			relativeLayout.setVisibility(View.GONE);
		}
	}
	
	
	private void setGridViewHeight(View view, GridView gridView, TimeAdapter timeAdapter){
		if(timeAdapter.getCount() > 0){
			// Inflates the first time cell inside this row's view, only to measure its height.
			View tempView = timeAdapter.getView(0, null, (ViewGroup)view);
			tempView.measure(view.getWidth(), View.MeasureSpec.UNSPECIFIED);
			tempView.measure(view.getWidth(), view.getHeight());
			int tempViewItemHeight = tempView.getMeasuredHeight();
			
			if(viewItemHeight == 0 || viewItemHeight < tempViewItemHeight){
				viewItemHeight = tempViewItemHeight;
			}
			int bottomValue = 20;
			
			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			// bottomValue adds 20 px of padding below the grid.
			params.height = viewItemHeight + bottomValue;
			
			// the grid shows 4 times per row
			int row = timeAdapter.getCount()/4;
			// A partial last row still needs a full row of height. Example: 6 times gives 6/4 = 1,
			// remainder 2, so row = 2. With a cell height of 40, the grid height is 40*2 + (20*2 +
			// 20) = 140. Because count > 0, row is at least 1.
			if(timeAdapter.getCount() % 4 > 0)row++;
			if(row > 0){
				params.height = (viewItemHeight*row) + ( (20*row)+bottomValue );
			}
			gridView.setLayoutParams(params);
			gridView.requestLayout();
		}
	}

	private View notView(LayoutInflater inflater){
		return inflater.inflate(R.layout.item_movie_times, null);
	}
	
	/**
	 * Holds the row's looked-up child views, stored as the view tag so recycled rows skip the
	 * findViewById calls.
	 */
	private static class ViewHolder {
		public  RelativeLayout rlCard;
		private TextView tvAddress;
		private RelativeLayout rlStandart;
		private RelativeLayout rlImax;
		private RelativeLayout rlImax3d;
		private RelativeLayout rlReal3d;
		private GridView gridViewStandart;
		private GridView gridViewImax;
		private GridView gridViewImax3d;
		private GridView gridViewReal3d;
	}
	
}
