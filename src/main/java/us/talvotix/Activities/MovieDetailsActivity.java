/*
 * Shows one movie for one day: its poster, cast, run time, description, showtimes and interested
 * count, and lets the user mark interest, see mates or open a trailer. onCreate reads a movie root
 * id and a day in epoch millis from the intent or saved state and loads the MoviesModel. In
 * portrait it then fills and wires the views; in landscape it only shows a placeholder background.
 * Each onResume runs LocalData to build the showtimes list from stored rows. When that list is
 * empty it asks Calls for the day, waits for a "PARSED_SHOWTIMES_FOR_DATE" EventBus message, and
 * then runs RemoteData to rebuild the list and refresh the views.
 */
package us.talvotix.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import us.talvotix.Activities.Dialogs.ViewMatesFromMovieDetails;
import us.talvotix.Adapters.MovieTimesAdapter;
import us.talvotix.Database.Constants;
import us.talvotix.Database.DatesModel;
import us.talvotix.Database.MoviesModel;
import us.talvotix.Database.ShowtimesModel;
import us.talvotix.Interfaces.IViewMatesDialogListener;
import us.talvotix.R;
import us.talvotix.Retrofit.Calls;
import us.talvotix.Utils.ImageLoaderSystem;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;
import us.talvotix.Utils.Tooltip;
import us.talvotix.Utils.WidgetStaticListView;

/**
 * Implements IViewMatesDialogListener so the mates dialog opened from the interested count can
 * report its positive button back here.
 */
public class MovieDetailsActivity extends AppCompatActivity implements IViewMatesDialogListener {

    private TextView tvTitleFilm, tvActors, tvPeopleCount, tvWatch,
            tvInformationContent, tvInformationTitle, tvTitleMovieDetails, tvButtonTitle;
    private ImageView ivPosterFilm, ivActors, ivWatch, ivIconPeople,
            ivShadowInterested, ivButtonInterested, icFandango, ivDummyBackground;
    private Activity activity;
    private ImageButton ibInterested, btnYoutube;
    private ExpandableTextView expandableRootView;
    private WidgetStaticListView showTimesListView;
    /**
     * Holds the current remote pass; onEvent replaces it once it has finished, because an
     * AsyncTask instance cannot be executed twice.
     */
    private RemoteData remoteDataAdapter;
    /**
     * Formats the day shown in the showtimes header in US English, so a date in March 5 reads "Mar
     * 5".
     */
    private SimpleDateFormat simpleDateFormat_forDay = new SimpleDateFormat("MMM d", Locale.US);
    /**
     * Shared day format used as the key for ShowtimesModel and DatesModel rows, so both this
     * activity and setInterested build matching keys.
     */
    private static final SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();
    /**
     * The chosen day in epoch millis; -1 marks it as missing, and with a missing value the
     * activity finishes.
     */
    private long date;
    private String rootId;
    private MoviesModel moviesModel;
    private ScrollView scrollViewContent;
    private RelativeLayout rlContentMovieDetails;
    private TalvoTixSystem system;
    private ProgressBar progress_bar, progress_bar_ShowTimes;
    /**
     * Bundle keys under which rootId and date survive recreation.
     */
    private static final String MOVIE_ROOT_ID = "MOVIE_ROOT_ID";
    private static final String MOVIE_DATE = "MOVIE_DATE";
    private RelativeLayout rlToolTip;
    private Tooltip mTooltip;
    /**
     * Set by setValues when people are interested and the tooltip was never shown; onResume reads
     * it once and clears it.
     */
    private boolean isNeedToShowTooltip = false;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May call finish and leave moviesModel null, which the check below catches before any
        // view is touched.
        setSystem(savedInstanceState);
        // Without a movie to show the screen closes, and onCreate stops with it.
        if (isFinishing() || moviesModel == null) {
            finish();
            return;
        }
        initUI();

        // In landscape neither the listeners nor the values are set, so the buttons stay inert and
        // only the placeholder background is visible.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ivDummyBackground.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
        if (!isLandscape) {
            setColors(this.getResources());
            setListeners();
            setValues();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving both values lets a recreation that has no intent extras restore the same movie
        // and day through setSystem.
        outState.putString(MOVIE_ROOT_ID, rootId);
        outState.putLong(MOVIE_DATE, date);
        super.onSaveInstanceState(outState);
    }

