/*
 * Wraps the MobileAPI calls for the app's screens: each public method starts one asynchronous
 * request and turns Retrofit's reply or failure into a RestState plus data for its own callback
 * interface. Every request goes through enqueue, which maps a 2xx reply to SUCCESS with the parsed
 * body, and anything else to ERROR with error text. enqueueString narrows that to one string for
 * the many plain-text endpoints. The interceptor reads authToken at the moment each request is
 * sent, so setAuthToken must run before any call that needs a session. A later token takes effect
 * without rebuilding the client.
 */
package ru.sytator.mobile.sytator.api;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.api.pojo.AddDeviceResponse;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.LoginRequest;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.api.pojo.ProfileResponse;
import ru.sytator.mobile.sytator.api.pojo.PublicCamera;
import ru.sytator.mobile.sytator.api.pojo.UserBalance;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Lazily created shared instance over MobileAPI, built on first use from API_MOBILE_END_POINT.
 * It holds the session: the access token, sent with every call as "Authorization: Bearer …", the
 * refresh token, and the user id of the last sign-in (kept in preferences). Callbacks run on the
 * main thread. On an HTTP error they get the raw error body, on a network failure its message.
 */
public class MobileRetrofitService {
    /**
     * The one shared instance; getInstance creates it on the first call and returns that same
     * object on every later call.
     */
    private static MobileRetrofitService mobileRetrofitService;
    /**
     * Built by getMobileApi on first use and then reused, so the OkHttp client and its interceptor
     * are created once per instance.
     */
    private MobileAPI mobileAPI;
    /**
     * Read by the interceptor on every request and by isAuth; while it is null or empty, requests
     * go out with no Authorization header.
     */
    private String authToken;
    /**
     * Read only by refreshAuthToken; nothing in this class updates it from a server reply, so it
     * changes only through setRefreshToken.
     */
    private String refreshToken;
    private String licenseVersion;

    public static MobileRetrofitService getInstance() {
        if (mobileRetrofitService == null) {
            mobileRetrofitService = new MobileRetrofitService();
        }
        return mobileRetrofitService;
    }

    private MobileAPI getMobileApi() {
        if (mobileAPI == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        String token = authToken;
                        // An empty token counts the same as none, and the request goes on
                        // unchanged.
                        if (token != null && !token.isEmpty()) {
                            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
            mobileAPI = new Retrofit.Builder()
                    .baseUrl(ClientBuildConfig.API_MOBILE_END_POINT)
                    .client(client)
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build()
                    .create(MobileAPI.class);
        }
        return mobileAPI;
    }

    public boolean isAuth() {
        // Only the presence of an access token is checked; an expired token still counts as signed
        // in until it is replaced.
        return authToken != null && !authToken.isEmpty();
    }

    /**
     * The first commit has no way into a demo account (its entry would be on the sign-in screen),
     * so no session here is a demo one.
     */
    public boolean isDemo() {
        return false;
    }

    public void setAuthToken(String accessToken) {
        authToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * The licence version the server gave with the session's tokens.
     */
    public String getLicenseVersion() {
        return licenseVersion;
    }

    public void setLicenseVersion(String licenseVersion) {
        this.licenseVersion = licenseVersion;
    }

    public int getUid() {
        // Read from preferences, so it holds the uid of the last successful sign-in or refresh,
        // even one from before the app restarted.
        return PreferencesController.getInstance().getUserID();
    }

    /**
     * A successful sign-in keeps its uid. The tokens are the caller's to set.
     */
    public void getAuthToken(String login, String password, OnMobileRestHandler.OnGetAuthTokenListener listener) {
        enqueue(getMobileApi().getAuthToken(new LoginRequest(login, password)), (state, response, error, failed) -> {
            if (state == RestState.SUCCESS) {
                // Saved before the listener runs, so getUid already returns the new id inside the
                // callback.
                PreferencesController.getInstance().saveUserID(response.uid);
            }
            listener.onGetAuthTokenCallback(state, response);
        });
    }

    public void refreshAuthToken(OnMobileRestHandler.OnGetRefreshAuthTokenListener listener) {
        // Sends whatever refreshToken holds at this moment, as set by the last setRefreshToken.
        enqueue(getMobileApi().refreshAuthToken(refreshToken), (state, response, error, failed) -> {
            if (state == RestState.SUCCESS) {
                // As with sign-in, only the uid is stored on success; the new tokens in the
                // response are left for the listener to store.
                PreferencesController.getInstance().saveUserID(response.uid);
            }
            listener.onGetRefreshAuthTokenCallback(state, response);
        });
    }

    /**
     * onSuccess for every HTTP reply (ERROR with a null response on an HTTP error), onError with
     * the message of a network failure.
     */
    public void getDevAndGroups(OnMobileRestHandler.OnDevAndGroupsCallback callback) {
        enqueue(getMobileApi().getDevAndGroups(), (state, response, error, failed) -> {
            // The branch is on failed, not on state, which is why an HTTP error goes to onSuccess
            // rather than onError.
            if (failed) {
                callback.onError(error);
            } else {
                callback.onSuccess(state, response);
            }
        });
    }

    public void getPublicCameras(OnMobileRestHandler.OnPublicCamerasCallback callback) {
        // Same split as getDevAndGroups; on an HTTP error cameras is null.
        enqueue(getMobileApi().getPublicCameras(), (state, cameras, error, failed) -> {
            if (failed) {
                callback.onError(error);
            } else {
                callback.onSuccess(state, cameras);
            }
        });
    }

    public void getUserBalance(OnMobileRestHandler.OnUserBalanceCallback callback) {
        // The error text is dropped here: an ERROR arrives with a null balance and nothing saying
        // why.
        enqueue(getMobileApi().getUserBalance(),
                (state, balance, error, failed) -> callback.onUserBalanceCallback(state, balance));
    }

    public void getUserData(OnMobileRestHandler.OnUserDataCallback callback) {
        // As with the balance, an ERROR reaches the callback with a null profile and no error
        // text.
        enqueue(getMobileApi().getUserData(),
                (state, profile, error, failed) -> callback.onUserDataCallback(state, profile));
    }

    public void sendAppFeedback(String feedback, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().sendAppFeedback(feedback), callback);
    }

    public void editDeviceName(String devcode, String name, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().editDeviceName(devcode, name), callback);
    }

