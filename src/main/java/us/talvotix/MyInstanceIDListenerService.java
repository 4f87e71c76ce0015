package us.talvotix;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * This event uses "RegistrationIntentService" to update the token of the device.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

	/**
	 * Starts the service that gets the GCM Token
	 */
	@Override
	public void onTokenRefresh() {
		// Token fetching runs in RegistrationIntentService, which does its work off the main
		// thread.
		Intent intent = new Intent(MyInstanceIDListenerService.this, RegistrationIntentService.class);
		startService(intent);
	}
}