    private void setSystem(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        rootId = intent.getStringExtra("DETAILS_FOR_FILM");
        date = intent.getLongExtra("DATE_FOR_FILM", -1);
        // Saved state is used only when both extras are absent; if the intent has a root id but no
        // date, the saved values are ignored and the activity finishes.
        if (TextUtils.isEmpty(rootId) && date == -1 && savedInstanceState != null) {
            rootId = savedInstanceState.getString(MOVIE_ROOT_ID, null);
            date = savedInstanceState.getLong(MOVIE_DATE, -1);
        }
        // finish() does not stop a method: this one returns before the lookup, and onCreate
        // before initUI.
        if (TextUtils.isEmpty(rootId) || date == -1) {
            finish();
            return;
        }
        activity = MovieDetailsActivity.this;
        // The model is looked up by root id; a null result makes onCreate finish the activity.
        moviesModel = MoviesModel.getByRootId(rootId);
        remoteDataAdapter = new RemoteData();
        // The layout must be set here, before initUI looks up any view.
        setContentView(R.layout.activity_movie_details);
        system = TalvoTixSystem.getInstance();
        system.setTaskDescription(MovieDetailsActivity.this);
        imageLoader = ImageLoaderSystem.getInstance();
    }

    private void initUI() {
        String titleActionBar = moviesModel.getTitleMovie();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(titleActionBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title is read back from the action bar and shown in upper case; a null title
            // becomes an empty string.
            String title = (String) this.getSupportActionBar().getTitle();
            getSupportActionBar().setTitle(title != null ? title.toUpperCase() : "");
        }

        ivPosterFilm = (ImageView) findViewById(R.id.ivPoster);
        showTimesListView = (WidgetStaticListView) findViewById(R.id.wsListView);
        scrollViewContent = (ScrollView) findViewById(R.id.scrollViewContent);
        rlContentMovieDetails = (RelativeLayout) findViewById(R.id.rlContentMovieDetails);
        tvTitleFilm = (TextView) findViewById(R.id.tvTitleFilm);
        ivActors = (ImageView) findViewById(R.id.ivActors);
        ivWatch = (ImageView) findViewById(R.id.ivWatch);
        ivIconPeople = (ImageView) findViewById(R.id.ivIconPeople);
        tvActors = (TextView) findViewById(R.id.tvActors);
        tvInformationTitle = (TextView) findViewById(R.id.tvInformationTitle);
        // The inner text view of the expandable view is kept only so setColors can tint the
        // description.
        tvInformationContent = (TextView) findViewById(R.id.expand_text_view).findViewById(R.id.expandable_text);
        expandableRootView = (ExpandableTextView) findViewById(R.id.expand_text_view);
        tvTitleMovieDetails = (TextView) findViewById(R.id.tvTitleMovieDetails);
        tvPeopleCount = (TextView) findViewById(R.id.tvPeopleCount);
        tvButtonTitle = (TextView) findViewById(R.id.tvButtonTitle);
        tvWatch = (TextView) findViewById(R.id.tvWatch);
        ibInterested = (ImageButton) findViewById(R.id.ibInterested);
        btnYoutube = (ImageButton) findViewById(R.id.btnYoutube);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        progress_bar_ShowTimes = (ProgressBar) findViewById(R.id.progress_bar_ShowTimes);
        ivShadowInterested = (ImageView) findViewById(R.id.ivShadowInterested);
        ivButtonInterested = (ImageView) findViewById(R.id.ivButtonInterested);
        icFandango = (ImageView) findViewById(R.id.icFandango);
        ivDummyBackground = (ImageView) findViewById(R.id.ivDummyBackground);
        rlToolTip = (RelativeLayout) findViewById(R.id.rlToolTip);
    }

