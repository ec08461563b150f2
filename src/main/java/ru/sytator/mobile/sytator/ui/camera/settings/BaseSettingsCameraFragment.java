package ru.sytator.mobile.sytator.ui.camera.settings;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.api.CameraControlAPI;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.CameraFirmwareAPI;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.AvailableFirmwaresResponse;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.FlashRequest;

/**
 * Base of the camera settings screens that depend on the camera's firmware. It reads the
 * "camera_info" argument and silently updates the camera's firmware when the firmware host lists a
 * newer build for the version the camera reports.
 */
public abstract class BaseSettingsCameraFragment extends Fragment {

    protected CameraInfo cameraInfo;

    private Disposable firmwareUpdate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cameraInfo = getArguments().getParcelable("camera_info");
        }
    }

    /**
     * Shows or hides the "firmware is being updated" part of the screen.
     */
    abstract void showUpdateFirmwareProcess(boolean show);

    /**
     * Called with the version the camera reports after an update.
     */
    protected void onFirmwareUpdated(String firmwareVersion) {
    }

    /**
     * Asks the camera for its version and the firmware host for the builds that version can move
     * to. The newest of them (by unixUTC) is flashed, with the progress shown meanwhile; the
     * camera's version is then read again. Cameras without a URL and demo accounts are skipped.
     * Results arrive on the main thread, never during this call.
     */
    void checkUpdateFirmware() {
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty()
                || MobileRetrofitService.getInstance().isDemo()) return;

        CameraControlAPI cameraApi = CameraControlRetrofitService.getApi(cameraInfo.getUrl());
        CameraFirmwareAPI firmwareApi = new Retrofit.Builder()
                .baseUrl(ClientBuildConfig.FIRMWARE_UPDATE_HOST)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(CameraFirmwareAPI.class);

        firmwareUpdate = cameraApi.requestGetFirmwareRx()
                .flatMap(reply -> firmwareApi.getAvailableFirmwaresResponseRx()
                        .flatMap(list -> newerFirmware(list, versionOf(reply))))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(firmware -> showUpdateFirmwareProcess(true))
                .observeOn(Schedulers.io())
                .flatMap(firmware -> {
                    CameraInfo.CameraUrlData cameraData = cameraInfo.getCameraData();
                    FlashRequest request = new FlashRequest();
                    request.serial = cameraData.serial;
                    request.firmware = firmware;
                    request.login = cameraData.login;
                    request.password = cameraData.pass;
                    firmwareApi.flash(request).execute();
                    return cameraApi.requestGetFirmwareRx();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reply -> {
                    showUpdateFirmwareProcess(false);
                    onFirmwareUpdated(versionOf(reply));
                }, error -> {
                    Log.e("BaseSettingsCamera", "Error checkUpdateFirmware", error);
                    showUpdateFirmwareProcess(false);
                });
    }

    /**
     * The camera answers "version=..."; the text after the first "=" is the version.
     */
    private static String versionOf(String reply) {
        return reply.split("=")[1].trim();
    }

    private static Observable<String> newerFirmware(AvailableFirmwaresResponse response, String version) {
        List<AvailableFirmwaresResponse.Message> firmwares =
                response.message != null ? response.message.get(version) : null;
        AvailableFirmwaresResponse.Message newest = null;
        if (firmwares != null) {
            for (AvailableFirmwaresResponse.Message firmware : firmwares) {
                if (firmware.name != null && !firmware.name.equals(version) && (newest == null
                        || unixUTC(firmware) > unixUTC(newest))) newest = firmware;
            }
        }
        return newest == null ? Observable.empty() : Observable.just(newest.name);
    }

    private static long unixUTC(AvailableFirmwaresResponse.Message firmware) {
        return firmware.unixUTC != null ? firmware.unixUTC : 0;
    }

    @Override
    public void onDestroyView() {
        if (firmwareUpdate != null) firmwareUpdate.dispose();
        super.onDestroyView();
    }
}
