/*
 * Shows the mates fragment for one movie and date, with the date and movie title in the toolbar.
 * The root id and date come from the saved state when the activity is recreated, otherwise from
 * the intent, and onSaveInstanceState stores them again. The activity closes if no root id is
 * found. Stored mates are deleted when the activity is created and again when it is destroyed;
 * getMovieDate and getMovieRootId expose the two values.
 */
package us.talvotix.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

import us.talvotix.Activities.Fragments.ContentMates;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.MoviesModel;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

public class SelectedMatesActivity extends AppCompatActivity {

    private long movieDate;
    private String movieRootId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate to apply to the inflated views.
        TalvoTixSystem system = TalvoTixSystem.getInstance();
        setTheme(system.chooseTheme());

        super.onCreate(savedInstanceState);

        system.setTaskDescription(this);

        setContentView(R.layout.activity_selected_mates);

        // Each screen starts with no stored mates; onDestroy clears them again.
        MatesModel.deleteAll();

        // Saved state is read first, so a recreated activity keeps its movie and date.
        if (savedInstanceState != null) {
            movieDate = savedInstanceState.getLong("DATE_FOR_FILM");
            movieRootId = savedInstanceState.getString("ROOT_ID");
        } else if (getIntent() != null) {
            try {
                movieRootId = getIntent().getStringExtra("ROOT_ID");
                // Without a date extra the current time is used.
                movieDate = getIntent().getLongExtra("DATE_FOR_FILM", System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TalvoTix_LOG", "SelectedMatesActivity.class -> error -> " + e.getMessage());
                finish();
            }
        } else {
            finish();
        }

        // finish() does not return, so onCreate returns itself before initUi.
        if (TextUtils.isEmpty(movieRootId)) {
            finish();
            return;
        }

        initUi ();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("ROOT_ID", movieRootId);
        outState.putLong("DATE_FOR_FILM", movieDate);

        super.onSaveInstanceState(outState);
    }

    private void initUi() {

        // The month abbreviation and day are formatted in the US locale and put before the movie
        // title; getByRootId's result is used directly, so a movie with this root id must be
        // stored.
        String dateText = new SimpleDateFormat("MMM d", Locale.US).format(movieDate);
        String movieTitle = MoviesModel.getByRootId(movieRootId).getTitleMovie();
        String title = dateText + ": " + movieTitle;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        // replace keeps a single fragment in the container.
        ContentMates contentMates = new ContentMates();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, contentMates)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue;

        switch (item.getItemId()) {
            // The toolbar's up arrow just closes the activity.
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    public long getMovieDate() {
        return movieDate;
    }

    public String getMovieRootId() {
        return movieRootId;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MatesModel.deleteAll();
    }
}
