/*
 * Lets the user pick contacts and send them invitations through a server call, behind a progress
 * layer that blocks touches. onCreate builds the toolbar, list and change listener, then
 * setAdapter builds the contacts adapter on an RxJava io thread and installs it on the main
 * thread. The adapter reports selection changes through mChangeListener, which shows or hides the
 * send action. The send action opens SendInviteDialog, whose positive button calls back here to
 * post the chosen contacts. The select and send actions cast and use the installed adapter, and
 * their menu items are only inflated once an adapter exists.
 */
package us.talvotix.Activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import us.talvotix.Activities.Dialogs.SendInviteDialog;
import us.talvotix.Adapters.InviteContactsAdapter;
import us.talvotix.Interfaces.IChangeListener;
import us.talvotix.Interfaces.ISendInviteDialogCallback;
import us.talvotix.R;
import us.talvotix.Retrofit.Calls;
import us.talvotix.Utils.TalvoTixSystem;

public class InviteActivity  extends AppCompatActivity implements ISendInviteDialogCallback
{
	private TalvoTixSystem system;

	private RecyclerView recyclerView;
	/**
	 * Progress overlay, shown while the adapter is built and while invitations are being sent.
	 */
	private RelativeLayout rlProgress;

	/**
	 * Menu handed over in onCreateOptionsMenu; it is null until then, so every use checks for null
	 * first.
	 */
	private Menu systemMenu;
	/**
	 * Passed to the adapter, which uses it to say whether the send action should be visible.
	 */
	private IChangeListener mChangeListener;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		system = TalvoTixSystem.getInstance();
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// use it.
		setTheme(system.chooseTheme());
		super.onCreate(savedInstanceState);
		system.setTaskDescription(this);
		setContentView(R.layout.invite_activity);

