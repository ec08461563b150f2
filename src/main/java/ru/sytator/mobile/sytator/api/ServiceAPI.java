/*
 * Declares Retrofit calls to a separate versioned REST service (v1 and v2 paths), where device
 * codes, serials and times travel as path segments, not form fields. Some calls return RxJava
 * Observables that run on subscription, others return Calls. Several replies are raw strings; the
 * alarm maps are decoded into AlarmResponse.
 */
package ru.sytator.mobile.sytator.api;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import ru.sytator.mobile.sytator.api.pojo.AlarmResponse;
import ru.sytator.mobile.sytator.api.pojo.AlarmTimeResponse;
import ru.sytator.mobile.sytator.api.pojo.GetCloudInfoResponse;

/**
 * Path parameters are URL-encoded by Retrofit unless marked encoded, so a devcode containing "/"
 * stays one segment.
 */
public interface ServiceAPI {

    /**
     * Keyed by camera serial number rather than devcode, unlike the other calls here.
     */
    @GET("v1/camera/get_cloud_info/{cameraSerialNumber}")
    Observable<GetCloudInfoResponse> getCloudInfo(@Path("cameraSerialNumber") final String cameraSerialNumber);

    /**
     * encoded = true inserts cloudId as given, so a "/" in it splits the path; the caller must
     * pass an already-valid segment.
     */
    @GET("v1/camera/get_cloud_server/{cloud_id}")
    Observable<String> getCloudServerIpRx(@Path(encoded = true, value = "cloud_id") String cloudId);

    /**
     * Rx form of a lookup by devcode that returns the cloud id as a bare string.
     */
    @GET("v1/camera/get_cloud_id/{devcode}")
    Observable<String> getCloudIdRx(@Path("devcode") String devCode);

    /**
     * Returns the stream server address as an unparsed string.
     */
    @GET("v1/stream/server/{devcode}")
    Call<String> getServerIP(@Path("devcode") final String deviceDevcode);

    @GET("v1/stream/url_hls/{devcode}")
    Call<String> getHLSUrl(@Path("devcode") final String deviceDevCode);

    @GET("v1/stream/url_rtmp/{devcode}")
    Call<String> getRTMPUrl(@Path("devcode") final String deviceDevCode);

    /**
     * Get archive URL stream
     * @param devCode device id
     * @param archiveStartTime archive start timestamp
     * @param minutes length of the requested archive part
     * @return archive URL streaming
     */
    @GET("v2/stream/url_dvr_hds/{devcode}/{timestamp}/{length}")
    Call<String> getArchiveURL(@Path("devcode") final String devCode,
                               @Path("timestamp") final long archiveStartTime,
                               @Path("length") final int minutes);

    // *** //
    // Get events
    // *** //

    @GET("v1/stream/nvrmap/{devcode}/{start}/{end}")
    Call<AlarmResponse> getAlarms(@Path("devcode") final String devCode,
                                  @Path("start") final long timeStartMinut,
                                  @Path("end") final long timeEndMinut);

    /**
     * Same path and reply type as getAlarms, but as an Observable that sends the request only on
     * subscription.
     */
    @GET("v1/stream/nvrmap/{devcode}/{start}/{end}")
    Observable<AlarmResponse> getAlarmsObservable(@Path("devcode") final String devCode,
                                          @Path("start") final long timeStartMinut,
                                          @Path("end") final long timeEndMinut);

    // *** //
    // Timeline
    // *** //
    @GET("v1/stream/nvrmap/{devcode}")
    Call<String> getAlarmsTime(@Path("devcode") final String devCode);
}
