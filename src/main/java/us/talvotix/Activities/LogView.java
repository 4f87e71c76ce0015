/*
 * Shows the log entries in a list, scrolled to the last item once they have loaded. onCreate sets
 * the theme and toolbar, then getAdapter builds a LogAdapter on an RxJava io thread and hands it
 * to the main thread. The Subscription is kept for onDestroy. While loading, showProgress hides
 * the list behind an overlay that blocks touches; a failure shows a toast with the exception
 * message and closes the screen.
 */
package us.talvotix.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import us.talvotix.Adapters.LogAdapter;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

public class LogView extends AppCompatActivity
{
	private RecyclerView recyclerView;
	private RelativeLayout rlProgress;
	// The log loading, ended in onDestroy so a closed screen gets no callbacks.
	private Subscription subscription;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so the views inflated afterward use it.
		setTheme(TalvoTixSystem.getInstance().chooseTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_view);

		initUI();
		getAdapter();
	}


	private void initUI()
	{
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			String title = getString(R.string.log_view);
			title = title.toUpperCase();
			getSupportActionBar().setTitle(title);
		}

		rlProgress = (RelativeLayout) findViewById(R.id.rlProgress);
		// Returning true consumes every touch, so nothing beneath the overlay can be reached while
		// it shows.
		rlProgress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this);
		recyclerLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(recyclerLayoutManager);
		// The second argument tells the divider whether the black theme is the active one.
		recyclerView.addItemDecoration(new TalvoTixSystem.Divider(this, TalvoTixSystem.getInstance().chooseTheme() == R.style.AppTheme_BlackTheme));
	}


	/**
	 * Swaps the overlay and the list: true shows the overlay and removes the list, and false does
	 * the reverse.
	 */
	private void showProgress(boolean isProgress)
	{
		int visibility_progress = isProgress ? View.VISIBLE : View.GONE;
		rlProgress.setVisibility(visibility_progress);
		recyclerView.setVisibility(!isProgress ? View.VISIBLE : View.GONE);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()){

			case android.R.id.home:
				finish();
				return true;

			default: return super.onOptionsItemSelected(item);
		}
	}


	//начинаем получение и обработку информации в отдельном потоке
	private void getAdapter()
	{
		showProgress(true);

		Observable<LogAdapter> observable = Observable.create(new Observable.OnSubscribe() {
			@Override
			public void call(Object objSubscriber) {
				Subscriber<? super LogAdapter> subscriber = (Subscriber) objSubscriber;

				// An exception while building the adapter is passed to onError instead of being
				// thrown on the io thread.
				if (!subscriber.isUnsubscribed()) {
					try{
						LogAdapter adapter = new LogAdapter();
						subscriber.onNext(adapter);
						subscriber.onCompleted();
					}
					catch (Exception ex) {
						subscriber.onError(ex);
					}
				}
			}
		});

		Subscriber<LogAdapter> subscriber = new Subscriber<LogAdapter>() {
			@Override
			public void onCompleted()
			{

			}


			@Override
			public void onError(Throwable e)
			{
				showProgress(false);
				Toast.makeText(LogView.this, getString(R.string.unknown_error) + " Message: " + e.getMessage(), Toast.LENGTH_LONG).show();
				finish();
			}


			@Override
			public void onNext(LogAdapter adapter) {
				recyclerView.setAdapter(adapter);
				// Jumps to the last item; 50 entries, for example, scroll to position 49.
				recyclerView.scrollToPosition(adapter.getItemCount()-1);
				showProgress(false);
			}
		};

		// The adapter is built on the io scheduler and its results arrive on the main thread,
		// where the views are updated.
		subscription = observable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (subscription != null) subscription.unsubscribe();
	}
}
