/* Stand-in for Fabric Answers' com.crashlytics.android.answers.ContentViewEvent (builder only, not sent). */
package com.crashlytics.android.answers;

public class ContentViewEvent {
    public ContentViewEvent putContentName(String contentName) {
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        return this;
    }
}
