/* Stand-in for the Facebook SDK's com.facebook.AccessToken: the current token of the local signed-in user. */
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken sCurrent;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
        FacebookSdk.store(accessToken);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