    /**
     * The map's "flag" ("1" public, "0" not) goes out as the form field pub_flag.
     */
    public void editDeviceCoordinates(Map<String, String> map, OnMobileRestHandler.OnStringCallback callback) {
        // Reads the five keys devcode, latitude, longitude, address and flag; a key missing from
        // the map yields null for that argument.
        enqueueString(getMobileApi().editDeviceCoordinates(map.get("devcode"), map.get("latitude"),
                map.get("longitude"), map.get("address"), map.get("flag")), callback);
    }

    public void enableCloudSync(String devcode, int enable, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().editCloudSync(devcode, enable), callback);
    }

    public void getSyncInfo(String devcode, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().getCloudSyncInfo(devcode), callback);
    }

    /**
     * SUCCESS hands back {"success":{"enable_scheduler_alarm":…,"time_scheduler_alarm":…}}.
     */
    public void getSchedulerInfo(String devcode, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().getCameraSchedulerInfo(devcode), callback);
    }

    public void setScheduler(String devcode, String scheduler, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().setCameraScheduler(devcode, scheduler), callback);
    }

    public void deleteEventFromCamera(String body, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().deleteEventFromCamera(body), callback);
    }

    /**
     * Adds the camera to the signed-in user.
     */
    public void addRtspCamera(String rtspUrl, OnMobileRestHandler.OnStringCallback callback) {
        // The owner id comes from getUid, the uid saved by the last successful sign-in or refresh.
        enqueueString(getMobileApi().addRtspCam(getUid(), rtspUrl), callback);
    }

    /**
     * Adds the camera with this serial to the signed-in user; an HTTP error ends the Observable
     * with an error.
     */
    public Observable<AddDeviceResponse> addImouCam(String serial, String login, String password) {
        // Not enqueued: the request starts only when the caller subscribes, and results are not
        // routed through the main-thread executor, so the caller chooses where to observe them.
        return getMobileApi().addImouCam(serial, login, password);
    }

    public void deleteDevice(String devcode, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().deleteDevice(devcode), callback);
    }

    public void doPTZAction(String action, String devcode, OnMobileRestHandler.OnMovingPtzCameraCallback callback) {
        // Only the state reaches the callback; the reply body and any error text are dropped.
        enqueue(getMobileApi().doPTZAction(action, devcode),
                (state, body, error, failed) -> callback.onMovingPtzCameraCallback(state));
    }

    public void checkCameraSerial(String serial, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().checkCamSerial(serial), callback);
    }

    /**
     * groupId -1 takes the camera out of its group.
     */
    public void editGroups(String devcode, int groupId, OnMobileRestHandler.OnStringCallback callback) {
        // The map keys are the names the server reads, devcode and group_id.
        Map<String, Object> body = new HashMap<>();
        body.put("devcode", devcode);
        body.put("group_id", groupId);
        enqueueString(getMobileApi().moveCameraToGroup(body), callback);
    }

    public void createGroup(String name, String parentId, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().createGroup(name, parentId), callback);
    }

    public void deleteGroup(String groupId, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().deleteGroup(groupId), callback);
    }

    public void changeTariff(String devcode, String tariffId, int extraDays, OnMobileRestHandler.OnStringCallback callback) {
        enqueueString(getMobileApi().changeTariff(devcode, tariffId, extraDays), callback);
    }

    /**
     * label names the push service; the server is told "1" for Huawei's, else "0". SUCCESS hands
     * back the token.
     */
    public void editPushNotificationToken(String token, String label, OnMobileRestHandler.OnPushTokenRegistered callback) {
        // The callback's second argument is the sent token on SUCCESS and the error text
        // otherwise, e.g. "abc" after a 200 reply, or the raw error body after a 403.
        enqueue(getMobileApi().editDeviceToken(token, "Huawei".equalsIgnoreCase(label) ? "1" : "0"),
                (state, body, error, failed) -> callback.onPushTokenRegistered(state, state == RestState.SUCCESS ? token : error));
    }

    private void enqueueString(Call<String> call, OnMobileRestHandler.OnStringCallback callback) {
        // One string serves both outcomes, the body on SUCCESS and the error body or failure
        // message otherwise, so callers must check state to tell them apart.
        enqueue(call, (state, body, error, failed) -> callback.onCallback(state, state == RestState.SUCCESS ? body : error));
    }

    private <T> void enqueue(Call<T> call, Reply<T> reply) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
                // isSuccessful means an HTTP code from 200 to 299; a 204 gives SUCCESS with a null
                // body.
                if (response.isSuccessful()) {
                    reply.on(RestState.SUCCESS, response.body(), null, false);
                } else {
                    // errorBody reads and closes the error stream, so its text can be taken only
                    // once for each response.
                    reply.on(RestState.ERROR, null, errorBody(response), false);
                }
            }

            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                // failed marks a transport failure with no HTTP reply at all, such as a lost
                // connection or a timeout; Throwable.getMessage may be null.
                reply.on(RestState.ERROR, null, t.getMessage(), true);
            }
        });
    }

    private static String errorBody(Response<?> response) {
        // try-with-resources closes the error body whether reading it succeeds or throws.
        try (ResponseBody body = response.errorBody()) {
            // A reply with no error body gives an empty string rather than null.
            return body == null ? "" : body.string();
        } catch (IOException e) {
            // A read failure returns the exception's message instead, so the caller still gets
            // ERROR and never an exception.
            return e.getMessage();
        }
    }

    /**
     * body on SUCCESS; error is the raw error body, or the failure message when failed.
     */
    private interface Reply<T> {
        void on(RestState state, T body, String error, boolean failed);
    }

    /**
     * Each public call above takes one of these types, and its method runs once per request,
     * because Retrofit calls exactly one of onResponse or onFailure.
     */
    public interface OnMobileRestHandler {
        interface OnStringCallback {
            void onCallback(RestState state, String data);
        }

        interface OnDevAndGroupsCallback {
            void onSuccess(RestState state, DevAndGroupsResponse response);

            /**
             * Called only for transport failures, with the exception's message.
             */
            void onError(String error);
        }

        interface OnPublicCamerasCallback {
            void onSuccess(RestState state, List<PublicCamera> cameras);

            void onError(String error);
        }

        interface OnUserBalanceCallback {
            void onUserBalanceCallback(RestState state, UserBalance balance);
        }

        interface OnUserDataCallback {
            void onUserDataCallback(RestState state, ProfileResponse profile);
        }

        interface OnGetAuthTokenListener {
            void onGetAuthTokenCallback(RestState state, LoginResponse response);
        }

        interface OnGetRefreshAuthTokenListener {
            void onGetRefreshAuthTokenCallback(RestState state, LoginResponse response);
        }

        interface OnPushTokenRegistered {
            void onPushTokenRegistered(RestState state, String pushToken);
        }

        interface OnMovingPtzCameraCallback {
            void onMovingPtzCameraCallback(RestState state);
        }
    }
}
