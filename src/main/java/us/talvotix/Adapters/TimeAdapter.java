/*
 * Lists the showtimes of one theatre for a rootId, date and format, one row per showtime showing
 * its time. The constructor turns the theatre name into an id and queries the matching showtimes
 * once. getView then styles each row by whether it has a ticket URL and routes the ticket button
 * to showTicketBuy. That method logs an Answers content view and either opens BuyTicket with the
 * URL or shows a toast.
 */
package us.talvotix.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.util.ArrayList;

import us.talvotix.Activities.BuyTicket;
import us.talvotix.Database.Constants;
import us.talvotix.Database.ShowtimesModel;
import us.talvotix.Database.TheatresModel;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

/**
 * Adapter listing the showtimes of a theatre for a given date and format
 */
public class TimeAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Loaded once in the constructor and never changed, so getCount stays fixed for the adapter's
     * life.
     */
    private final ArrayList<ShowtimesModel> showtimesModels;

    public TimeAdapter(Activity activity, String rootId, String dateForQuery, String theatreName, String format) {
        this.activity = activity;
        // The theatre is matched by name here, while the showtime query itself takes the resulting
        // id.
        String theatreId = TheatresModel.getTheatreFromName(theatreName);
        this.showtimesModels = ShowtimesModel.getShowTimesInTheatreForFormat(theatreId,
                                                                             rootId,
                                                                             dateForQuery,
                                                                             format);
    }

    @Override
    public int getCount() {
        return showtimesModels.size();
    }

    @Override
    public ShowtimesModel getItem(int position) {
        return showtimesModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        if (convertView == null) {
            // With a null parent, the layout_ attributes on the item layout's root are not applied
            // to the row.
            view = activity.getLayoutInflater().inflate(R.layout.item_time, null);
            viewHolder = new ViewHolder();
            viewHolder.tvTime = (TextView) view.findViewById(R.id.tvTime);
            viewHolder.ib_Ticket = (ImageButton) view.findViewById(R.id.ib_Ticket);
            viewHolder.llItemTime = (LinearLayout) view.findViewById(R.id.llItemTime);

            view.setTag(viewHolder);
        } else viewHolder = (ViewHolder) view.getTag();

        viewHolder.tvTime.setText(this.getItem(position).getTime());

        // Rows with a ticket URL get the orange background and a clickable row; rows without one
        // get an empty-style background chosen by the default sex.
        if (!TextUtils.isEmpty(getItem(position).getTicketUrl())) {
            viewHolder.llItemTime.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_orange_gray_on));
            viewHolder.llItemTime.setClickable(true);
            // showTicketBuy checks the URL again and shows a toast when it is empty.
            viewHolder.ib_Ticket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTicketBuy(position);
                }
            });
        } else {
            // A recycled button gets this row's listener too, which shows the no-ticket toast.
            viewHolder.ib_Ticket.setOnClickListener(v -> showTicketBuy(position));
            viewHolder.llItemTime.setClickable(false);
            viewHolder.llItemTime.setBackgroundDrawable(
                    (Constants.SEX.MAN.equals(TalvoTixSystem.getInstance().getDefaultSex())) ?
                            activity.getResources().getDrawable(R.drawable.button_item_showtime_empty_man) :
                            activity.getResources().getDrawable(R.drawable.button_item_showtime_empty_woman));
        }

        return view;
    }

    /**
     * Re-reads the URL from the item at tap time. The Answers event is logged on every tap,
     * including rows with no ticket URL, before the empty check picks the toast or the BuyTicket
     * screen.
     */
    private void showTicketBuy(int position) {
        String loadUrl = getItem(position).getTicketUrl();

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Viewed Movie Tickets")
                .putContentType("Movies")
                .putContentId("movies-03"));

        if(TextUtils.isEmpty(loadUrl))
            TalvoTixSystem.getInstance().showToast(activity.getResources().getString(R.string.not_possible_buy_ticket), Toast.LENGTH_SHORT);
        else {
            Intent intent = new Intent(activity, BuyTicket.class);
            // BuyTicket receives the link under the TICKET_URL extra.
            intent.putExtra("TICKET_URL", loadUrl);
            activity.startActivity(intent);
        }
    }

    /**
     * Holds a row's views so each inflated row is searched only once.
     */
    private class ViewHolder{
        private TextView tvTime;
        private ImageButton ib_Ticket;
        private LinearLayout llItemTime;
    }
}
