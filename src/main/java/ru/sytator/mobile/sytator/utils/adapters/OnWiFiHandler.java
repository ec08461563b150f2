package ru.sytator.mobile.sytator.utils.adapters;

/**
 * Receives the choices made in the Wi-Fi dialogs of {@link ru.sytator.mobile.sytator.utils.helpers.WiFiHelper}.
 */
public interface OnWiFiHandler {

    void onNetworkSelected(String ssid);

    void onPasswordEntered();
}
