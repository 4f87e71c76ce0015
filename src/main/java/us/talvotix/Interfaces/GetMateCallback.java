/*
 * Callback receiving a server response's success flag, error message and MatesModel.
 */
package us.talvotix.Interfaces;

import us.talvotix.Database.MatesModel;

public interface GetMateCallback {

    void afterServerResponse(boolean success, String errorMessage, MatesModel mate);
}
