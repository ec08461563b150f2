/*
 * Shows the Wi-Fi networks the phone can see and passes the one the user picks to a listener, for
 * a single activity. showWifiChooseDialog asks for fine location through Dexter. A
 * CompositePermissionListener gives the answer to two listeners. The first runs showNetworks only
 * on a grant, and the second, built with the long location text, takes the denial. showNetworks
 * reads the WifiManager results, drops names that are blank or repeated, and shows the rest as a
 * list. The listener is read only when an item is tapped, so it may be set at any time before
 * then.
 */
package ru.sytator.mobile.sytator.utils.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.karumi.dexter.listener.single.CompositePermissionListener;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.CustomDeniedPermissionListener;
import ru.sytator.mobile.sytator.utils.adapters.OnWiFiHandler;

/**
 * Lists the Wi-Fi networks the phone sees in a dialog and reports the one picked. Android gives
 * scan results only with the location permission, which is asked for first.
 */
public class WiFiHelper {

    private final Activity activity;
    /**
     * Optional; when null, a tapped network goes nowhere, though the list dialog still closes as
     * usual for setItems.
     */
    private OnWiFiHandler listener;

    public WiFiHelper(Activity activity) {
        this.activity = activity;
    }

    public void setListener(OnWiFiHandler listener) {
        this.listener = listener;
    }

    public void showWifiChooseDialog() {
        Dexter.withContext(activity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new CompositePermissionListener(new BasePermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        showNetworks();
                    }
                }, CustomDeniedPermissionListener.Builder
                        .withContext(activity)
                        .withMessage(activity.getString(R.string.enable_location_text_long))
                        .build()))
                .check();
    }

    private void showNetworks() {
        // WifiManager is taken from the application context rather than the activity's, which is
        // known to leak the activity on some Android versions.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The last scan's results are shown; a new scan refreshes them for the next time.
        wifiManager.startScan();
        List<String> ssids = new ArrayList<>();
        for (ScanResult result : wifiManager.getScanResults()) {
            // Hidden networks report an empty SSID, and several access points can share one name,
            // so both are skipped. Results Home, Office, Home give the list Home, Office, in
            // first-seen order.
            if (!result.SSID.isEmpty() && !ssids.contains(result.SSID)) {
                ssids.add(result.SSID);
            }
        }
        // The click lambda captures this array and maps the tapped index back to its name.
        String[] items = ssids.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.BaseDialogStyle)
                .setTitle(R.string.wifi_choose_dialog_title)
                .setNegativeButton(R.string.negative_cancel, null);
        // With no networks the dialog shows only a message and the cancel button, so the listener
        // is never called.
        if (items.length == 0) {
            builder.setMessage(R.string.wifi_choose_dialog_empty);
        } else {
            builder.setItems(items, (dialog, which) -> {
                if (listener != null) {
                    listener.onNetworkSelected(items[which]);
                }
            });
        }
        // The cancel button has a null listener, so it only dismisses the dialog.
        builder.show();
    }
}
