/* Stand-in for Google Play services' com.google.android.gms.auth.api.Auth (only the sign-in API token). */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    private Auth() {
    }
}
