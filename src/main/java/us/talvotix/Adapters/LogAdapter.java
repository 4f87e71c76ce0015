/*
 * Shows the stored log entries in a list, one row per entry, with its time, level name and an
 * expandable message. The entries are read once, when the adapter is created, and later log writes
 * do not appear until a new adapter is made. Theme colours are chosen once and applied when each
 * row holder is created, not on every bind.
 */
package us.talvotix.Adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import us.talvotix.Database.LogModel;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {

  /**
   * Evaluated once per adapter instance; a theme switch needs a new adapter to take effect.
   */
  private boolean isDarkTheme = TalvoTixSystem.getInstance().chooseTheme()
      == R.style.AppTheme_BlackTheme;

  private ArrayList<LogModel> mLogModels = LogModel.getAll();
  /**
   * The pattern gives year-month-day, then hour:minute:second, with the milliseconds after a colon
   * rather than a dot.
   */
  private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",
      Locale.getDefault());

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false);
    return new ViewHolder(view);
  }

  @Override public void onBindViewHolder(ViewHolder holder, int position) {
    LogModel logModel = mLogModels.get(position);

    // getLevel() must not be null here, since its name() is called directly.
    holder.tvTime.setText(mSimpleDateFormat.format(logModel.getTime()));
    holder.tvLevel.setText(logModel.getLevel().name());
    holder.expandableRootView.setText(logModel.getMessage());
  }

  @Override
  public int getItemCount() {
    return mLogModels.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private View item;
    private Resources res;
    private LinearLayout llItemContent;
    private TextView tvTime;
    private TextView tvLevel;
    /**
     * The expandable view gets the message text; the inner TextView below is held only so its
     * colour can match the theme.
     */
    private ExpandableTextView expandableRootView;
    private TextView expandable_text;

    public ViewHolder(View item) {
      super(item);
      this.item = item;
      res = this.item.getResources();
      llItemContent = (LinearLayout) item.findViewById(R.id.llItemContent);
      llItemContent.setBackgroundDrawable(res.getDrawable(
          isDarkTheme ? R.color.man_movie_details_background : R.color.woman_background));
      tvTime = (TextView) item.findViewById(R.id.tvTime);
      tvTime.setTextColor(res.getColor(isDarkTheme ? R.color.CCCCCC : R.color.black));
      tvLevel = (TextView) item.findViewById(R.id.tvLevel);
      tvLevel.setTextColor(res.getColor(isDarkTheme ? R.color.CCCCCC : R.color.black));
      expandableRootView = (ExpandableTextView) item.findViewById(R.id.expand_text_view);
      expandable_text = (TextView) item.findViewById(R.id.expandable_text);
      expandable_text.setTextColor(res.getColor(isDarkTheme ? R.color.CCCCCC : R.color.black));
    }
  }
}
