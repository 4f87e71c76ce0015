/* Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResult. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Has no getLocationSettingsStates, unlike Play services.
 */
public final class LocationSettingsResult {
    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
