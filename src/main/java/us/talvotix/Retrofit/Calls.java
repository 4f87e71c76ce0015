/*
 * Wraps one Retrofit service behind a lazily created singleton and turns app actions into HTTP
 * requests against the API base URL. Most public methods read the current user from UserModel, add
 * a "Token" header, enqueue the call, and on reply either hand the body to a background task
 * (RestUser, RestMovies, RestMates, RestPhotos, RestShowTimes) or update local models directly.
 * Methods that take a QueueManager call workDoing(false) on their error paths and, on success,
 * either call it themselves or pass the manager to the task. A RequestCallback, when given,
 * receives the request code, a success flag and a message. Photo upload rewrites and shrinks the
 * image in the app cache before sending it.
 */
package us.talvotix.Retrofit;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.talvotix.Activities.Fragments.ContentMates;
import us.talvotix.BuildConfig;
import us.talvotix.Chat.ChatSystem;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.LogModel;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.GetMateCallback;
import us.talvotix.Interfaces.RequestCallback;
import us.talvotix.R;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;
import us.talvotix.Utils.SmallUtilities;

@SuppressWarnings("ALL")
public class Calls {

    /**
     * Retrofit proxy for APIService, built once in the constructor; every request method goes
     * through it.
     */
    private APIService service;
    private static Calls calls;
    private Retrofit retrofit;
    private HttpLoggingInterceptor logging;
    private OkHttpClient.Builder okHttpBuilder;
    /**
     * Static, so uids added on a 404 in getMateWithCallback and getChatMate stay listed for the
     * life of the process. As an ArrayList it can hold the same uid more than once.
     */
    private static ArrayList<String> blockMateInThisSession = new ArrayList<>();
    /**
     * Shared date format from Constants, used to turn the birthday and show-time dates into the
     * strings the requests send.
     */
    private SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();
    private TalvoTixSystem system;

