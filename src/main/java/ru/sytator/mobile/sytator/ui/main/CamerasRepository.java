/*
 * Keeps the user's camera list from dev_and_groups in a single shared instance and serves it from
 * memory while the fetch time stored in preferences is recent. A fresh reply also updates the
 * stored camera count and the more-than-one-camera flag. It then tells the alerts listener whether
 * any camera has alerts and finally passes the list to the caller.
 */
package ru.sytator.mobile.sytator.ui.main;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Список камер пользователя с сервера (dev_and_groups), закэшированный на CACHE_TIME.
 * resetCashTime() заставляет следующий getCameras снова спросить сервер.
 */
public class CamerasRepository {

    /**
     * Время жизни кэша списка камер, мс.
     */
    private static final long CACHE_TIME = 5 * 60 * 1000;

    private static CamerasRepository camerasRepository;

    private final PreferencesController prefController = PreferencesController.getInstance();
    /**
     * Null until the first successful fetch. Because it lives only in memory while the fetch time
     * is stored in preferences, a new process always asks the server again.
     */
    private List<CameraInfo> cameras;
    private MainActivity.OnHasAlertsListener hasAlertsListener;

    public interface OnGetCamerasListener {
        void onGetCameras(List<CameraInfo> cameras);

        void onFailed();
    }

    public static CamerasRepository getInstance() {
        if (camerasRepository == null) {
            camerasRepository = new CamerasRepository();
        }
        return camerasRepository;
    }

    /**
     * Setting the time to 0 makes the next getCameras see an old fetch and ask the server.
     */
    public void resetCashTime() {
        prefController.setLastTimeGetCameras(0);
    }

    /**
     * Слушатель вызывается только после ответа сервера, а не здесь.
     */
    public void setHasAlertsListener(MainActivity.OnHasAlertsListener hasAlertsListener) {
        this.hasAlertsListener = hasAlertsListener;
    }

    public void getCameras(OnGetCamerasListener listener) {
        // For example, with a fetch at time t, a call at t+4 min is answered from memory, and a
        // call at t+6 min asks the server.
        if (cameras != null && System.currentTimeMillis() - prefController.getLastTimeGetCameras() < CACHE_TIME) {
            listener.onGetCameras(cameras);
            return;
        }

        MobileRetrofitService.getInstance().getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
            @Override
            public void onSuccess(RestState state, DevAndGroupsResponse response) {
                // A failed reply keeps the previous list and fetch time unchanged.
                if (state != RestState.SUCCESS || response == null) {
                    listener.onFailed();
                    return;
                }
                // A missing list becomes empty, so callers and the counts below never get null
                // after a successful reply.
                cameras = response.cameras != null ? response.cameras : new ArrayList<>();
                prefController.setLastTimeGetCameras(System.currentTimeMillis());
                prefController.setCamerasCount(cameras.size());
                prefController.setUserHasMoreOneCamera(cameras.size() > 1);

                if (hasAlertsListener != null) {
                    // This is true if at least one camera reports alerts, and false for an empty
                    // list.
                    boolean hasAlerts = false;
                    for (CameraInfo camera : cameras) {
                        hasAlerts |= camera.hasAlerts();
                    }
                    hasAlertsListener.onChange(hasAlerts);
                }
                // The caller hears last, after the preferences and the alerts listener are
                // updated.
                listener.onGetCameras(cameras);
            }

            @Override
            public void onError(String error) {
                listener.onFailed();
            }
        });
    }
}
