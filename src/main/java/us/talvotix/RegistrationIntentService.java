/*
 * Fetches the GCM token for the app's sender ID on the IntentService worker thread, saves it on
 * the current UserModel and posts a "GCM_UPDATE_TOKEN" event carrying it; any exception posts
 * "GCM_ERROR" instead.
 */
package us.talvotix;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import de.greenrobot.event.EventBus;

import us.talvotix.Database.UserModel;
import us.talvotix.Utils.MessageEvent;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "us.talvotix";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Locking on the shared TAG constant keeps concurrent token fetches and saves within
			// the process from interleaving.
			synchronized (TAG) {
				InstanceID instanceID = InstanceID.getInstance(this);
				String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
						GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

				// save token
				UserModel userModel = UserModel.getCurrentUserModel();
				userModel.setGcmToken(token);
				userModel.save();

				// notify listeners about the new token
				EventBus.getDefault().post(new MessageEvent("GCM_UPDATE_TOKEN", token));
			}

		} catch (Exception e) {
			EventBus.getDefault().post(new MessageEvent("GCM_ERROR"));
		}
	}
}
