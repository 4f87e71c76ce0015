/*
 * Converts one server mate record into a MatesModel in the background and hands it to a callback.
 * Constructing with a RestMates and a GetMateCallback starts a parallel MateParser at once, so no
 * separate execute call is needed. The parser copies profile fields and photo URIs into a new
 * MatesModel. It also saves a MatesMoviesModel link for each named movie not yet stored for that
 * social uid. The MatesModel itself is not saved here; it is only passed back through
 * afterServerResponse on the main thread.
 */
package us.talvotix.Retrofit;

import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;

import java.util.List;

import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.MatesMoviesModel;
import us.talvotix.Interfaces.GetMateCallback;
import us.talvotix.Interfaces.RequestCallback;

public class RestTempMate extends RestMates {
    private RestMates restMate;
    private GetMateCallback callback;

    /**
     * Passes list, callback and code straight to RestMates; the QueueManager argument is not
     * stored.
     */
    public RestTempMate(List<RestMates> restMatesList, QueueManager manager, RequestCallback requestCallback, int code) {
        super(restMatesList, requestCallback, code);
    }

    /**
     * Construction starts the parse immediately on the parallel executor, so callers only keep the
     * instance, not start it.
     */
    public RestTempMate(RestMates restTempMate, GetMateCallback callback) {
        // The list-based parent state is left empty, since this path works only from restMate and
        // callback.
        super(null, null, 0);
        this.restMate = restTempMate;
        this.callback = callback;
        AsyncTaskCompat.executeParallel(new MateParser(), (Void) null);
    }

    /**
     * Runs database lookups and saves for movie links off the main thread, then delivers the built
     * model on it.
     */
    private class MateParser extends AsyncTask<Void, Void, MatesModel> {
        @Override
        protected MatesModel doInBackground(Void... params) {
            MatesModel matesModel;
            // No source record yields a null model, and that null is still passed to the callback.
            if (restMate == null) {
                matesModel = null;
            } else {

                matesModel = new MatesModel();
                String facebook_uid = restMate.getFb_uid();
                matesModel.setMateSocialUid(facebook_uid);
                matesModel.setMateAge(restMate.getAge());
                matesModel.setMateGender(restMate.getGender());
                matesModel.setMateName(restMate.getMateName());
                matesModel.setFavorites(restMate.isFavorite());
                matesModel.setDistanceMiles(restMate.getDistance());
                // Without a photo object, the photo id and both URIs are left unset on the new
                // model.
                if (restMate.getRestMatePhoto() != null) {
                    matesModel.setPhotoId(restMate.getRestMatePhoto().getPhotoId());
                    matesModel.setSmallUri(restMate.getRestMatePhoto().getSmallUri());
                    matesModel.setLargeUri(restMate.getRestMatePhoto().getLargeUri());
                }

                if (restMate.getMateMovies() != null && restMate.getMateMovies().size() > 0) {

                    for (String movie : restMate.getMateMovies()) {
                        // Empty or null movie ids are skipped so no link row gets an empty root
                        // id.
                        if (!TextUtils.isEmpty(movie)) {
                            MatesMoviesModel matesMoviesModel = MatesMoviesModel.getModel(facebook_uid, movie);
                            // Links are created only when absent for this uid and movie, so
                            // reparsing the same mate adds no duplicates.
                            if (matesMoviesModel == null) {
                                matesMoviesModel = new MatesMoviesModel();
                                matesMoviesModel.setFacebookUid(facebook_uid);
                                matesMoviesModel.setRootId(movie);
                                matesMoviesModel.save();
                            }
                        }
                    }

                }
            }
            return matesModel;
        }

        @Override
        protected void onPostExecute(MatesModel mate) {
            super.onPostExecute(mate);
            // Always reports success with an empty message, whether or not a model was built.
            if (callback != null)
                callback.afterServerResponse(true, "", mate);
        }
    }
}
