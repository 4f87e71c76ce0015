/* Stand-in for Fabric Answers' com.crashlytics.android.answers.LoginEvent (builder only, not sent). */
package com.crashlytics.android.answers;

public class LoginEvent {
    public LoginEvent putMethod(String method) {
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        return this;
    }
}
