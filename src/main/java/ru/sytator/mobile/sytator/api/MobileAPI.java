/*
 * Declares, for Retrofit, every request the app sends to the server script mobile.php, with the
 * `request` query parameter choosing the operation. Retrofit generates the implementation, and the
 * base URL comes from the Retrofit instance that creates it. Most writes are form-encoded POSTs
 * whose @Field values make up the body. Several methods share one request, such as dev_edit,
 * account_deletion and get_auth_token, and differ only in the fields they send. Many replies come
 * back as a raw String for the caller to parse; the others are converted into the pojo types.
 */
package ru.sytator.mobile.sytator.api;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.sytator.mobile.sytator.api.pojo.AddDeviceResponse;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.LoginRequest;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.api.pojo.ProfileResponse;
import ru.sytator.mobile.sytator.api.pojo.PublicCamera;
import ru.sytator.mobile.sytator.api.pojo.UserBalance;

/**
 * Each method maps to exactly one HTTP request and holds no state. Methods returning Call run only
 * when the caller executes or enqueues the returned Call.
 */
public interface MobileAPI {

    // *** //
    // LOGIN
    // *** //

    @FormUrlEncoded
    @POST("mobile.php?request=get_auth_token")
    Call<LoginResponse> refreshAuthToken(@Field("refresh_token") final String refreshToken);

    /**
     * Posts to the same request as refreshAuthToken. Here the LoginRequest is serialized by the
     * configured converter as the whole body instead of being sent as a form field.
     */
    @POST("mobile.php?request=get_auth_token")
    Call<LoginResponse> getAuthToken(@Body final LoginRequest requestBody);

    // *** //
    // Settings
    // *** //

    @FormUrlEncoded
    @POST("mobile.php?request=account_deletion")
    Call<String> checkBeforeDeleteAccount(@Field("ad_type") final String adType);

    /**
     * Same request and field as checkBeforeDeleteAccount, so the server can tell checking from
     * deleting only by the adType value passed in.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=account_deletion")
    Call<String> deleteAccount(@Field("ad_type") final String adType);

    /**
     * Sends only devcode and name to dev_edit. The other dev_edit methods below send other field
     * sets to the same request.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> editDeviceName(@Field("devcode") final String devcode,
                                @Field("name") final String name);

    /**
     * Latitude, longitude and the public flag are posted as text, so the caller decides their
     * textual format.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> editDeviceCoordinates(@Field("devcode") final String devcode,
                                       @Field("latitude") final String lat,
                                       @Field("longitude") final String lng,
                                       @Field("address") final String address,
                                       @Field("pub_flag") final String publicFlag);

    /**
     * Not form-encoded: the converter serializes the whole map as the body, so its keys become the
     * field names the server sees.
     */
    @POST("mobile.php?request=profile_edit")
    Call<String> editUserData(@Body final Map<String, Object> userData);

    @FormUrlEncoded
    @POST("mobile.php?request=feedback")
    Call<String> sendAppFeedback(@Field("feedback") final String feedback);

    /**
     * The int is form-encoded as its decimal text, e.g. isEnabled 1 is sent as cloud_sync=1.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> editCloudSync(@Field("devcode") final String devcode,
                               @Field("cloud_sync") final int isEnabled);

    /**
     * The path already carries two bare flag parameters with no values, and Retrofit appends
     * devcode after them, e.g. "...&time_scheduler_alarm&devcode=X". The POST has no body.
     */
    @POST("mobile.php?request=dev_info&enable_scheduler_alarm&time_scheduler_alarm")
    Call<String> getCameraSchedulerInfo(@Query("devcode") final String devCode);

    /**
     * The enable flag is a String here, unlike the int that editCloudSync sends.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> setCameraSchedulerEnable(@Field("devcode") final String devCode,
                                          @Field("enable_scheduler_alarm") final String isEnabled);

    /**
     * The schedule string is passed through unchanged; nothing in this interface builds or checks
     * its format.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> setCameraScheduler(@Field("devcode") final String devCode,
                                    @Field("time_scheduler_alarm") final String timeSchedule);

    /**
     * Same pattern as getCameraSchedulerInfo: the bare cloud_sync flag names the value asked for,
     * and devcode goes in the query string.
     */
    @POST("mobile.php?request=dev_info&cloud_sync")
    Call<String> getCloudSyncInfo(@Query("devcode") final String devCode);