    private Calls() {
        system = TalvoTixSystem.getInstance();
        // On a fresh instance all four fields start null, so each of these branches runs exactly
        // once, when getInstance first builds the singleton.
        if (logging == null) {
            logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    // Persist only request/response lines
                    if (message.contains("<-") ||
                            message.contains("->") ||
                            (message.contains("{") && message.contains("}"))) {
                        LogModel.saveLog(LogModel.LEVEL.HTTP, "Calls.class", message.trim());
                    }
                }
            });
            // BASIC logs one line per request and one per response, with method, URL, status and
            // timing but no headers or bodies. Those arrow lines are what the filter above passes
            // to LogModel.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        }
        if (okHttpBuilder == null) {
            okHttpBuilder = new OkHttpClient.Builder();
            okHttpBuilder.addInterceptor(logging);
            // Only the connect timeout is set here; read and write timeouts keep OkHttp's
            // defaults.
            okHttpBuilder.connectTimeout(10000, TimeUnit.MILLISECONDS);

        }
        // JSON dates are read and written as yyyy-MM-dd. Fields marked final, transient or static
        // are skipped in both directions, so a response model must keep its mapped fields
        // non-final.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BuildConfig.BASE_URL_API)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpBuilder.build())
                    .build();
        }
        if (service == null) {
            service = retrofit.create(APIService.class);
        }
    }

    /**
     * Creates the single instance on first use. Every caller shares the same service and the same
     * session block list.
     */
    public static Calls getInstance() {
        if (calls == null) {
            calls = new Calls();
        }
        return calls;
    }

    /**
     * Builds the value that every authenticated call sends; for example, token abc becomes "Token
     * abc". The token is read on each call, so one saved after login is picked up without
     * rebuilding the service.
     */
    private String getHeader() {
        return String.format("Token %s", UserModel.getUserServerToken());
    }

    /**
     * Registers or refreshes the current user with the stored social login, location and push
     * token plus device details. On exactly HTTP 200, the response, manager, callback and code go
     * to a RestUser task on the parallel executor, and this method does not release the manager
     * itself. Any other status or a network failure reports false with the status or error text
     * and releases the manager here.
     */
    public void userInit(@NonNull final QueueManager manager, final RequestCallback callback, final int code) {
        UserModel userModel = UserModel.getCurrentUserModel();
        String social_token = userModel.getSocialToken();
        String social_uid = userModel.getSocialUid();
        String gps_latitude = userModel.getLatitude();
        String gps_longitude = userModel.getLongitude();
        String gcmToken = userModel.getGcmToken();
        String provider = userModel.getProvider();
        // App and build versions are sent as fixed strings, not read from the installed package.
        String appVersion = "1.0.6";
        String buildVersion = String.valueOf(6);
        String phoneModel = SmallUtilities.getDeviceName();
        String udId = Settings.Secure.getString(TalvoTixSystem.getInstance().getSystemContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String osVersion = Build.VERSION.RELEASE;

        Call<RestUser> call = service
                .firstInitUser(provider,
                        social_token, social_uid,
                        gps_latitude, gps_longitude,
                        gcmToken,
                        appVersion,
                        buildVersion,
                        phoneModel,
                        udId,
                        osVersion);
        call.enqueue(new Callback<RestUser>() {
            @Override
            public void onResponse(Call<RestUser> call, Response<RestUser> response) {
                if (response.code() == 200) {
                    AsyncTaskCompat.executeParallel(new RestUser(manager, callback, code, response), (Void) null);
                } else {
                    if (callback != null) {
                        callback.afterServerResponse(code, false, "Server returned error: " + response.code());
                    }
                    manager.workDoing(false);
                }
            }

            @Override
            public void onFailure(Call<RestUser> call, Throwable t) {
                if (callback != null) {
                    callback.afterServerResponse(code, false, "Server returned error: " + t.getMessage());
                }
                manager.workDoing(false);
            }
        });

    }

    /**
     * Sends the stored profile to the user resource addressed by the social uid. Outcomes are
     * handled as in userInit: a 200 goes to a RestUser task holding the manager, and anything else
     * reports false and releases the manager.
     */
    public void putUpdateUser(@NonNull final QueueManager manager, final RequestCallback callback, final int code) {
        UserModel userModel = UserModel.getCurrentUserModel();
        String name = userModel.getUserName();
        Date birthday = userModel.getUserBirthday();
        String path = userModel.getSocialUid();
        String profilePhotoId = userModel.getPhotoId();
        String gender = userModel.getUserGender();
        String latitude = userModel.getLatitude();
        String longitude = userModel.getLongitude();
        String location = userModel.getUserLocation();
        String pushToken = userModel.getGcmToken();

        // With manual geolocation the stored coordinates are not sent: null replaces them, while
        // the location string is sent as usual.
        if (Constants.USE_GEOLOCATION.MANUAL == userModel.getUseGeolocation()) {
            latitude = null;
            longitude = null;
        }

        // A missing birthday stays null instead of being formatted, because formatting a null Date
        // would throw.
        String s = birthday == null ? null :
                simpleDateFormat.format(birthday);

        Call<RestUser> call = service.updateUser(path, getHeader(), name, gender, s, location, latitude, longitude, profilePhotoId, pushToken);
        call.enqueue(new Callback<RestUser>() {
            @Override
            public void onResponse(Call<RestUser> call, Response<RestUser> response) {
                if (response.code() == 200) {
                    AsyncTaskCompat.executeParallel(new RestUser(manager, callback, code, response), (Void) null);
                } else {
                    if (callback != null) {
                        callback.afterServerResponse(code, false, "Server returned error: " + response.code());

                    }
                    manager.workDoing(false);
                }
            }

            @Override
            public void onFailure(Call<RestUser> call, Throwable t) {
                if (callback != null) {
                    callback.afterServerResponse(code, false, "Server returned error: " + t.getMessage());

                }
                manager.workDoing(false);
            }
        });
    }

    /**
     * Public entry point, which starts the timeout retry counter at zero.
     */
    public void pullMovies(final QueueManager manager, final RequestCallback callback, final int code, @NonNull final HashMap<String, String> arguments) {
        pullMovies(manager, callback, code, arguments, 0);
    }

    /**
     * Needs the argument keys "startDate" and "days". A missing or non-numeric days value makes
     * parseInt throw NumberFormatException, and the catch below turns that into a false callback
     * and a released manager. A 200 body goes to a RestMovies task together with thisManager.
     */
    private void pullMovies(final QueueManager manager, final RequestCallback callback, final int code, @NonNull final HashMap<String, String> arguments, final int repeatForPullMovies) {

        //noinspection ConstantConditions
        final Resources res = system.getSystemContext().getResources();

        try {
            final String startDate = arguments.get("startDate");
            final int days = Integer.parseInt(arguments.get("days"));

            // Longer ranges release the queue right away and finish in the background
            final QueueManager thisManager;
            // For example, days "3" releases the manager here and every later step sees null. Days
            // "2" keeps it until the reply or the final failure.
            if (days > 2 && manager != null) {
                manager.workDoing(false);
                thisManager = null;
            } else {
                thisManager = manager;
            }

            UserModel um = UserModel.getCurrentUserModel();
            Call<RestMovies> call = service.getMovies(getHeader(),
                    startDate,
                    days,
                    String.valueOf(false),
                    um.getFilterDistance(),
                    um.getFilterMinAge(),
                    um.getFilterMaxAge(),
                    um.getFilterGender());
            call.enqueue(new Callback<RestMovies>() {
                @Override
                public void onResponse(Call<RestMovies> call, Response<RestMovies> response) {

                    // A 200 with no body is treated as an error and reports the server_returned
                    // text with the status code. Other statuses report the HTTP reason phrase.
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            AsyncTaskCompat.executeParallel(new RestMovies(response.body(), thisManager, callback, code), (Void) null);
                        } else {
                            if (thisManager != null) {
                                thisManager.workDoing(false);
                            }
                            if (callback != null) {
                                callback.afterServerResponse(code, false, res.getString(R.string.server_returned) + " " + response.code());
                            }
                        }
                    } else {
                        if (thisManager != null) {
                            thisManager.workDoing(false);
                        }
                        if (callback != null) {
                            callback.afterServerResponse(code, false, response.message());
                        }
                    }
                }

                @Override
                public void onFailure(Call<RestMovies> call, Throwable t) {
                    // Only a failure whose message is exactly "timeout" is retried, up to 7 times
                    // per request. A retry passes thisManager, so a long range retries with no
                    // manager.
                    if (!TextUtils.isEmpty(t.getMessage()) && t.getMessage().equals("timeout") &&
                            repeatForPullMovies < 7) {
                        // Each retry sends a fresh request with the same arguments. The counter
                        // goes from 0 up to 7, so at most eight requests go out in total.
                        pullMovies(thisManager, callback, code, arguments, repeatForPullMovies + 1);
                    } else {
                        if (thisManager != null) {
                            thisManager.workDoing(false);
                        }
                        if (callback != null) {
                            callback.afterServerResponse(code, false, res.getString(R.string.no_connection_with_server));
                        }
                        // Posted on the default EventBus only here, on the final failure; non-200
                        // responses do not post it.
                        EventBus.getDefault().post(new MessageEvent("STOP_MOVIES_UPDATE"));
                    }
                }
            });
        } catch (Exception e) {
            // A bad days value fails before the manager is touched, so in that case this is its
            // only release.
            if (manager != null) {
                manager.workDoing(false);
            }
            if (callback != null) {
                callback.afterServerResponse(code, false, e.getMessage());
            }
        }
    }

    /**
     * Loads one page of mates that match the user's stored filters. When a page number comes with
     * both ROOT_ID and DATE_FOR_FILM, getSelectedMates also sends that movie root id and date;
     * otherwise getMates is used.
     */
    public void pullMatesList(@NonNull final QueueManager manager, final RequestCallback callback, final int code, HashMap<String, String> arguments) {

        final int pageForQuery;
        String movieDate = null;
        String movieRootId = null;

        // For example, null arguments, an empty map or a map without PAGE_MATES all query page 1.
        // In that case ROOT_ID and DATE_FOR_FILM are ignored even if present.
        if (arguments == null || arguments.size() <= 0 || !arguments.containsKey("PAGE_MATES")) {
            pageForQuery = 1;
        } else {
            pageForQuery = Integer.parseInt(arguments.get("PAGE_MATES"));
            if (arguments.containsKey("ROOT_ID")
                    && arguments.containsKey("DATE_FOR_FILM")) {
                movieDate = arguments.get("DATE_FOR_FILM");
                movieRootId = arguments.get("ROOT_ID");
            }
        }

        UserModel um = UserModel.getCurrentUserModel();
        Call<List<RestMates>> call;
        // An empty DATE_FOR_FILM value also falls back to getMates, because TextUtils.isEmpty
        // treats "" like null.
        if (TextUtils.isEmpty(movieDate)) {
            call = service.getMates("no-cache", getHeader(),
                    um.getFilterDistance(),
                    um.getFilterMinAge(),
                    um.getFilterMaxAge(),
                    um.getFilterGender(),
                    pageForQuery,
                    um.isFilterFavorites());
        } else {
            call = service.getSelectedMates("no-cache", getHeader(),
                    um.getFilterDistance(),
                    um.getFilterMinAge(),
                    um.getFilterMaxAge(),
                    um.getFilterGender(),
                    pageForQuery,
                    um.isFilterFavorites(),
                    movieRootId,
                    movieDate);
        }

        call.enqueue(new Callback<List<RestMates>>() {
            @Override
            public void onResponse(Call<List<RestMates>> call, Response<List<RestMates>> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        int total = 0;
                        try {
                            // A missing Total header makes parseInt throw NumberFormatException,
                            // which leaves total at 0.
                            total = Integer.parseInt(response.headers().get("Total"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Both the count and the page must be non-empty. A 200 with Total 0 or an
                        // empty list clears the stored mates with MatesModel.deleteAll and reports
                        // false with an empty message. On success the manager is released before
                        // the RestMates task starts, unlike in userInit.
                        if (total > 0 && response.body().size() > 0) {
                            ContentMates.setTotalCountResponse(total);

                            manager.workDoing(false);
                            AsyncTaskCompat.executeParallel(new RestMates(response.body(), callback, code), (Void) null);
                        } else {
                            MatesModel.deleteAll();
                            if (callback != null) {
                                callback.afterServerResponse(code, false, "");

                            }
                            manager.workDoing(false);
                        }
                    } else {
                        if (callback != null) {
                            callback.afterServerResponse(code, false, "");

                        }
                        manager.workDoing(false);
                    }
                } else {
                    if (callback != null) {
                        callback.afterServerResponse(code, false, response.message());

                    }
                    manager.workDoing(false);
                }
            }

            @Override
            public void onFailure(Call<List<RestMates>> call, Throwable t) {
                if (callback != null) {
                    callback.afterServerResponse(code, false, t.getMessage());

                }
                manager.workDoing(false);
            }
        });
    }

    /**
     * Deletes the account addressed by the stored social uid. The callback always gets the status
     * text, and success means exactly HTTP 200, so a 204, for example, is reported as a failure.
     */
    public void deleteUser(@NonNull final QueueManager manager, @NonNull final RequestCallback callback, final int code) {
        //noinspection ConstantConditions
        final Resources res = system.getSystemContext().getResources();
        Call<Void> call = service.deleteUser(UserModel.getUserSocialUid(), getHeader());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                callback.afterServerResponse(code, response.code() == 200, res.getString(R.string.server_returned) + " " + response.code());

                manager.workDoing(false);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.afterServerResponse(code, false, res.getString(R.string.no_connection_with_server));

                manager.workDoing(false);
            }
        });
    }

    /**
     * INTERESTED goes through Boolean.parseBoolean, so only "true", in any letter case, adds the
     * movie; null, "yes" or "1" remove it. The manager is released on every outcome, and an
     * analytics event is logged only for HTTP 200.
     */
    public void setInterested(@NonNull final QueueManager manager, @NonNull final HashMap<String, String> arguments) {

        final boolean isInterested = Boolean.parseBoolean(arguments.get("INTERESTED"));
        String rootId = arguments.get("ROOT_ID");

        String date = arguments.get("DATE");
        Call<Void> call;
        if (isInterested) {
            call = service.addMovieInterested(getHeader(), date, rootId);
        } else {
            call = service.removeMovieInterested(rootId, getHeader(), date);
        }
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.code() == 200) {
                    String contentName = "Added Movie to Interested";
                    if (!isInterested) {
                        contentName = "Removed Movie from Interested";
                    }
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName(contentName)
                            .putContentType("Movies")
                            .putContentId("movies-05"));
                }
                manager.workDoing(false);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                manager.workDoing(false);
            }
        });
    }

    /**
     * Fetches one mate by social uid. On 200 only a RestTempMate is built with the body and
     * callback, and this method does not call the callback itself. Every other status reports
     * false with the HTTP reason phrase and no mate. A network failure reports the no_connection
     * text.
     */
    public void getMateWithCallback(@NonNull final String mateFacebookUid, @NonNull final GetMateCallback callback) {
        Call<RestMates> call = service.getMate(mateFacebookUid, getHeader());
        call.enqueue(new Callback<RestMates>() {
            @Override
            public void onResponse(Call<RestMates> call, Response<RestMates> response) {
                if (response.code() == 200) {
                    new RestTempMate(response.body(), callback);
                } else {
                    if (response.code() == 404) {
                        // On a 404 the uid is added to the session list. If the chat roster holds
                        // uid@chatUrl, that entry is removed and both local stores mark the mate
                        // as unsubscribed.
                        blockMateInThisSession.add(mateFacebookUid);
                        String jid = mateFacebookUid + "@" + UserModel.getCurrentUserModel().getChatUrl();
                        Roster roster = ChatSystem.getInstance().getRoster();
                        RosterEntry rosterEntry = roster.getEntry(jid);
                        if(rosterEntry != null) {
                            try {
                                roster.removeEntry(roster.getEntry(jid));
                                MatesModel.chatSubscribe(mateFacebookUid, false);
                                MatesFromChat.chatSubscribe(mateFacebookUid, false);
                            } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    callback.afterServerResponse(false, response.message(), null);
                }
            }

            @Override
            public void onFailure(Call<RestMates> call, Throwable t) {
                callback.afterServerResponse(false, system.getSystemContext().getString(R.string.no_connection), null);
            }
        });
    }

    /**
     * The same lookup as getMateWithCallback, for chat use: a 200 builds a ChatRestMate from the
     * body and a 404 runs the same roster cleanup. Other statuses and network failures are dropped
     * without notice.
     */
    public void getChatMate(final String mateSocialUid) {
        Call<RestMates> call = service.getMate(mateSocialUid, getHeader());
        call.enqueue(new Callback<RestMates>() {
            @Override
            public void onResponse(Call<RestMates> call, Response<RestMates> response) {
                if (response.code() == 200) {
                    new ChatRestMate(response.body());
                } else {
                    if (response.code() == 404) {
                        blockMateInThisSession.add(mateSocialUid);
                        String jid = mateSocialUid + "@" + UserModel.getCurrentUserModel().getChatUrl();
                        Roster roster = ChatSystem.getInstance().getRoster();
                        RosterEntry rosterEntry = roster.getEntry(jid);
                        if(rosterEntry != null) {
                            try {
                                roster.removeEntry(roster.getEntry(jid));
                                MatesModel.chatSubscribe(mateSocialUid, false);
                                MatesFromChat.chatSubscribe(mateSocialUid, false);
                            } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<RestMates> call, Throwable t) {

            }
        });
    }

    /**
     * Posts the feedback text with the user's email to the "feedback" path. A 200 shows a short
     * confirmation toast, a network failure shows a long no_connection toast, and any other status
     * shows nothing.
     */
    public void sendFeedback(String feedback) {
        String header = String.format("Token %s", UserModel.getUserServerToken());
        String path = "feedback";
        String email = UserModel.getCurrentUserModel().getUserEmail();
        Call<Void> call = service.sendFeedback(path, header, email, feedback);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.code() == 200) {
                    //noinspection ConstantConditions
                    TalvoTixSystem.getInstance().showToast(system.getSystemContext().getString(R.string.your_feedback_has_sent), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                //noinspection ConstantConditions
                TalvoTixSystem.getInstance().showToast(system.getSystemContext().getString(R.string.no_connection), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Fetches the policy or terms text and stores it in the current UserModel. Any other value,
     * null included, requests an empty path; a 200 for it sets nothing but still saves the model.
     * Failures are ignored, so the stored text keeps its last value.
     */
    public void getUtilsTexts(Constants.UTIL_TEXTS value) {
        String path = "";
        if (Constants.UTIL_TEXTS.POLICY.equals(value)) {
            path = "policy";
        } else if (Constants.UTIL_TEXTS.TERMS.equals(value)) {
            path = "terms";
        }
        final String owner = path;
        Call<Terms_and_policy> call = service.getUtilsTexts(path);
        call.enqueue(new Callback<Terms_and_policy>() {
            @Override
            public void onResponse(Call<Terms_and_policy> call, Response<Terms_and_policy> response) {
                if (response.code() == 200) {
                    UserModel userModel = UserModel.getCurrentUserModel();
                    if (owner.equals("policy")) {
                        userModel.setPrivacyPolice(response.body().getText());
                    } else if (owner.equals("terms")) {
                        userModel.setTermsOfService(response.body().getText());
                    }
                    userModel.save();
                }
            }

            @Override
            public void onFailure(Call<Terms_and_policy> call, Throwable t) {

            }
        });
    }

    /**
     * Requests the show times for one movie root id on the formatted date and passes a 200 body to
     * a RestShowTimes task. Non-200 replies and failures change nothing.
     */
    public void getShowTimesForDate(@NonNull Date startDate, @NonNull String rootId) {
        String header = String.format("Token %s", UserModel.getUserServerToken());
        String dateForResponse = simpleDateFormat.format(startDate);

        Call<RestShowTimes> call = service.getShowTimes(header, dateForResponse, rootId);
        call.enqueue(new Callback<RestShowTimes>() {
            @Override
            public void onResponse(Call<RestShowTimes> call, Response<RestShowTimes> response) {
                if (response.code() == 200) {
                    AsyncTaskCompat.executeParallel(new RestShowTimes(response.body()), (Void) null);
                }
            }

            @Override
            public void onFailure(Call<RestShowTimes> call, Throwable t) {

            }
        });
    }

    /**
     * Sends one of three list changes for a mate. The analytics event is logged before the
     * request, whatever its outcome. A null status throws NullPointerException from the switch. A
     * value without a case leaves call null, so only the default event, the same as ADD's, is
     * logged.
     */
    public void changeMateStatus(@NonNull String socialUid, Constants.CHANGE_MATE_STATUS status) {
        String header = String.format("Token %s", UserModel.getUserServerToken());
        Call<Void> call = null;
        String contentName = "Added Mate to Favorite";
        String contentId = "mates-04";
        switch (status) {
            case ADD:
                call = service.addMateToFavorites(header, socialUid);
                contentName = "Added Mate to Favorite";
                contentId = "mates-04";
                break;
            case REMOVE:
                call = service.removeMateFromFavoriteList(header, socialUid);
                contentName = "Removed Mate from Favorites";
                contentId = "mates-05";
                break;
            case IGNORE:
                call = service.ignoreMate(header, socialUid);
                contentName = "Added Mate to Ignored";
                contentId = "mates-06";
                break;
        }
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(contentName)
                .putContentType("Mates")
                .putContentId(contentId));

        if (call != null) {
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.code() == 200) {
                        // Only a 200 refreshes the mates list view; errors leave it as it is.
                        ContentMates.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Fetches the given user's photo list and hands a 200 body, with the uid, to a RestPhotos
     * task. Other outcomes are ignored.
     */
    public void getUsersPhotos(@NonNull final String socialUid) {
        String header = String.format("Token %s", UserModel.getUserServerToken());
        Call<List<RestPhotos>> call = service.getUsersPhotos(header, socialUid);
        call.enqueue(new Callback<List<RestPhotos>>() {
            @Override
            public void onResponse(Call<List<RestPhotos>> call, Response<List<RestPhotos>> response) {
                if (response.code() == 200) {
                    AsyncTaskCompat.executeParallel(new RestPhotos(response.body(), socialUid), (Void) null);
                }
            }

            @Override
            public void onFailure(Call<List<RestPhotos>> call, Throwable t) {

            }
        });
    }

    /**
     * Deletes a photo by id. Only on HTTP 200 are the analytics event and the local profile
     * changes made.
     */
    public void removePhoto(final String removePhotoId) {

        String header = String.format("Token %s", UserModel.getUserServerToken());
        Call<Void> call = service.removePhoto(header, removePhotoId);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.code() == 200) {
                    UserModel userModel = UserModel.getCurrentUserModel();
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Deleted Photo")
                            .putContentType("Users")
                            .putContentId("users-05"));

                    // Clears the profile photo only when the deleted photo was the profile
                    // photo.
                    if (!TextUtils.isEmpty(userModel.getPhotoId()) && userModel.getPhotoId().equals(removePhotoId)) {
                        userModel.setPhotoId(null);
                        userModel.setPhotoSmallUri("");
                        userModel.setPhotoLargeUri("");
                        userModel.save();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    /**
     * Both save calls use the same timestamped name, so the second overwrites the first; cacheFile
     * and queryFile then name one file, and that file is what gets sent. Only HTTP 201 counts as
     * success: the returned photo is stored through RestPhotos, and the cache file and the source
     * are deleted. Decode failures, other statuses and network failures post UPLOAD_ERROR and
     * leave the files in place.
     */
    public void uploadPhoto(final Activity activity, final File source, final String socialUid, int needRotate) {
        String cacheFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        File cacheDir = activity.getCacheDir();
        // Decodes at full size. A path that is not an image returns null and ends the upload
        // before anything is written.
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (bitmap == null) {
            EventBus.getDefault().post(new MessageEvent("UPLOAD_ERROR"));
            return;
        }
        // needRotate is a count of degrees; zero or a negative value skips rotation.
        if (needRotate > 0) {
            bitmap = rotateImage(bitmap, needRotate);
        }
        File cacheFile = saveFileFromBitmapToCache(cacheDir, cacheFileName, bitmap);

        int targetW = 960;
        int targetH = 1440;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
        // outHeight of the saved JPEG.
        BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Integer division picks the smaller whole ratio to 960x1440. For example, 2880x4320 gives
        // min(3, 3) = 3, and 1920x2000 gives min(2, 1) = 1. A photo smaller than the target on
        // either side gives 0, which BitmapFactory treats like 1, so no subsampling happens.
        // BitmapFactory also rounds a sample size down to a power of two, so 3 decodes at half
        // size.
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), bmOptions);

        if (bitmap == null) {
            EventBus.getDefault().post(new MessageEvent("UPLOAD_ERROR"));
        } else {
            final File queryFile = saveFileFromBitmapToCache(cacheDir, cacheFileName, bitmap);

            MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");
            RequestBody requestBody = RequestBody.create(MEDIA_TYPE, cacheFile);

            Call<RestPhotos> call = service.uploadPhoto(getHeader(), requestBody);
            call.enqueue(new Callback<RestPhotos>() {
                @Override
                public void onResponse(Call<RestPhotos> call, Response<RestPhotos> response) {

                    if (response.code() == 201) {

                        Answers.getInstance().logContentView(new ContentViewEvent()
                                .putContentName("Added Photo")
                                .putContentType("Users")
                                .putContentId("users-04"));

                        List<RestPhotos> list = new ArrayList<>();
                        list.add(response.body());
                        AsyncTaskCompat.executeParallel(new RestPhotos(list, socialUid), (Void) null);

                        deleteFile(queryFile, activity);
                        deleteFile(source, activity);

                    } else {
                        EventBus.getDefault().post(new MessageEvent("UPLOAD_ERROR"));
                    }
                }

                @Override
                public void onFailure(Call<RestPhotos> call, Throwable t) {
                    EventBus.getDefault().post(new MessageEvent("UPLOAD_ERROR"));
                }
            });
        }
    }

    /**
     * Tries three ways in turn and stops once the file is gone: delete by its path, then by its
     * canonical path, then by bare name through Context.deleteFile. That last call looks in the
     * app's private files directory, not the cache directory.
     */
    private void deleteFile(@NonNull File file, Activity activity) {
        file.delete();
        if (file.exists()) {
            try {
                file.getCanonicalFile().delete();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (file.exists()) {
                activity.getApplicationContext().deleteFile(file.getName());
            }
        }
    }

    /**
     * Returns a new bitmap turned by the given degrees. createBitmap sizes the result to hold the
     * rotated image, so 90 or 270 swap width and height, and the filter flag smooths the
     * resampling.
     */
    private Bitmap rotateImage(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private File saveFileFromBitmapToCache(File cacheDir, String fileName, @NonNull Bitmap bitmap) {
        File newFile = new File(cacheDir, fileName);
        // Always writes JPEG at quality 80, replacing any file with the same name. A file that
        // cannot be written is left out, and decoding it afterwards fails into UPLOAD_ERROR.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(newFile))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newFile;
    }

    /**
     * Unlike the other methods, this returns the Call without enqueueing it, so nothing is sent
     * until the caller runs execute or enqueue. The body carries "incognito" as the string "true"
     * or "false", with the given map nested under "phones".
     */
    public Call<Void> sendInvitations(boolean isIncognito, Map<String, String> invites) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("incognito", String.valueOf(isIncognito));
        hashMap.put("phones", invites);
        return service.sendInvitations(getHeader(), hashMap);
    }

}
