/*
 * Callback for a server request, receiving a status code, success flag and message.
 */
package us.talvotix.Interfaces;

public interface RequestCallback {

    void afterServerResponse(int statusCode, boolean success, String message);
}