    // *** //
    // Alerts
    // *** //

    @POST("mobile.php?request=attention_remove_array")
    Call<String> deleteEventFromCamera(@Body final String eventsIdList);

    /**
     * Start time and duration are sent as strings, so the caller formats them before the call.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=favorites_add")
    Call<String> addAlertToBookmark(@Field("devcode") final String devCode,
                                    @Field("start") final String startTime,
                                    @Field("duration") final String duration,
                                    @Field("name")final String eventName);

    // *** //
    // Import/Export
    // *** //

    @POST("mobile.php?request=validator")
    Call<String> validateRegisteredData(@Body String body);

    /**
     * The only method here returning an RxJava Observable: the request runs on subscription, and
     * the reply is decoded into AddDeviceResponse.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=add_dev_by_sn")
    Observable<AddDeviceResponse> addImouCam(@Field("serial") String deviceSerial,
                                             @Field("login") String login,
                                             @Field("password") String password);

    /**
     * The boxed Integer uid is form-encoded as decimal text next to the stream URL.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=adddev")
    Call<String> addRtspCam(@Field("uid") final Integer uid,
                            @Field("url") final String rtspUrl);

    /**
     * GET whose JSON array reply is decoded into a list of PublicCamera.
     */
    @GET("mobile.php?request=pubDevices")
    Call<List<PublicCamera>> getPublicCameras();

    // *** //
    // Profile
    // *** //

    @GET("mobile.php?request=profile")
    Call<ProfileResponse> getUserData();

    @GET("mobile.php?request=account")
    Call<UserBalance> getUserBalance();

    /**
     * Removes one device by devcode. The reply is returned unparsed.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_del")
    Call<String> deleteDevice(@Field("devcode") final String devCode);

    /**
     * One GET returns devices and groups together in a single DevAndGroupsResponse.
     */
    @GET("mobile.php?request=dev_and_groups")
    Call<DevAndGroupsResponse> getDevAndGroups();

    // *** //
    // Devices
    // *** //

    @FormUrlEncoded
    @POST("mobile.php?request=ptz")
    Call<String> doPTZAction(@Field("action") final String ptzAction,
                             @Field("dev") final String devCode);

    /**
     * limitSelect is an int and goes out as its decimal text, like cloud_sync.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_edit")
    Call<String> changeTariff(@Field("devcode") final String devCode,
                              @Field("tariff") final String tariffShortName,
                              @Field("extra_limit_select") final int limitSelect);

    /**
     * The body is a converter-serialized map, so the caller must supply every key the server
     * expects.
     */
    @POST("mobile.php?request=dev_togroup_add")
    Call<String> moveCameraToGroup(@Body final Map<String, Object> requestBody);

    /**
     * parentGroupId is text, so the caller chooses how to send a group that has no parent.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=dev_group_add")
    Call<String> createGroup(@Field("name") final String groupName,
                             @Field("parent") final String parentGroupId);

    @FormUrlEncoded
    @POST("mobile.php?request=dev_group_del")
    Call<String> deleteGroup(@Field("id") final String groupId);

    /**
     * Sends only the serial number. The answer is returned as a raw String.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=check_cam")
    Call<String> checkCamSerial(@Field("serial") final String deviceSerial);

    // *** //
    // Firebase
    // *** //

    @FormUrlEncoded
    @POST("mobile.php?request=editDeviceToken&os=android")
    Call<String> editDeviceToken(@Field("token") String token,
                                 @Field("huawei") String huawei);

    /**
     * Counterpart of editDeviceToken: it sends only the token and no os or huawei fields.
     */
    @FormUrlEncoded
    @POST("mobile.php?request=deleteDeviceToken")
    Call<String> deleteDeviceToken(@Field("token") String token);

    // *** //
    // Registration
    // *** //

    @GET("mobile.php?request=ip_region")
    Call<String> getRegions();

    /**
     * POST to the version request with neither body nor fields; the reply string is returned
     * unparsed.
     */
    @POST("mobile.php?request=version")
    Call<String> checkHost();

    @FormUrlEncoded
    @POST("mobile.php?request=reg")
    Call<String> createAccount(@Field("email") final String email,
                               @Field("password") final String password);

    /**
     * Body is a String-to-String map serialized by the converter, not form fields.
     */
    @POST("mobile.php?request=recovery_password")
    Call<String> passwordRecovery(@Body final Map<String, String> requestBody);
}