		initUi();
		setAdapter();
	}


	private void initUi()
	{
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			String title = getString(R.string.activity_invite_friends);
			title = title.toUpperCase();
			getSupportActionBar().setTitle(title);
		}

		//слой прогресса перехватывает все касания, чтобы блокировать контент под ним
		rlProgress = (RelativeLayout) findViewById(R.id.rlProgress);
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
		recyclerView.addItemDecoration(new TalvoTixSystem.Divider(this, system.chooseTheme() == R.style.AppTheme_BlackTheme));

		if (systemMenu != null)
			systemMenu.clear();

		mChangeListener = new IChangeListener() {
			@Override
			public void isChanged(boolean result)
			{
				// A result of true shows the send action and false hides it; changes that arrive
				// before any menu exists are dropped.
				if (systemMenu != null) {
					MenuItem menuItem = systemMenu.findItem(R.id.action_send);
					menuItem.setVisible(result);
				}
			}
		};
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		systemMenu = menu;
		// This covers loading that finished before the menu was created; the send action starts
		// hidden until a contact is chosen.
		if (recyclerView.getAdapter() != null) {
			getMenuInflater().inflate(R.menu.menu_invite, menu);
			menu.findItem(R.id.action_send).setVisible(false);
		}
		return true;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	/**
	 * Builds the contacts adapter off the main thread and keeps the list invisible under the
	 * progress layer until it is installed; onError shows an error toast and closes the screen.
	 */
	private void setAdapter()
	{
		showProgress(true);
		recyclerView.setVisibility(View.INVISIBLE);

		Observable<InviteContactsAdapter> observable = Observable.create(new Observable.OnSubscribe() {
			@Override
			public void call(Object objSubscriber)
			{
				Subscriber<? super InviteContactsAdapter> subscriber = (Subscriber) objSubscriber;
				// Skips building the adapter if the subscriber has already unsubscribed.
				if (!subscriber.isUnsubscribed()) {
					InviteContactsAdapter adapter = new InviteContactsAdapter(InviteActivity.this,mChangeListener);
					subscriber.onNext(adapter);
					subscriber.onCompleted();
				}
			}
		});

		Subscriber<InviteContactsAdapter> subscriberItem = new Subscriber<InviteContactsAdapter>() {
			@Override
			public void onCompleted()
			{

			}

			@Override
			public void onError(Throwable ex)
			{
				Toast.makeText(InviteActivity.this, getString(R.string.error_contact_list), Toast.LENGTH_LONG).show();
				finish();
			}

			@Override
			public void onNext(InviteContactsAdapter adapter)
			{
				// The menu is inflated here rather than in onCreateOptionsMenu, so the select and
				// send actions appear only once the contact list has loaded; a menu not created yet
				// gets them in onCreateOptionsMenu.
				if (systemMenu != null) {
					getMenuInflater().inflate(R.menu.menu_invite, systemMenu);
					MenuItem menuItem = systemMenu.findItem(R.id.action_send);
					menuItem.setVisible(false);
				}

				showProgress(false);
				recyclerView.setVisibility(View.VISIBLE);
				recyclerView.setAdapter(adapter);
			}
		};

		// subscribeOn runs the adapter construction on the io scheduler, and observeOn delivers
		// onNext and onError on the main thread, where views may be touched.
		observable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriberItem);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				return true;

			case R.id.action_select:
				// setAllChecked returns whether all contacts are now checked, and that result
				// picks the toast text.
				boolean isAllChecked = ((InviteContactsAdapter) recyclerView.getAdapter()).setAllChecked();
				String msg = isAllChecked ? getString(R.string.all_checked):getString(R.string.all_unchecked);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				return true;

			case R.id.action_send:
				showSendDialog();
				return true;

			default: return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Opens the confirmation dialog only when at least one contact is chosen and passes it the
	 * count; for example, 3 chosen contacts gives getInstance(3), while none shows a toast asking
	 * the user to choose someone.
	 */
	private void showSendDialog()
	{
		Map<String, String>chosenContacts = ((InviteContactsAdapter) recyclerView.getAdapter()).getChosenContacts();

		if (chosenContacts.size() > 0) {
			DialogFragment dialogFragment = SendInviteDialog.getInstance(chosenContacts.size());
			dialogFragment.show(getSupportFragmentManager(), "sendInviteDialog");
		} else
			Toast.makeText(this, getString(R.string.choose_someone), Toast.LENGTH_SHORT).show();
	}


	//подтверждена отправка приглашений на сервер
	@Override
	public void onSendDialogPositiveButton(AlertDialog dialog, boolean isIncognito)
	{
		showProgress(true);
		// The chosen contacts are read again at confirmation time rather than reused from when the
		// dialog was opened.
		Map<String, String>chosenContacts = ((InviteContactsAdapter) recyclerView.getAdapter()).getChosenContacts();
		sendInvitationsToServer(chosenContacts, isIncognito);
		dialog.dismiss();
	}


	//отмена отправки приглашений
	@Override
	public void onSendDialogNegativeButton(AlertDialog dialog)
	{
		dialog.dismiss();
	}


	/**
	 * Posts the chosen contacts and the incognito flag with Retrofit's asynchronous enqueue, then
	 * forwards the response code or the failure to a subscriber that hides the progress layer and
	 * shows the result on the main thread.
	 */
	private void sendInvitationsToServer(final Map<String, String> chosenContacts, final boolean isIncognito)
	{
		Observable<Integer> observable = Observable.create(new Observable.OnSubscribe() {
			@Override
			public void call(Object objSubscriber)
			{
				Subscriber<? super Integer> subscriber = (Subscriber) objSubscriber;

				if (!subscriber.isUnsubscribed()) {
					final Call<Void> call = Calls.getInstance().sendInvitations(isIncognito, chosenContacts);
					call.enqueue(new retrofit2.Callback<Void>() {
						@Override
						public void onResponse(Call<Void> call, Response<Void> response)
						{
							// Every HTTP response, error statuses included, arrives here as its
							// code; only failures to get any response reach onFailure.
							subscriber.onNext(response.code());
							subscriber.onCompleted();
						}


						@Override
						public void onFailure(Call<Void> call, Throwable t)
						{
							subscriber.onError(t);
						}
					});
				}
			}
		});

		Subscriber<Integer> subscriber = new Subscriber<Integer>() {
			@Override
			public void onCompleted()
			{

			}


			@Override
			public void onError(Throwable e)
			{
				showProgress(false);

				// A message containing "host" is shown as no connection with the server; any other
				// failure shows "Error " plus the message, so a null message gives "Error null".
				String msg = e.getMessage() != null && e.getMessage().contains("host") ?
						getString(R.string.no_connection_with_server) :
						"Error " + e.getMessage();

				Toast.makeText(InviteActivity.this, msg, Toast.LENGTH_LONG).show();
			}


			@Override
			public void onNext(Integer responseCode)
			{
				showProgress(false);

				// Only 200 counts as success; a 404, for example, shows the server error text
				// followed by " 404".
				String msg = responseCode == 200 ?
						getString(R.string.thank_for_sharing) :
						getString(R.string.server_returned_error) + " " + responseCode;

				Toast.makeText(InviteActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		};

		observable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);
	}


	private void showProgress(boolean isProgress)
	{
		// GONE rather than INVISIBLE, so the hidden overlay takes no layout space; the list's own
		// visibility is left to the callers.
		int visibility_progress = isProgress ? View.VISIBLE : View.GONE;
		rlProgress.setVisibility(visibility_progress);
	}


}
