/* Stand-in for Fabric Answers (com.crashlytics.android.answers.Answers): accepts events, sends nothing. */
package com.crashlytics.android.answers;

/**
 * Unlike Answers, every log method here discards its event.
 */
public final class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }

    public void logLogin(LoginEvent event) {
    }
}
