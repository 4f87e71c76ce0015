/*
 * Shows a ticket purchase page in a WebView for the URL passed as the "TICKET_URL" intent extra.
 * onCreate sets up the toolbar, binds the views and then starts loading, in that order because
 * loading uses the bound views. A progress bar stands in for the WebView until the page finishes.
 * onResume re-checks system state and connectivity, then colors the backgrounds by the user's
 * default sex.
 */
package us.talvotix.Activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

public class BuyTicket extends AppCompatActivity {

	private Resources res;
	private TalvoTixSystem system;

	private WebView web_view;
	private ProgressBar progress_bar;
	private RelativeLayout rlBase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_ticket_activity);

		// init System
		system = TalvoTixSystem.getInstance();
		system.setTaskDescription(this);

		// get Resources
		res = getResources();

		setToolbar();
		initUI();
		startLoading();
	}

	private void setToolbar() {
		// get Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			String title = (String) getSupportActionBar().getTitle();
			// The toolbar title is shown upper-cased, and a null title becomes an empty string.
			getSupportActionBar().setTitle(title != null ? title.toUpperCase() : "");
		}
	}

	private void initUI() {
		web_view = (WebView) findViewById(R.id.web_view);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		rlBase = (RelativeLayout) findViewById(R.id.rlBase);
	}

	private void setColors() {
		UserModel userModel = UserModel.getCurrentUserModel();
		// Runs from onResume, after onCreate has bound web_view and rlBase; any sex other than MAN
		// gets the woman background.
		if (Constants.SEX.MAN == userModel.getDefaultSex()) {
			web_view.setBackgroundDrawable(res.getDrawable(R.color.man_movie_item_background));
			rlBase.setBackgroundDrawable(res.getDrawable(R.color.man_movie_item_background));
		} else {
			web_view.setBackgroundDrawable(res.getDrawable(R.color.woman_background));
			rlBase.setBackgroundDrawable(res.getDrawable(R.color.woman_background));
		}
	}

	private void startLoading() {
		String TICKET_URL = null;

		if (getIntent() != null) {
			// get ticket url from intent
			TICKET_URL = getIntent().getStringExtra("TICKET_URL"); // = ticket_url from "Showtime" item

		}

		// With no extra, or no intent, nothing is loaded and both views keep their layout
		// visibility.
		if (TICKET_URL != null) {

			// progress bar
			progress_bar.setVisibility(View.VISIBLE);
			web_view.setVisibility(View.GONE);

			// open web view
			web_view.setWebChromeClient(new WebChromeClient());
			// A plain WebViewClient keeps page navigation inside this WebView, and JavaScript is
			// enabled for the purchase page.
			web_view.setWebViewClient(new WebViewClient());
			WebSettings webSettings = web_view.getSettings();
			webSettings.setJavaScriptEnabled(true);
			web_view.loadUrl(TICKET_URL);

			// This client replaces the one set above, so its onPageFinished is the one that swaps
			// the progress bar for the page.
			web_view.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					progress_bar.setVisibility(View.GONE);
					web_view.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// init System
		system = TalvoTixSystem.getInstance();
		// A null system context means the singleton lost its setup, so it is initialized again
		// from this activity.
		if (system.getSystemContext() == null) {
			system = TalvoTixSystem.firstSystemInit(BuyTicket.this);
		}

		// check internet connection
		system.returnToLoginScreenIfNoInternet(BuyTicket.this);

		setColors();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow just finishes the activity.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
