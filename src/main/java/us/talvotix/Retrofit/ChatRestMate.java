/*
 * Saves one mate into the chat-side MatesFromChat table and that mate's movie links, then
 * announces over EventBus that parsing finished. The single-mate constructor starts the work at
 * once. ParsingChatMate runs on the parallel AsyncTask pool, reads the restMate field set just
 * before it, and writes socialUid from the background thread. The list constructor only hands its
 * data to RestMates and starts nothing.
 */
package us.talvotix.Retrofit;

import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesMoviesModel;
import us.talvotix.Utils.MessageEvent;

public class ChatRestMate extends RestMates {
    private RestMates restMate;
    private String socialUid;

    public ChatRestMate(List<RestMates> response) {
        super(response, null, 0);
    }

    public ChatRestMate(RestMates response) {
        super(null, null, 0);
        this.restMate = response;
        // Only the inner task is started here. The ChatRestMate itself is not executed, so
        // RestMates' own doInBackground does not run from this constructor.
        AsyncTaskCompat.executeParallel(new ParsingChatMate(), (Void) null);
    }

    private class ParsingChatMate extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (restMate != null) {
                MatesFromChat matesFromChat = MatesFromChat.getModelIfExists(restMate.getFb_uid());
                // Reuses the row already stored for this uid if one exists, so save() updates it
                // instead of adding a second row.
                if (matesFromChat == null) matesFromChat = new MatesFromChat();
                socialUid = restMate.getFb_uid();

                matesFromChat.setMateSocialUid(socialUid);

                matesFromChat.setMateAge(restMate.getAge());
                matesFromChat.setMateGender(restMate.getGender());
                matesFromChat.setMateName(restMate.getMateName());

                matesFromChat.setFavorites(restMate.isFavorite());

                matesFromChat.setDistanceMiles(restMate.getDistance());
                if (restMate.getRestMatePhoto() != null) {
                    matesFromChat.setPhotoId(restMate.getRestMatePhoto().getPhotoId());
                    matesFromChat.setSmallUri(restMate.getRestMatePhoto().getSmallUri());
                    matesFromChat.setLargeUri(restMate.getRestMatePhoto().getLargeUri());
                } else {
                    matesFromChat.setPhotoId(null);
                    matesFromChat.setSmallUri(null);
                    matesFromChat.setLargeUri(null);
                }
                matesFromChat.save();

                if (restMate.getMateMovies() != null && restMate.getMateMovies().size() > 0) {
                    for (String root_id : restMate.getMateMovies()) {
                        if (!TextUtils.isEmpty(root_id)) {
                            // This only inserts links. A pair already stored is skipped, and
                            // stored links missing from this response are left in place.
                            MatesMoviesModel matesMoviesModel = MatesMoviesModel.getModel(socialUid, root_id);
                            if (matesMoviesModel == null) {
                                matesMoviesModel = new MatesMoviesModel();
                                matesMoviesModel.setFacebookUid(socialUid);
                                matesMoviesModel.setRootId(root_id);
                                matesMoviesModel.save();
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns. It posts the event even when
            // restMate was null and nothing was saved.
            EventBus.getDefault().post(new MessageEvent("EVENT_SUCCESSFUL_PARSE_MATE"));
        }
    }


}
