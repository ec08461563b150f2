package ru.sytator.mobile.sytator.utils.adapters;

import ru.sytator.mobile.sytator.api.pojo.Alert;

/**
 * Taps in CameraAlertListAdapter. onClick gets the alert's index in the list given to setAlerts
 * (the time ruler's index), not the row.
 */
public interface OnClickEventListener {

    void onClick(int position);

    void onDownloadClick(Alert alert);

    void onDeleteClick(Alert alert);
}
