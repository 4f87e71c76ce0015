/* Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions (no options). */
package com.google.android.gms.auth.api.signin;

/**
 * Unlike Play services, Builder ignores the options given and carries none.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
