/*
 * Wraps one Retrofit ServiceAPI for the service at API_DEVICE_END_POINT behind a singleton created
 * on first use. The callback methods enqueue a Call and turn its outcome into a RestState plus a
 * value for the caller's listener. The Observable and Call methods return the ServiceAPI result
 * untouched, for the caller to subscribe to or execute.
 */
package ru.sytator.mobile.sytator.api;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.api.pojo.AlarmResponse;
import ru.sytator.mobile.sytator.api.pojo.GetCloudInfoResponse;

public class SytatorRetrofitService {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SytatorRetrofitService sytatorRetrofitService;
    /**
     * Static, so all instances share one ServiceAPI. It is built once, and the base URL read at
     * that moment stays in use even if API_DEVICE_END_POINT is reassigned later.
     */
    private static ServiceAPI serviceAPI;

    public static SytatorRetrofitService getInstance() {
        if (sytatorRetrofitService == null) {
            sytatorRetrofitService = new SytatorRetrofitService();
        }
        return sytatorRetrofitService;
    }

    private ServiceAPI getServiceApi() {
        if (serviceAPI == null) {
            // No client is given, so Retrofit uses a plain OkHttp client with default settings and
            // no auth headers.
            RxJava2CallAdapterFactory rxAdapter =
                    RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
            Retrofit retrofitRequest =
                    new Retrofit.Builder()
                            .baseUrl(ClientBuildConfig.API_DEVICE_END_POINT)
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create())
                            .addCallAdapterFactory(rxAdapter)
                            .build();
            serviceAPI = retrofitRequest.create(ServiceAPI.class);
        }
        return serviceAPI;
    }

    /**
     * On SUCCESS, serverIp is the raw response text. On an HTTP error it is null, and on a network
     * failure it holds the exception message instead of an address.
     */
    public void getServerIp(String cloudId, @NonNull SytatorServiceCallbacks.OnServerIP onServerIP) {
        getServiceApi().getServerIP(cloudId)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        if (response.isSuccessful()) {
                            String ipAddress = response.body();
                            onServerIP.onServerIpCallback(RestState.SUCCESS, ipAddress);
                        } else {
                            onServerIP.onServerIpCallback(RestState.ERROR, null);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        onServerIP.onServerIpCallback(RestState.ERROR, t.getMessage());
                    }
                });
    }

    public void getArchiveStreamUrl(String cloudId,
                                    long startTime,
                                    int duration,
                                    @NonNull SytatorServiceCallbacks.OnArchiveUrl onArchiveUrl) {
        getServiceApi().getArchiveURL(cloudId, startTime, duration)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        if (response.isSuccessful()) {
                            String url = "https:" + response.body();
                            onArchiveUrl.onArchiveUrlCallback(RestState.SUCCESS, url);
                        } else {
                            onArchiveUrl.onArchiveUrlCallback(RestState.ERROR, null);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        onArchiveUrl.onArchiveUrlCallback(RestState.ERROR, t.getMessage());
                    }
                });
    }

    public void getStreamUrl(@NonNull String cloudId,
                             boolean isRTMP,
                             @NonNull SytatorServiceCallbacks.OnStreamUrl onStreamUrl) {
        // isRTMP chooses between two endpoints for the same cloud ID, and both return the URL as
        // plain text.
        Call<String> getUrl = isRTMP
                ? getServiceApi().getRTMPUrl(cloudId)
                : getServiceApi().getHLSUrl(cloudId);
        getUrl.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull final Call<String> call, @NonNull final Response<String> response) {
                // Unlike the other callback methods, this one treats a successful reply with a
                // null body as an error, so SUCCESS always comes with a non-null URL.
                if (!response.isSuccessful() || response.body() == null) {
                    onStreamUrl.onStreamUrlCallback(RestState.ERROR, null);
                    return;
                }
                onStreamUrl.onStreamUrlCallback(RestState.SUCCESS, response.body());
            }

            @Override
            public void onFailure(@NonNull final Call<String> call, @NonNull final Throwable t) {
                onStreamUrl.onStreamUrlCallback(RestState.ERROR, t.getMessage());
            }
        });

    }

    public void getAlarmsInRange(@NonNull final String cloudId,
                                 long startDate,
                                 long endDate,
                                 @NonNull SytatorServiceCallbacks.OnAlarmsInRange onAlarmsInRange) {
        // On an HTTP error or a network failure the callback fires with null.
        getServiceApi().getAlarms(cloudId, startDate, endDate).enqueue(new Callback<AlarmResponse>() {
            @Override
            public void onResponse(@NonNull Call<AlarmResponse> call, @NonNull Response<AlarmResponse> response) {
                // Only network failures are logged; HTTP errors reach the callback without a log
                // entry.
                onAlarmsInRange.onAlarmsCallback(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<AlarmResponse> call, @NonNull Throwable t) {
                Log.e("getAlarmsInRange", t.toString());
                onAlarmsInRange.onAlarmsCallback(null);
            }
        });
    }

    /**
     * Returns the Observable untouched; the call adapter subscribes it on the io scheduler, so
     * callers choose where to observe the results.
     */
    public Observable<AlarmResponse> getAlarmsObservable(@NonNull String cloudId, long startDate, long endDate) {
        return getServiceApi().getAlarmsObservable(cloudId, startDate, endDate);
    }

    public Observable<GetCloudInfoResponse> getCloudInfo(@NonNull String cloudId) {
        return getServiceApi().getCloudInfo(cloudId);
    }

    /**
     * JSON text: only AlarmTimeResponse's kotlinx serializers decode it, not this Retrofit's Gson.
     */
    public Call<String> getAlarmsTime(@NonNull String cloudId) {
        return getServiceApi().getAlarmsTime(cloudId);
    }

    public Observable<String> getCloudIdRx(@NonNull String cloudId) {
        return getServiceApi().getCloudIdRx(cloudId);
    }

    public Observable<String> getCloudServerIpRx(@NonNull String cloudId) {
        return getServiceApi().getCloudServerIpRx(cloudId);
    }

    /**
     * Listener types for the callback methods. On Android, Retrofit delivers enqueue callbacks on
     * the main thread, so these listeners run there.
     */
    public interface SytatorServiceCallbacks {
        interface OnServerIP {
            /**
             * SUCCESS pairs with the value. ERROR pairs with null on an HTTP error, or with the
             * failure message on a network failure. OnArchiveUrl and OnStreamUrl follow the same
             * pairing.
             */
            void onServerIpCallback(RestState result, String serverIp);
        }

        interface OnArchiveUrl {
            void onArchiveUrlCallback(RestState result, String archiveUrl);
        }

        interface OnStreamUrl {
            void onStreamUrlCallback(RestState result, String streamUrl);
        }

        interface OnAlarmsInRange {
            void onAlarmsCallback(@Nullable AlarmResponse response);
        }
    }
}
