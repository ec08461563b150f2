package ru.sytator.mobile.sytator.utils.adapters;

import ru.sytator.mobile.sytator.api.pojo.CameraInfo;

/**
 * Нажатия в списке камер и его пустое состояние.
 */
public interface OnCamerasClickListener {
    void onClick(CameraInfo cameraInfo);

    void onLongClick(CameraInfo cameraInfo);

    /**
     * Нажата строка "Добавить камеру", которая показывается, пока камер нет.
     */
    void onAddDeviceClick();

    /**
     * false, когда после поиска или фильтра по группе показывать нечего.
     */
    void onHasCameras(boolean hasCameras);
}
