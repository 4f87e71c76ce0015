/*
 * Declares the app's HTTP API as a Retrofit interface: each method maps to one relative path under
 * the client's base URL and returns a Call, which runs only when it is executed or enqueued.
 * Callers pass the Authorization header as a string on every call that needs it. Request data
 * travels as query strings on GETs and DELETEs, as form-encoded fields on @FormUrlEncoded POST and
 * PUT, or as a converter-serialised body or multipart part. Responses are deserialised into the
 * Rest* classes. RestMates, RestMovies and RestPhotos are also AsyncTasks that persist that data
 * once built and executed.
 */
package us.talvotix.Retrofit;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIService {

    @GET("mates")
    Call<List<RestMates>> getMates(@Header("Cache-Control") String controlHeader,
                                   @Header("Authorization") String authorizationToken,
                                   @Query("radius") double radius,
                                   @Query("min_age") int minAge,
                                   @Query("max_age") int maxAge,
                                   @Query("gender") String interestedGender,
                                   @Query("page") int page,
                                   @Query("only_favorites") boolean onlyFavorites);

    /**
     * Uses the same endpoint as getMates with two extra query parameters. When root_id and date
     * are both null, the URL is the same as getMates builds for the same arguments.
     */
    @GET("mates")
    Call<List<RestMates>> getSelectedMates(@Header("Cache-Control") String controlHeader,
                                   @Header("Authorization") String authorizationToken,
                                   @Query("radius") double radius,
                                   @Query("min_age") int minAge,
                                   @Query("max_age") int maxAge,
                                   @Query("gender") String interestedGender,
                                   @Query("page") int page,
                                   @Query("only_favorites") boolean onlyFavorites,
                                   @Query("root_id") String root_id,
                                   @Query("date") String date);

    /**
     * Retrofit URL-encodes the path value and rejects a null one with an IllegalArgumentException
     * when it builds the request. The response is a single RestMates object, not a list.
     */
    @GET("users/{path}")
    Call<RestMates> getMate(@Path ("path") String fb_uid,
                            @Header("Authorization") String authorizationToken);


    /**
     * return_showtimes is a String, not a boolean, so the caller's text is sent unchanged. The
     * single RestMovies result holds both a dates list and a movies list.
     */
    @GET("movies")
    Call<RestMovies> getMovies(@Header("Authorization") String authorizationToken,
                               @Query("start_date") String startDate,
                               @Query("days") int numberOfDays,
                               @Query("return_showtimes") String returnShowTimes,
                               @Query("radius") double radius,
                               @Query("min_age") int minAge,
                               @Query("max_age") int maxAge,
                               @Query("gender") String gender);

    @GET("showtimes")
    Call<RestShowTimes> getShowTimes(@Header("Authorization") String authorizationToken,
                                     @Query("date") String date,
                                     @Query("root_id") String rootId);


    /**
     * Sends no Authorization header, so it needs no token. sendFeedback uses the same utils/{path}
     * pattern with POST.
     */
    @GET("utils/{path}")
    Call<Terms_and_policy> getUtilsTexts(@Path ("path") String utilsPath);

    /**
     * Retrofit writes the part name into Content-Disposition, producing form-data; name="image";
     * filename="image"; content-type="image/png". The part is therefore sent as a file field named
     * image.
     */
    @Multipart
    @POST("photos")
    Call<RestPhotos> uploadPhoto(@Header("Authorization") String authorizationToken, @Part("image\"; filename=\"image\"; content-type=\"image/png\"") RequestBody image);

    @DELETE("photos/{path}")
    Call<Void> removePhoto(@Header("Authorization") String authorizationToken, @Path ("path") String photoId);

    @GET("photos/{path}")
    Call<List<RestPhotos>> getUsersPhotos(@Header("Authorization") String authorizationToken, @Path ("path") String facebookUid);

    /**
     * Sends no Authorization header. Retrofit leaves out any field whose value is null. Latitude
     * and longitude are Strings, so the caller decides how they are formatted.
     */
    @FormUrlEncoded
    @POST("users")
    Call<RestUser> firstInitUser(@Field("provider")   String provider,
                                 @Field("token")      String accessToken,
                                 @Field("id")         String socialUid,
                                 @Field("latitude")   String latitude,
                                 @Field("longitude")  String longtitude,
                                 @Field("push_token") String refreshedToken,
                                 @Field ("app_version")  String appVersion,
                                 @Field("build_version")  String buildVersion,
                                 @Field("phone_model")  String phoneModel,
                                 @Field("udid")    String udid,
                                 @Field("os_version")  String systemVersion);

    @FormUrlEncoded
    @PUT("users/{path}")
    Call<RestUser> updateUser(@Path("path")  String socialUid,
                              @Header("Authorization") String authorizationToken,
                              @Field("name") String firstName,
                              @Field("gender") String gender,
                              @Field("birthday") String birthday,
                              @Field("location") String location,
                              @Field("latitude") String latitude,
                              @Field("longitude") String longtitude,
                              @Field("profile_photo_id") String mainUserPhotoId,
                              @Field("push_token") String refreshedToken);

    @DELETE("users/{path}")
    Call<Void> deleteUser(@Path ("path") String uid, @Header("Authorization") String authorizationToken);

    /**
     * The Retrofit instance's converter serialises the map, so its keys and nested values define
     * the request body.
     */
    @POST("invite")
    Call<Void> sendInvitations(@Header("Authorization") String authorizationToken, @Body Map<String, Object> invitesBody);

    @FormUrlEncoded
    @POST("mates/favorites")
    Call<Void> addMateToFavorites(@Header("Authorization") String authorizationToken, @Field("mate_id") String mateId);

    @FormUrlEncoded
    @POST("mates/ignored")
    Call<Void> ignoreMate(@Header("Authorization") String authorizationToken, @Field("mate_id") String mateId);

    /**
     * Sends date and root_id as form fields. removeMovieInterested, by contrast, puts an id in the
     * path and the date in the query string, because Retrofit allows no form body on DELETE.
     */
    @FormUrlEncoded
    @POST("movies")
    Call<Void> addMovieInterested(@Header("Authorization") String authorizationToken,
                                  @Field("date") String date,
                                  @Field("root_id") String rootId);

    @DELETE("movies/{path}")
    Call<Void> removeMovieInterested(@Path ("path") String path,
                                     @Header("Authorization") String authorizationToken,
                                     @Query("date") String date);

    /**
     * addMateToFavorites posts mate_id as a form field, but this call puts the id in the
     * URL-encoded path segment.
     */
    @DELETE("mates/favorites/{path}")
    Call<Void> removeMateFromFavoriteList(@Header("Authorization") String authorizationToken,
                                          @Path ("path") String mateId);

    /**
     * The path selects the utils sub-path. A null email or body is left out of the form.
     */
    @FormUrlEncoded
    @POST("utils/{path}")
    Call<Void> sendFeedback(@Path ("path") String feedbackPath,
                            @Header ("Authorization") String authorizationToken,
                            @Field ("email") String email,
                            @Field ("body") String body);
}
