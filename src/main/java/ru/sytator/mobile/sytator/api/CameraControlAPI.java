/*
 * Declares the camera's CGI HTTP endpoints as Retrofit methods: configuration writes,
 * configuration and device reads, Wi-Fi scan and setup, and SD card formatting. Each setter calls
 * configManager.cgi with action=setConfig fixed in the path and adds one query pair per argument,
 * so the camera receives its settings as key=value pairs in the query string. Replies come back as
 * raw text through the scalars converter of the Retrofit that CameraControlRetrofitService builds.
 */
package ru.sytator.mobile.sytator.api;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CameraControlAPI {
    /**
     * All five flags go in one request, because primitive booleans are always sent. A caller
     * cannot change one flag alone and must pass the current values of any flags it wants to keep.
     */
    @GET("configManager.cgi?action=setConfig")
    Call<String> setAudioDetect(@Query("AudioDetect[0].Enable") boolean state,
                                @Query("AudioDetect[0].AnomalyDetect") boolean detector,
                                @Query("AudioDetect[0].MutationDetect") boolean mutation,
                                @Query("AudioDetect[0].EventHandler.AlarmOutEnable") boolean alarmOut,
                                @Query("AudioDetect[0].EventHandler.ExAlarmOutEnable") boolean exAlarmOut);

    @GET("configManager.cgi?action=setConfig")
    Call<String> setAudioSensitive(@Query("AudioDetect[0].MinVolume") int sensitive);

    @GET("configManager.cgi?action=setConfig")
    Call<String> setCameraHumanDetect(@Query("SmartMotionDetect[0].Enable") boolean detect,
                                      @Query("SmartMotionDetect[0].ObjectTypes.Human") boolean human);

    /**
     * configName picks which config section the camera returns, e.g. name=MotionDetect; the reply
     * text is returned unparsed.
     */
    @GET("configManager.cgi?action=getConfig")
    Call<String> requestGetConfigByName(@Query("name") String configName);

    /**
     * Sends the same request as requestGetFirmware but returns an Observable; the call adapter
     * from CameraControlRetrofitService subscribes it on the io scheduler.
     */
    @GET("magicBox.cgi?action=getSoftwareVersion")
    Observable<String> requestGetFirmwareRx();

    @GET("magicBox.cgi?action=getSoftwareVersion")
    Call<String> requestGetFirmware();

    @GET("magicBox.cgi?action=getSerialNo")
    Call<String> requestGetSerialNo();

    /**
     * Enable, key type Hex and key index 0 are fixed in the path, so password is sent as
     * WLan.eth2.Keys[0] under the hex key type.
     */
    @GET("configManager.cgi?action=setConfig&WLan.eth2.Enable=true&WLan.eth2.KeyType=Hex&WLan.eth2.KeyID=0")
    Call<String> setWiFiCamera(@Query("WLan.eth2.SSID") String ssid, @Query("WLan.eth2.Keys[0]") String password);

    @GET("wlan.cgi?action=scanWlanDevices")
    Call<String> getAvailableCameraWifi();

    @GET("configManager.cgi?action=setConfig")
    Call<String> setCameraAlarmMotionEnable(@Query("MotionDetect[0].EventHandler.VoiceEnable") boolean alarmMotionEnable);

    /**
     * state is passed straight through as DayNightColor, with no range check here.
     */
    @GET("configManager.cgi?action=setConfig")
    Call<String> requestToDayNightMode(@Query("VideoInOptions[0].DayNightColor") int state);

    /**
     * All five colour values go in one request under VideoColor[0][0], and none is range-checked
     * here.
     */
    @GET("configManager.cgi?action=setConfig")
    Call<String> requestToChangeVideoColor(@Query("VideoColor[0][0].Brightness") int brightness,
                                           @Query("VideoColor[0][0].Contrast") int contrast,
                                           @Query("VideoColor[0][0].Saturation") int saturation,
                                           @Query("VideoColor[0][0].Hue") int hue,
                                           @Query("VideoColor[0][0].Gamma") int gamma);

    @GET("configManager.cgi?action=setConfig")
    Call<String> requestToFlipVertically(@Query("VideoInOptions[0].Flip") boolean flip);

    @GET("storageDevice.cgi?action=getDeviceAllInfo")
    Call<String> getDeviceInfo();

    /**
     * encoded = true makes Retrofit insert path as given without percent-encoding it, so the
     * caller must supply a value that is already encoded.
     */
    @GET("storageDevice.cgi?action=setDevice&type=FormatPatition")
    Call<String> requestToFormatSD(@Query(value = "path", encoded = true) String path);

    @GET("configManager.cgi?action=setConfig")
    Call<String> setCameraMotion(@Query("MotionDetect[0].Enable") boolean motion);

    @GET("configManager.cgi?action=setConfig")
    Call<String> setMotionSensitive(@Query("MotionDetect[0].Level") int sensitive);

    /**
     * Sends 18 values as Region[0] through Region[17] of the first motion window in one request,
     * and every one must be supplied.
     */
    @GET("configManager.cgi?action=setConfig")
    Call<String> setCameraMotionArea(@Query("MotionDetect[0].MotionDetectWindow[0].Region[0]") long region0,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[1]") long region1,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[2]") long region2,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[3]") long region3,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[4]") long region4,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[5]") long region5,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[6]") long region6,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[7]") long region7,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[8]") long region8,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[9]") long region9,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[10]") long region10,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[11]") long region11,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[12]") long region12,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[13]") long region13,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[14]") long region14,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[15]") long region15,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[16]") long region16,
                                     @Query("MotionDetect[0].MotionDetectWindow[0].Region[17]") long region17);
}