    private void setListeners() {
        // A tap marks interest for this one day; a long tap opens the confirmation dialog that
        // toggles interest beyond this day.
        ibInterested.setOnClickListener(view -> setInterested(rootId, date));
        ibInterested.setOnLongClickListener(view -> {
            interestedForAllTime();
            return true;
        });
        btnYoutube.setOnClickListener(view -> {
            // With no trailer uri the tap does nothing, although setValues already hides the
            // button in that case.
            if (moviesModel != null && !TextUtils.isEmpty(moviesModel.getTrailerUri())) {
                YoutubeActivity.setAllCounterToNull();
                Intent youtube = new Intent(MovieDetailsActivity.this, YoutubeActivity.class);
                // With NO_HISTORY the trailer activity leaves the back stack as soon as the user
                // navigates away from it.
                youtube.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                youtube.putExtra("TRAILER_URI", moviesModel.getTrailerUri());
                startActivity(youtube);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setColors(Resources res) {
        // Any value other than MAN, including null, gets the light theme, because equals is called
        // on the constant.
        if (Constants.SEX.MAN.equals(system.getDefaultSex())) {
            showTimesListView.setBackgroundDrawable(res.getDrawable(R.color.man_movie_details_background));
            rlContentMovieDetails.setBackgroundDrawable(res.getDrawable(R.color.man_movie_details_background));
            scrollViewContent.setBackgroundDrawable(res.getDrawable(R.color.man_movie_details_background));

            tvTitleFilm.setTextColor(res.getColor(R.color.CCCCCC));
            tvButtonTitle.setTextColor(res.getColor(R.color.CCCCCC));
            tvActors.setTextColor(res.getColor(R.color.CCCCCC));
            tvPeopleCount.setTextColor(res.getColor(R.color.CCCCCC));
            tvWatch.setTextColor(res.getColor(R.color.CCCCCC));
            tvInformationTitle.setTextColor(res.getColor(R.color.CCCCCC));
            tvInformationContent.setTextColor(res.getColor(R.color._999999));
            tvTitleMovieDetails.setTextColor(res.getColor(R.color.CCCCCC));

            ivActors.setImageDrawable(res.getDrawable(R.drawable.ic_stars_light));
            ivIconPeople.setImageDrawable(res.getDrawable(R.drawable.icon_people_white));
            ivWatch.setImageDrawable(res.getDrawable(R.drawable.icon_time_man));
            icFandango.setImageDrawable(res.getDrawable(R.drawable.fandango_dark));
        } else {
            showTimesListView.setBackgroundDrawable(res.getDrawable(R.color.woman_background));
            rlContentMovieDetails.setBackgroundDrawable(res.getDrawable(R.color.woman_background));
            scrollViewContent.setBackgroundDrawable(res.getDrawable(R.color.woman_background));

            tvTitleFilm.setTextColor(res.getColor(R.color._333333));
            tvActors.setTextColor(res.getColor(R.color._666666));
            tvButtonTitle.setTextColor(res.getColor(R.color._666666));
            tvPeopleCount.setTextColor(res.getColor(R.color._666666));
            tvWatch.setTextColor(res.getColor(R.color._666666));
            tvInformationTitle.setTextColor(res.getColor(R.color._333333));
            tvInformationContent.setTextColor(res.getColor(R.color._666666));
            tvTitleMovieDetails.setTextColor(res.getColor(R.color._333333));

            ivActors.setImageDrawable(res.getDrawable(R.drawable.ic_stars_dark));
            ivIconPeople.setImageDrawable(res.getDrawable(R.drawable.icon_people_darker_gray));
            ivWatch.setImageDrawable(res.getDrawable(R.drawable.icon_time_woman));
            icFandango.setImageDrawable(res.getDrawable(R.drawable.fandango_light));
        }
    }

    @Override
    public void onBackPressed() {
        // Back deletes the stored showtimes rows for this day and movie; it runs only with a root
        // id and a positive date, and the toolbar's up arrow reaches it too.
        if (!TextUtils.isEmpty(rootId) && date > 0) {
            ShowtimesModel.deleteDate(simpleDateFormat.format(date), rootId);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // When the shared system has lost its context, it is initialised again with the
        // application context before it is used.
        if (system.getSystemContext() == null) {
            system = TalvoTixSystem.firstSystemInit(getApplicationContext());
        }
        system.returnToLoginScreenIfNoInternet(this);
        // Registration is paired with the unregister in onPause, so onEvent only receives messages
        // while the screen is in the foreground.
        EventBus.getDefault().register(this);
        super.onResume();
        // The tooltip appears at most once per flag set: the flag is cleared here, and in that
        // case the local showtimes load starts only after the 600 ms delay, together with the
        // tooltip.
        if (isNeedToShowTooltip) {
            isNeedToShowTooltip = false;
            mTooltip = new Tooltip(rlToolTip);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                mTooltip.show();
                // executeParallel uses the thread pool, so this load does not wait behind other
                // serially executed AsyncTasks such as RemoteData.
                AsyncTaskCompat.executeParallel(new LocalData(), MovieDetailsActivity.this);
            }, 600);
        } else {
            AsyncTaskCompat.executeParallel(new LocalData(), MovieDetailsActivity.this);
        }
    }

    private void setValues() {
        // The analytics event is logged on every setValues call, which includes each completed
        // RemoteData pass.
        Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName("Viewed Movie Details")
                        .putContentType("Movies")
                        .putContentId("movies-02")
        );

        tvTitleFilm.setText(moviesModel.getTitleMovie());
        tvWatch.setText(moviesModel.getRunTime());
        tvActors.setText(moviesModel.getTopCast());

        //setting of long description
        String description;
        // The description falls back from the long text to the short text and then to an empty
        // string.
        if (TextUtils.isEmpty(moviesModel.getLongDescription())) {
            if (TextUtils.isEmpty(moviesModel.getShortDescription())) {
                description = "";
            } else {
                description = moviesModel.getShortDescription();
            }
        } else {
            description = moviesModel.getLongDescription();
        }
        expandableRootView.setText(description);


        // rootId is taken again from the model, so later clicks and lookups use the model's own
        // id.
        rootId = moviesModel.getRootId();
        // The header is the movie_times string, then ": ", then the day, for example a date in
        // March 5 gives "…: Mar 5".
        tvTitleMovieDetails.setText(activity.getString(R.string.movie_times) + ": " + simpleDateFormat_forDay.format(new Date(date)));
        // The trailer button is hidden when the Play services check fails or the movie has no
        // trailer uri.
        btnYoutube.setVisibility(!system.checkGooglePlayServices(false, this)
                || TextUtils.isEmpty(moviesModel.getTrailerUri()) ? View.GONE : View.VISIBLE);

        String peopleCount;
        // The interested count comes from the DatesModel row keyed by the formatted day and the
        // root id.
        DatesModel datesModel = DatesModel.getModelForMovie(simpleDateFormat.format(new Date(date)), moviesModel.getRootId());
        // Without a DatesModel row nobody is interested, so the count is zero.
        peopleCount = datesModel == null ? "0" : String.valueOf(datesModel.getPeople());
        peopleCount += " " + activity.getString(R.string.interested);
        tvPeopleCount.setText(peopleCount);
        // The count becomes clickable only when at least one person is interested; with zero,
        // tapping it does nothing.
        if (datesModel != null && datesModel.getPeople() > 0) {
            if (!system.getStoreBox(this).isShowedTooltipMovieDetails()) {
                isNeedToShowTooltip = true;
            }
            // A tap first dismisses the tooltip and records it as shown. Then there are three
            // cases: already interested with the message seen opens the mates screen; message seen
            // but not interested marks interest first and then opens it; message never seen opens
            // the dialog, whose positive button comes back through
            // ViewMatesDialogListener_PositiveButton.
            tvPeopleCount.setOnClickListener(view -> {
                if (mTooltip != null) {
                    mTooltip.dismiss();
                    mTooltip = null;
                    isNeedToShowTooltip = false;
                    system.getStoreBox(MovieDetailsActivity.this).setShowedTooltipMovieDetails(true);
                }
                if (DatesModel.isMovieInterested(rootId, date) &&
                        (system.getStoreBox(MovieDetailsActivity.this).isShowedMessageInterested())) {
                    goToSelectedMatesActivity(rootId, date);
                } else if (system.getStoreBox(MovieDetailsActivity.this).isShowedMessageInterested()) {
                    setInterested(rootId, date);
                    goToSelectedMatesActivity(rootId, date);
                } else {
                    ViewMatesFromMovieDetails dialog = ViewMatesFromMovieDetails.getInstance(rootId, date);
                    dialog.show(getFragmentManager(), "dialog_view_mate");
                }
            });
        }

        if (!TextUtils.isEmpty(moviesModel.getImageUri())) {
            String imageUrl = moviesModel.getLargeImageUri();
            // The poster's progress bar shows while loading and is hidden on completion, failure
            // and cancellation alike, so it never stays stuck on screen.
            imageLoader.displayImage(imageUrl, ivPosterFilm, ImageLoaderSystem.getDisplayImageOptions(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progress_bar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progress_bar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progress_bar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progress_bar.setVisibility(View.GONE);
                }
            });
        }

        // The interested button is drawn from the stored state for this movie and day each time
        // the values are set.
        setButtonInterestedView(DatesModel.isMovieInterested(rootId, date));
    }

    /**
     * Confirms with the user before changing interest for this movie beyond the chosen day; the
     * dialog text depends on whether the day is already marked.
     */
    private void interestedForAllTime() {
        TalvoTixSystem.getInstance().returnToLoginScreenIfNoInternet(MovieDetailsActivity.this.activity);
        // A day with no dates row counts as not interested.
        boolean startValue = DatesModel.isMovieInterested(rootId, date);

        String title = "";
        String message = "";
        if (startValue) {
            title = activity.getResources().getString(R.string.not_interested_all_time);
            message = activity.getResources().getString(R.string.not_interested_all_time_message);
        } else {
            title = activity.getResources().getString(R.string.interested_all_time);
            message = activity.getResources().getString(R.string.interested_all_time_message);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.OK), (dialog, which) -> {
            // The button is redrawn from whatever setInterestedMovie returns, then tab icon 1 is
            // shown and the longer-range change is applied with the starting state.
            setButtonInterestedView(TalvoTixSystem.setInterestedMovie(rootId, date, false));
            MoviesActivity.setTabsIconVisible(1, true);
            TalvoTixSystem.setInterestedFor14days(rootId, startValue);
        });
        builder.setNegativeButton(activity.getString(R.string.CANCEL), (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        // The button colours are set only after show, because AlertDialog.getButton can return
        // null before the dialog has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(MovieDetailsActivity.this.getResources()
                .getColor(R.color.orange_accent));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(MovieDetailsActivity.this.getResources()
                .getColor(R.color.orange_accent));
    }

    /**
     * Interested shows the filled button and its shadow in white text. Otherwise the empty button
     * is shown, the shadow is made INVISIBLE so it keeps its layout space, and the title takes the
     * theme's grey.
     */
    private void setButtonInterestedView(boolean isInterested) {
        if (isInterested) {
            ivButtonInterested.setImageDrawable(getResources().getDrawable(R.drawable.button_full_ff6600));
            ivShadowInterested.setVisibility(View.VISIBLE);
            tvButtonTitle.setTextColor(getResources().getColor(R.color.white));
        } else {
            ivButtonInterested.setImageDrawable(getResources().getDrawable(R.drawable.button_empty_999999));
            ivShadowInterested.setVisibility(View.INVISIBLE);
            int color = system.getDefaultSex() == Constants.SEX.MAN ? getResources().getColor(R.color.CCCCCC) :
                    getResources().getColor(R.color._666666);
            tvButtonTitle.setTextColor(color);
        }
    }

    /**
     * GONE, rather than INVISIBLE, lets the showtimes list take the space of the bar once loading
     * ends.
     */
    private void setVisibleProgressBar(boolean setVisible) {
        if (setVisible) {
            progress_bar_ShowTimes.setVisibility(View.VISIBLE);
        } else {
            progress_bar_ShowTimes.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering after super.onPause means no showtimes message reaches a paused screen; a
        // reply that arrives then starts no RemoteData pass.
        EventBus.getDefault().unregister(this);
    }

    // This method will be called when a MessageEvent is posted
    public void onEvent(MessageEvent event) {
        // An AsyncTask instance runs only once, so a reply after a finished pass gets a new one;
        // a pass still waiting or running already covers the reply.
        if ("PARSED_SHOWTIMES_FOR_DATE".equals(event.message)) {
            if (remoteDataAdapter.getStatus() == AsyncTask.Status.FINISHED) {
                remoteDataAdapter = new RemoteData();
            }
            if (remoteDataAdapter.getStatus() == AsyncTask.Status.PENDING) {
                remoteDataAdapter.execute(MovieDetailsActivity.this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow behaves exactly like the back button, including the deletion of
        // stored showtimes.
        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Second pass, started only by onEvent after a server reply. It uses the serial execute,
     * builds the adapter in the background, and on the main thread sets the list and re-runs
     * setValues so the count and the interest state reflect the new data.
     */
    private class RemoteData extends AsyncTask<Activity, Void, MovieTimesAdapter> {
        private volatile boolean parsedResponse = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setVisibleProgressBar(true);
        }

        @Override
        protected MovieTimesAdapter doInBackground(Activity... params) {
            // Set on the worker thread once this remote pass runs.
            parsedResponse = true;
            // The adapter is built off the main thread from the activity, root id and day.
            return new MovieTimesAdapter(params[0], rootId, date);
        }

        @Override
        protected void onPostExecute(MovieTimesAdapter movieTimesAdapter) {
            super.onPostExecute(movieTimesAdapter);
            showTimesListView.setAdapter(movieTimesAdapter);
            // Re-running setValues also logs analytics again, resets the click listener on the
            // count and may set the tooltip flag again.
            setValues();
            setVisibleProgressBar(false);
        }
    }

    /**
     * First pass on every onResume; it builds the showtimes adapter from what is already stored
     * for this movie and day.
     */
    private class LocalData extends AsyncTask<Activity, Void, MovieTimesAdapter> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setVisibleProgressBar(true);
        }

        @Override
        protected MovieTimesAdapter doInBackground(Activity... params) {
            return new MovieTimesAdapter(params[0], rootId, date);
        }

        @Override
        protected void onPostExecute(MovieTimesAdapter movieTimesAdapter) {
            super.onPostExecute(movieTimesAdapter);
            // An empty result triggers a server request and leaves the progress bar on; for
            // example, the first visit to a day with no stored rows goes LocalData, then Calls,
            // then the event, then RemoteData, which finally hides the bar.
            if (movieTimesAdapter.getCount() == 0) {
                Calls.getInstance().getShowTimesForDate(new Date(date), rootId);
                setVisibleProgressBar(true);
            } else {
                showTimesListView.setAdapter(movieTimesAdapter);
                setVisibleProgressBar(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void ViewMatesDialogListener_PositiveButton(DialogInterface dialog, String movieRootId, long movieDate) {
        dialog.dismiss();
        system.getStoreBox(this).setShowedMessageInterested(true);
        if (!DatesModel.isMovieInterested(movieRootId, movieDate)) {
            setInterested(movieRootId, movieDate);
        }
        goToSelectedMatesActivity(movieRootId, movieDate);
    }

    private void setInterested(String movieRootId, long movieDate) {
        // The day is formatted with the same shared pattern used as the DatesModel key.
        String dateForFilm = Constants.getSimpleDateFormat().format(new Date(movieDate));
        // Interest is set through TalvoTixSystem with true, and the returned state drives the
        // button.
        boolean isInterested = TalvoTixSystem.setInterestedMovie(movieRootId, movieDate, true);
        setButtonInterestedView(isInterested);
        // Marks the mates list as needing a refresh, whatever the outcome.
        system.getStoreBox(MovieDetailsActivity.this).setNeedToUpdateMatesList(true);
        // Tab icon 1 is shown only when this user is now interested and other people are
        // interested for the same day; otherwise it is hidden.
        if (isInterested && DatesModel.isPeopleInterested(dateForFilm, movieRootId)) {
            MoviesActivity.setTabsIconVisible(1, true);
        } else {
            MoviesActivity.setTabsIconVisible(1, false);
        }
    }

    private void goToSelectedMatesActivity(String movieRootId, long movieDate) {
        // Passes the movie and the day as ROOT_ID and DATE_FOR_FILM to the mates screen, which is
        // started through the activity field that points to this activity.
        Intent intent = new Intent(MovieDetailsActivity.this, SelectedMatesActivity.class);
        intent.putExtra("ROOT_ID", movieRootId);
        intent.putExtra("DATE_FOR_FILM", movieDate);
        activity.startActivity(intent);
    }
}
