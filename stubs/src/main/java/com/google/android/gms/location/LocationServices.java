/* Stand-in for Google Play services' com.google.android.gms.location.LocationServices. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    /**
     * Typed Api<Void> here; Play services uses Api.ApiOptions.NoOptions.
     */
    public static final Api<Void> API = new Api<>();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
