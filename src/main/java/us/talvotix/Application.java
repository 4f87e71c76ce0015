/*
 * Sets up the app process: registers the database models with ActiveAndroid, opens the database,
 * starts Crashlytics through Fabric, initializes the TalvoTixSystem singleton and then writes
 * default filter values onto the current user record. The filter step must come last because it
 * reads and saves a UserModel, which needs the database already initialized.
 */
package us.talvotix;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.DatesModel;
import us.talvotix.Database.LogModel;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.MatesMoviesModel;
import us.talvotix.Database.MoviesModel;
import us.talvotix.Database.PictureModel;
import us.talvotix.Database.RecentlyViewedMates;
import us.talvotix.Database.ShowtimesModel;
import us.talvotix.Database.TheatresModel;
import us.talvotix.Database.UserModel;
import us.talvotix.Utils.TalvoTixSystem;

/**
 * STEPS:
 * 1. onCreate()
 * 2. setDefaultFilter()
 */
public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("TalvoTix_LOG", "Application.class -> onCreate()");

		// init Application Context
		Context context = getApplicationContext();

		// init ActiveAndroid
		Configuration.Builder config = new Configuration.Builder(this);
		// Each model class is added before initialize builds the configuration for database
		// "mm_db_1.db" at version 1.
		config.addModelClass(DatesModel.class);
		config.addModelClass(MatesModel.class);
		config.addModelClass(MatesMoviesModel.class);
		config.addModelClass(MoviesModel.class);
		config.addModelClass(ShowtimesModel.class);
		config.addModelClass(TheatresModel.class);
		config.addModelClass(UserModel.class);
		config.addModelClass(PictureModel.class);
		config.addModelClass(ChatMessageModel.class);
		config.addModelClass(MatesFromChat.class);
		config.addModelClass(RecentlyViewedMates.class);
		config.addModelClass(LogModel.class);
		config.setDatabaseVersion(1);
		config.setDatabaseName("mm_db_1.db");
		ActiveAndroid.initialize(config.create());

		// set Crashlytics
		Fabric fabric = new Fabric
				.Builder(this)
				.kits(new Crashlytics())
				.debuggable(BuildConfig.DEBUG)
				.build();
		Fabric.with(fabric);

		// init System information
		TalvoTixSystem.firstSystemInit(context);

		// Called only after ActiveAndroid and the system singleton are initialized.
		setDefaultFilter();
	}

	/**
	 * Filters for the Map:
	 * 		ageMin		= 18
	 * 		ageMax		= 60
	 * 		distance	= 30
	 * 		gender		= both (empty)
	 */
	private void setDefaultFilter() {
		// Zero, or null for gender, marks a value that was never set: a stored max age of 0
		// becomes 60, while a stored 45 is kept.
		UserModel userModel = UserModel.getCurrentUserModel();
		if (userModel.getFilterMaxAge() == 0) {
			userModel.setFilterMaxAge(60);
		}
		if (userModel.getFilterMinAge() == 0) {
			userModel.setFilterMinAge(18);
		}
		if (userModel.getFilterDistance() == 0f) {
			userModel.setFilterDistance(30.0);
		}
		if (userModel.getFilterGender() == null) {
			userModel.setFilterGender("");
		}
		// Unlike the filters, the chat URL and update time are overwritten from BuildConfig on
		// every launch, and the single save below persists all changes.
		userModel.setChatUrl(BuildConfig.CHAT_SERVER);
		userModel.setUpdateTime(BuildConfig.UPDATE_TIME);
		userModel.save();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The memory callbacks only log; nothing is released here.
		Log.d("TalvoTix_LOG", "Application.class -> onLowMemory()");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.d("TalvoTix_LOG", "Application.class -> onTrimMemory()");
	}

	@Override
	public Resources getResources() {
		return super.getResources();
	}
}
