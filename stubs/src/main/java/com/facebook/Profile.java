/* Stand-in for the Facebook SDK's com.facebook.Profile: the current profile (user id) of the local user. */
package com.facebook;

public final class Profile {
    private static volatile Profile sCurrent;
    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        sCurrent = profile;
    }

    public String getId() {
        return id;
    }
}
