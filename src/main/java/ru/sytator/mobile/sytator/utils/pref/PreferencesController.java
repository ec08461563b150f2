/*
 * Persists the app's user, authentication, licence and per-camera settings in one private Android
 * SharedPreferences file, with typed save, get and remove methods over fixed string keys.
 * getInstance opens the file once and keeps it in a static field that every instance method reads,
 * so it must run before any accessor is used. All writes go through one cached Editor and end with
 * apply(), which updates the in-memory values at once and writes the file in the background.
 * Per-camera settings use keys made of a prefix plus the camera name, and each getter supplies its
 * own default when the key is absent.
 */
package ru.sytator.mobile.sytator.utils.pref;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class PreferencesController {

    /**
     * The file name comes from the class's canonical name, giving
     * "ru.sytator.mobile.sytator.utils.pref.PreferencesController.storage". Renaming or moving this
     * class points to a new, empty file, so every stored value would be lost.
     */
    public static final String STORAGE_NAME       = PreferencesController.class.getCanonicalName() + ".storage";
    /**
     * Key strings are what is actually stored in the file, so changing any of them, including the
     * "MobileRetrofitService." ones, leaves earlier saved values unreachable under the new key.
     */
    public static final String USER_ID            = "MobileRetrofitService.user_id";
    public static final String AUTH_DATA_FINGER_KEY = "authDataFingerKey";
    public static final String AUTH_TYPE = "authType";
    public static final String PIN_FOR_SESSION = "pinForSession";
    public static final String RANDOM_KEY_FOR_SESSION = "randomKeyForSession";
    public static final String SAVED_AUTH_DATA = "savedAuthData";
    public static final String ENCRYPTED_FINGER_AUTH_DATA = "encryptedFingerAuthData";
    public static final String ENCRYPTED_FINGER_AUTH_DATA_RANDOM_KEY = "encryptedFingerAuthDataKey";
    public static final String ENCRYPTED_PIN_AUTH_DATA = "encryptedPinAuthData";
    public static final String DEVICE_ID          = "MobileRetrofitService.device_id";
    public static final String USER_CAMERAS_COUNT = "user_cameras_count";
    public static final String SCALE_RESOLUTION = "scaleResolution";
    /**
     * Prefixes ending in an underscore, here and below, are joined with a camera name, so camera
     * "Door" gets the keys "AudioKey_Door" and "VideoKey_Door".
     */
    public static final String AUDIO_PREFIX = "AudioKey_";
    public static final String VIDEO_PREFIX = "VideoKey_";
    public static final String PUSH_TOKEN = "firebase_or_huawei_token";
    public static final String LICENSE = "license";
    public static final String DEFAULT_LICENSE_VERSION = "1.0.0";
    public static final String CAMERA_MIC_VOLUME = "mic_volume";
    /**
     * Default returned by getCameraMicVolume when nothing is stored under CAMERA_MIC_VOLUME.
     */
    public static final float DEFAULT_RECORD_VOLUME = 1.0f;

    /**
     * These are values rather than keys; none of the methods below reads or writes them directly.
     */
    public static final String FINGER = "finger";
    public static final String PIN = "pin";
    public static final String SAVED = "saved";

    /**
     * getVideoQuality falls back to HD_QUALITY for a camera with no saved quality.
     */
    public static final String SD_QUALITY = "SD";
    public static final String HD_QUALITY = "HD";
    public static final String FHD_QUALITY = "FHD";

    /**
     * getPlayerForCamera defaults to GOOGLE_PLAYER (1) and getVideoStreamModeForCamera defaults to
     * RTMP_MODE (0).
     */
    public static final int GIRAFFE_PLAYER = 0;
    public static final int GOOGLE_PLAYER = 1;

    public static final int RTMP_MODE = 0;
    public static final int HLS_MODE = 1;

    public static final int PUSH_MODE = 0;
    public static final int HOLD_MODE = 1;

    private static final int SECONDS_IN_ONE_DAY = 84600;
    private static final int TIME_RULER_MIN_SCALE_RESOLUTION = 900;

    public static final String LAST_TIME_FOR_GET_ALERTS = "last_time_for_get_alerts";
    public static final String KEY_ACTIVE_DAYS = "activeDays_";
    public static final String KEY_TIME_ZONE_ID = "timeZoneId_";
    public static final String KEY_CAMERA_PLAYER = "cameraPlayer_";
    public static final String KEY_VIDEO_STREAM_MODE = "videoStreamMode_";
    public static final String GRID_TYPE_CAMERAS_LIST = "grid_type_cameras_list";
    public static final String KEY_MIC_VOLUME = "micVolume_";
    public static final String KEY_MIC_RECORD_MODE = "micRecordMode_";
    public static final String KEY_STREAM_VOLUME = "streamVolume";
    public static final String KEY_LAYOUT_TYPE = "layoutType";
    public static final String USER_HAS_MORE_ONE_CAMERA = "user_has_more_one_camera";
    public static final String APP_FEEDBACK_READY_TO_SHOW = "app_feedback_ready_to_show";
    public static final String APP_FEEDBACK_SHOW_LATER_CLICKED = "app_feedback_show_later_clicked";
    public static final String APP_FEEDBACK_ALREADY_SHOWN = "app_feedback_already_shown";
    public static final String APP_FEEDBACK_LAST_SHOW_TIME = "app_feedback_last_show_time";
    public static final String PREV_USER_IS_NOT_LOGOUT = "previous_user_is_not_logged_out";
    public static final String USER_REJECT_PERMISSION = "user_reject_permission";
    public static final String FOR_ALL_CAMERAS = "for_all_cameras";
    public static final String FOR_ALL_EVENTS_LIST = "for_all_events_list";
    /**
     * One Editor shared by every setter; an edit put on it without apply() is written by the next
     * apply() from any caller.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Set only inside getInstance; a PreferencesController built with new before that call would
     * find this null.
     */
    private static SharedPreferences preferences;
    private static PreferencesController preferencesController;

    /**
     * The first call reads the application context, which must already be available, and opens the
     * file in MODE_PRIVATE; later calls return the same object without touching the context again.
     */
    public static PreferencesController getInstance(){
        if (preferencesController == null){
            Context appContext = SYTATORApplication.getAppContext();
            preferences = appContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
            preferencesController = new PreferencesController();
        }
        return preferencesController;
    }

    /**
     * Created lazily from the static preferences, so getInstance must have run first.
     */
    public SharedPreferences.Editor getEditor(){
        if (editor == null)
            editor = preferences.edit();
        return editor;
    }

    public void saveUserID(int userId){
        getEditor().putInt(USER_ID, userId).apply();
    }

    /**
     * Returns 0 when no id has been saved or after removeAllAuthData.
     */
    public int getUserID(){
        return preferences.getInt(USER_ID, 0);
    }

    /**
     * The auth-related string getters below all return "" rather than null when the key is
     * missing, so callers test for an empty string.
     */
    public void saveAuthType(String authType){
        getEditor().putString(AUTH_TYPE, authType).apply();
    }
    public String getAuthType(){
        return preferences.getString(AUTH_TYPE, "");
    }
    public void removeAuthType(){
        getEditor().remove(AUTH_TYPE).apply();
    }

    public void savePinForSession(String pin){
        getEditor().putString(PIN_FOR_SESSION, pin).apply();
    }
    public String getPinForSession(){
        return preferences.getString(PIN_FOR_SESSION, "");
    }
    public void removePinForSession(){
        getEditor().remove(PIN_FOR_SESSION).apply();
    }

    public void saveRandomKeyForSession(String key){
        getEditor().putString(RANDOM_KEY_FOR_SESSION, key).apply();
    }
    public String getRandomKeyForSession(){
        return preferences.getString(RANDOM_KEY_FOR_SESSION, "");
    }
    public void removeRandomKeyForSession(){
        getEditor().remove(RANDOM_KEY_FOR_SESSION).apply();
    }

    public void saveSavedAuthData(String data){
        getEditor().putString(SAVED_AUTH_DATA, data).apply();
    }
    public String getSavedAuthData(){
        return preferences.getString(SAVED_AUTH_DATA, "");
    }
    public void removeSavedAuthData(){
        getEditor().remove(SAVED_AUTH_DATA).apply();
    }

    public void saveEncryptedFingerAuthData(String data){
        getEditor().putString(ENCRYPTED_FINGER_AUTH_DATA, data).apply();
    }
    public String getEncryptedFingerAuthData(){
        return preferences.getString(ENCRYPTED_FINGER_AUTH_DATA, "");
    }
    public void removeEncryptedFingerAuthData(){
        getEditor().remove(ENCRYPTED_FINGER_AUTH_DATA).apply();
    }

    public void saveEncryptedFingerAuthDataRandomKey(String encryptedDataKey){
        getEditor().putString(ENCRYPTED_FINGER_AUTH_DATA_RANDOM_KEY, encryptedDataKey).apply();
    }
    public String getEncryptedFingerAuthDataRandomKey(){
        return preferences.getString(ENCRYPTED_FINGER_AUTH_DATA_RANDOM_KEY, "");
    }
    public void removeEncryptedFingerAuthDataRandomKey(){
        getEditor().remove(ENCRYPTED_FINGER_AUTH_DATA_RANDOM_KEY).apply();
    }

    public void saveEncryptedPinAuthData(String data){
        getEditor().putString(ENCRYPTED_PIN_AUTH_DATA, data).apply();
    }
    public String getEncryptedPinAuthData(){
        return preferences.getString(ENCRYPTED_PIN_AUTH_DATA, "");
    }
    public void removeEncryptedPinAuthData(){
        getEditor().remove(ENCRYPTED_PIN_AUTH_DATA).apply();
    }

    /**
     * Unlike USER_ID, the device id is not removed by removeAllAuthData and survives a logout.
     */
    public void setDeviceId(String deviceId){
        getEditor().putString(DEVICE_ID, deviceId).apply();
    }
    public String getDeviceId(){
        return preferences.getString(DEVICE_ID, "");
    }

    /**
     * Removes all listed keys in one batch with a single apply(). USER_ID, LICENSE and
     * FOR_ALL_EVENTS_LIST are cleared too, so afterwards getUserID gives 0, getLicense gives
     * "1.0.0" and the events-list zone returns to its default; DEVICE_ID, the push token,
     * FOR_ALL_CAMERAS and the prefixed per-camera values are left in place.
     */
    public void removeAllAuthData() {
        getEditor().remove(AUTH_TYPE).remove(AUTH_DATA_FINGER_KEY).remove(ENCRYPTED_FINGER_AUTH_DATA).remove(ENCRYPTED_FINGER_AUTH_DATA_RANDOM_KEY)
                .remove(ENCRYPTED_PIN_AUTH_DATA).remove(PIN_FOR_SESSION).remove(RANDOM_KEY_FOR_SESSION).remove(SAVED_AUTH_DATA)
                .remove(LICENSE).remove(USER_ID).remove(KEY_TIME_ZONE_ID).remove(FOR_ALL_EVENTS_LIST).apply();
    }

    public void setCamerasCount(int camerasCount){
        getEditor().putInt(USER_CAMERAS_COUNT, camerasCount).apply();
    }
    public int getCamerasCount(){
        return preferences.getInt(USER_CAMERAS_COUNT, 0);
    }

    /**
     * Reads a float and widens it to double; a value stored under this key as another type makes
     * getFloat throw ClassCastException.
     */
    public double getCameraMicVolume() {
        return preferences.getFloat(CAMERA_MIC_VOLUME, DEFAULT_RECORD_VOLUME);
    }

    public void setTimeRulerScale(int scale){
        getEditor().putInt(SCALE_RESOLUTION, scale).apply();
    }
    /**
     * Falls back to TIME_RULER_MIN_SCALE_RESOLUTION, 900, when no scale has been saved.
     */
    public int getTimeRulerScale(){
        return preferences.getInt(SCALE_RESOLUTION, TIME_RULER_MIN_SCALE_RESOLUTION);
    }

    public void setAudioStreamVolume(String cameraName, int audioVolume){
        getEditor().putInt(AUDIO_PREFIX + cameraName, audioVolume).apply();
    }
    /**
     * A camera with no saved volume gets 5.
     */
    public int getAudioStreamVolume(String cameraName){
        return preferences.getInt(AUDIO_PREFIX + cameraName, 5);
    }

    public void setVideoQuality(String cameraName, String quality){
        getEditor().putString(VIDEO_PREFIX + cameraName, quality).apply();
    }
    public String getVideoQuality(String cameraName){
        return preferences.getString(VIDEO_PREFIX + cameraName, HD_QUALITY);
    }
    /**
     * Reads any string key the caller names, not a fixed one; the second overload uses "" as its
     * default.
     */
    public String getLastWifiName(String key, String value) { return preferences.getString(key, value); }
    public String getLastWifiName(String key) { return preferences.getString(key, ""); }

    public void savePushNotificationToken(String token){
        getEditor().putString(PUSH_TOKEN, token).apply();
    }
    /**
     * Unlike the other string getters, this returns null when no token is stored.
     */
    public String getPushNotificationToken() {
        return preferences.getString(PUSH_TOKEN, null);
    }


    /**
     * True both when "1.0.0" is stored and when no licence is stored, because getLicense falls
     * back to DEFAULT_LICENSE_VERSION and so never hands equals a null.
     */
    public boolean userHaveDefaultLicense() {
        if (getLicense().equals(DEFAULT_LICENSE_VERSION))
            return true;
        else
            return false;
    }
    public String getLicense() {
        return preferences.getString(LICENSE, DEFAULT_LICENSE_VERSION);
    }
    public void setLicense(String version) {
        getEditor().putString(LICENSE, version).apply();
    }


    /**
     * Private key, so only these two methods touch it; 0 means cameras have never been fetched.
     */
    private static final String LAST_TIME_GET_CAMERAS = "last_time_get_cameras";
    public void setLastTimeGetCameras(long timeStamp){
        getEditor().putLong(LAST_TIME_GET_CAMERAS, timeStamp).apply();
    }
    public long getLastTimeGetCameras(){
        return preferences.getLong(LAST_TIME_GET_CAMERAS, 0);
    }


    public void setLastTimeForGetAlertsAllCameras(long timeStamp){
        getEditor().putLong(LAST_TIME_FOR_GET_ALERTS, timeStamp).apply();
    }
    public long getLastTimeForGetAlertsAllCameras(){
        return preferences.getLong(LAST_TIME_FOR_GET_ALERTS, 0);
    }


    public void setLastTimeForGetActiveDays(String cameraName, long timestamp){
        getEditor().putLong(KEY_ACTIVE_DAYS + cameraName, timestamp).apply();
    }
    /**
     * Accepts values stored as long or as int and gives 0 when the key is absent.
     */
    public long getLastTimeForGetActiveDays(String cameraName){
        try {
            return preferences.getLong(KEY_ACTIVE_DAYS + cameraName, 0);

        }catch (ClassCastException e){
            // The value may be stored as an int; rewrite it as a long
            int data = preferences.getInt(KEY_ACTIVE_DAYS + cameraName, -1);
            // -1 marks the key as missing, so a stored int of exactly -1 is treated as absent and
            // 0 is returned. Trace: a stored int 1700 makes getLong throw, getInt returns 1700,
            // the value is rewritten as long 1700 and returned, and the next call succeeds through
            // getLong. A value of any other type makes the inner getInt throw its own
            // ClassCastException out of the method.
            if (data != -1){
                setLastTimeForGetActiveDays(cameraName, data);
                return data;
            }
        }
        // Also reached when the int fallback finds nothing.
        return 0;
    }

    /**
     * An instance field rather than static, unlike the other keys, but the string is the same for
     * every instance.
     */
    private final String EVENTS_FILTER_PROPERTIES = "events_filter_properties";
    public void setEventsFilterProperties(Set<String> properties){
        getEditor().putStringSet(EVENTS_FILTER_PROPERTIES, properties).apply();
    }
    /**
     * Returns null when nothing is saved; the returned set belongs to SharedPreferences and must
     * not be modified in place, so changes are saved by passing a new set to
     * setEventsFilterProperties.
     */
    public Set<String> getEventsFilterProperties(){
        return preferences.getStringSet(EVENTS_FILTER_PROPERTIES, null);
    }


    public void saveTimeZoneIdForAllCameras(String timeZoneId){
        getEditor().putString(FOR_ALL_CAMERAS, timeZoneId).apply();
    }
    /**
     * All three time-zone getters default to the region ID "Asia/Almaty" when no zone has been
     * saved for their key.
     */
    public String getTimeZoneIdForAllCameras(){
        return preferences.getString(FOR_ALL_CAMERAS, "Asia/Almaty");
    }

    public void saveTimeZoneIdForEventsList(String timeZoneId){
        getEditor().putString(FOR_ALL_EVENTS_LIST, timeZoneId).apply();
    }
    public String getTimeZoneIdForEventsList(){
        return preferences.getString(FOR_ALL_EVENTS_LIST, "Asia/Almaty");
    }

    public void saveTimeZoneIdForCamera(String cameraName, String timeZoneId){
        getEditor().putString(KEY_TIME_ZONE_ID + cameraName, timeZoneId).apply();
    }
    /**
     * Keyed by KEY_TIME_ZONE_ID plus the camera name, so each camera keeps its own zone apart from
     * FOR_ALL_CAMERAS.
     */
    public String getTimeZoneIdForCamera(String cameraName){
        return preferences.getString(KEY_TIME_ZONE_ID + cameraName, "Asia/Almaty");
    }

    public void savePlayerForCamera(String cameraName, int player){
        getEditor().putInt(KEY_CAMERA_PLAYER + cameraName, player).apply();
    }
    /**
     * Stored ints are expected to be GIRAFFE_PLAYER or GOOGLE_PLAYER; any other int is returned as
     * it is.
     */
    public int getPlayerForCamera(String cameraName){
        return preferences.getInt(KEY_CAMERA_PLAYER + cameraName, GOOGLE_PLAYER);
    }

    public void saveVideoStreamModeForCamera(String cameraName, int mode){
        getEditor().putInt(KEY_VIDEO_STREAM_MODE + cameraName, mode).apply();
    }
    public int getVideoStreamModeForCamera(String cameraName){
        return preferences.getInt(KEY_VIDEO_STREAM_MODE + cameraName, RTMP_MODE);
    }

    public void setGridTypeCamerasList(boolean gridType){
        getEditor().putBoolean(GRID_TYPE_CAMERAS_LIST, gridType).apply();
    }

    public boolean isGridTypeCamerasList(){
        return preferences.getBoolean(GRID_TYPE_CAMERAS_LIST, false);
    }

    public void setPrevUserIsNotLogout(boolean logout){
        getEditor().putBoolean(PREV_USER_IS_NOT_LOGOUT, logout).apply();
    }

    public boolean isPrevUserIsNotLogout(){
        return preferences.getBoolean(PREV_USER_IS_NOT_LOGOUT, false);
    }

    public void setUserHasMoreOneCamera(boolean hasMoreOneCamera){
        getEditor().putBoolean(USER_HAS_MORE_ONE_CAMERA, hasMoreOneCamera).apply();
    }

    /**
     * Defaults to true, unlike the other flags here, which default to false.
     */
    public boolean isUserHasMoreOneCamera(){
        return preferences.getBoolean(USER_HAS_MORE_ONE_CAMERA, true);
    }

    public void setAppFeedbackReadyToShow(boolean readyToShow){
        getEditor().putBoolean(APP_FEEDBACK_READY_TO_SHOW, readyToShow).apply();
    }
    public boolean isAppFeedbackReadyToShow(){
        return preferences.getBoolean(APP_FEEDBACK_READY_TO_SHOW, false);
    }

    public void setUserClickedShowLaterAppFeedback(boolean clicked){
        getEditor().putBoolean(APP_FEEDBACK_SHOW_LATER_CLICKED, clicked).apply();
    }
    public boolean getUserClickedShowLaterAppFeedback(){
        return preferences.getBoolean(APP_FEEDBACK_SHOW_LATER_CLICKED, false);
    }

    public void setAppFeedbackAlreadyShown(boolean shown){
        getEditor().putBoolean(APP_FEEDBACK_ALREADY_SHOWN, shown).apply();
    }
    public boolean isAppFeedbackAlreadyShown(){
        return preferences.getBoolean(APP_FEEDBACK_ALREADY_SHOWN, false);
    }

    public void setLastTimeShowFeedBack(long timeStamp){
        getEditor().putLong(APP_FEEDBACK_LAST_SHOW_TIME, timeStamp).apply();
    }
    /**
     * 0 means feedback has never been shown; the timestamp is stored as given, so its unit is the
     * caller's.
     */
    public long getLastTimeShowFeedBack(){
        return preferences.getLong(APP_FEEDBACK_LAST_SHOW_TIME, 0);
    }

    public void setUserRejectedPermissionTwoTimes(boolean rejectedTwoTimes){
        getEditor().putBoolean(USER_REJECT_PERMISSION, rejectedTwoTimes).apply();
    }

    public boolean isUserRejectedPermissionTwoTimes(){
        return preferences.getBoolean(USER_REJECT_PERMISSION, false);
    }
}
