/* Stand-in for Fabric Answers' com.crashlytics.android.answers.SignUpEvent (builder only, not sent). */
package com.crashlytics.android.answers;

public class SignUpEvent {
    public SignUpEvent putMethod(String method) {
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }
}
