/*
 * Lets the user place a camera on a Google map by panning it, then sends the map centre's
 * coordinates, address and public flag to the server. onCreate reads the camera from the intent,
 * checks Play services, wires the views and asks for the map asynchronously. onMapReady requests
 * location permissions and only on full grant installs the move and idle listeners. A move
 * disables the done button and marks a refresh; the next idle reverse-geocodes the centre into
 * selectedAddress, latitude and longitude, which showApplyDialog and setLocationToServer later
 * read.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class CameraAddLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

    private TextView mapAddressTextView;
    private Button doneButton;
    /**
     * First address line from the last successful lookup; null until one succeeds, and a lookup
     * that finds nothing or fails never clears it.
     */
    private String selectedAddress;
    /**
     * Set together with longitude and selectedAddress, so the three always describe the same
     * successful lookup.
     */
    private double latitude;
    private double longitude;
    /**
     * Its name fills the confirmation text and its devcode identifies the device in the request.
     */
    private CameraInfo cameraInfo;
    /**
     * Set by every camera move and cleared by the next idle event, so an idle event with no move
     * before it does no lookup.
     */
    private boolean isNeedToRefreshAddress;
    /**
     * Mirrors the switch and is sent as flag "1" when on, otherwise "0".
     */
    private boolean isPublicCamera = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_map);
        cameraInfo = getIntent().getParcelableExtra("camera_info");
        // A dialog appears only when services are unavailable and the error is user-resolvable;
        // the screen is set up either way.
        initGooglePlayServices();
        viewInit();
    }

    private void initGooglePlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(status)) {
                // Objects.requireNonNull throws if getErrorDialog returns null instead of skipping
                // the dialog.
                Objects.requireNonNull(api.getErrorDialog(this, status, 2404)).show();
            }
        }
    }

    private void viewInit() {
        mapAddressTextView = findViewById(R.id.map_address);
        doneButton = findViewById(R.id.map_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApplyDialog();
            }
        });

        // Starts disabled, so nothing can be confirmed until a move followed by a successful
        // lookup.
        disableButton();

        SwitchCompat switcher = findViewById(R.id.map_public_switch);
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPublicCamera = isChecked;
            }
        });

        // The layout must hold a SupportMapFragment with this id; getMapAsync later calls
        // onMapReady on this activity.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Map setup waits for the permission result instead of running here.
        checkPermissions(googleMap);
    }

    private void checkPermissions(GoogleMap googleMap) {
        // Requests both location permissions together; the listener only goes on to map setup when
        // every one of them is granted.
        Dexter.withContext(SYTATORApplication.getAppContext())
                .withPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ).withListener(new MultiplePermissionsListener() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // Returns early only when neither fine nor coarse location is granted
                            // at this moment.
                            if (ActivityCompat.checkSelfPermission(CameraAddLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(CameraAddLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            // Turns on the my-location layer and hides the map toolbar and
                            // rotation, leaving pan and zoom to pick the point.
                            googleMap.setMyLocationEnabled(true);
                            googleMap.getUiSettings().setMapToolbarEnabled(false);
                            googleMap.getUiSettings().setRotateGesturesEnabled(false);
                            // Listeners are installed only on this path, so without permissions
                            // the address and the button never change.
                            setMapListeners(googleMap);
                        } else {
                            // Any refused permission leads here instead of to map setup.
                            enableLocationDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Lets the system permission prompt go ahead without showing a custom
                        // rationale first.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * The buttons live in the custom title view; "turn on" opens system location settings and
     * keeps this screen, while cancel closes the screen.
     */
    private void enableLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        View enableLocationView = View.inflate(this, R.layout.enable_location_alert_dialog, null);
        builder.setCustomTitle(enableLocationView);
        AlertDialog dialog = builder.create();

        TextView turnOnBtn = enableLocationView.findViewById(R.id.turn_on_btn);
        turnOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.dismiss();
            }
        });

        TextView cancelBtn = enableLocationView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();

    }

    /**
     * Many move events during one drag all just set the flag; the single idle event at the end
     * does one lookup. Example: drag and release gives N moves, one idle, one geocoder call.
     */
    private void setMapListeners(GoogleMap googleMap) {
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (isNeedToRefreshAddress) {

                    CameraPosition cameraPosition = googleMap.getCameraPosition();
                    LatLng latLng = cameraPosition.target;
                    getUserLocationDetails(latLng.latitude, latLng.longitude);
                    // The button is enabled once a lookup has found an address; if this one found
                    // nothing, the previously stored address and coordinates remain.
                    isNeedToRefreshAddress = false;
                    if (selectedAddress != null) enableButton();
                }
            }
        });
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                isNeedToRefreshAddress = true;
                disableButton();
            }
        });
    }

    /**
     * Asks the geocoder for at most one result; the parameters shadow the fields, hence the this.
     * prefix on assignment.
     */
    private void getUserLocationDetails(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            // A null or empty result changes nothing, so the text view and the stored address keep
            // the previous lookup.
            if (addresses != null && !addresses.isEmpty()) {
                selectedAddress = addresses.get(0).getAddressLine(0);
                this.latitude = latitude;
                this.longitude = longitude;
                mapAddressTextView.setVisibility(View.VISIBLE);
                mapAddressTextView.setText(selectedAddress);
            }
        } catch (IOException e) {
            // Only the text is hidden; the stored address and coordinates from an earlier success
            // stay and can still be sent.
            mapAddressTextView.setVisibility(View.GONE);
            Log.e("CameraAddLocation", "Error getUserLocationDetails", e);
        }
    }

    /**
     * The text is built from a format resource taking the camera name and the address; "yes" sends
     * the location, cancel only closes the dialog.
     */
    private void showApplyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        View applyDialogAddLocationView = View.inflate(this, R.layout.apply_new_cam_location_alert_dialog, null);
        TextView text = applyDialogAddLocationView.findViewById(R.id.main_text);
        // selectedAddress is set here: the done button is enabled only once a lookup has succeeded.
        text.setText(getString(R.string.apply_camera_on_map_text, cameraInfo.name, selectedAddress));
        builder.setCustomTitle(applyDialogAddLocationView);
        AlertDialog dialog = builder.create();

        TextView yesBtn = applyDialogAddLocationView.findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is asynchronous; the dialog closes at once and the result arrives
                // later as a toast.
                setLocationToServer();
                dialog.dismiss();
            }
        });

        TextView cancelBtn = applyDialogAddLocationView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * All values go as strings, e.g. latitude 55.75 becomes "55.75"; the coordinates are those of
     * the last successful lookup, not necessarily the current map centre.
     */
    private void setLocationToServer() {
        Map<String, String> map = new HashMap<>();
        map.put("devcode", cameraInfo.getDevcode());
        map.put("latitude", String.valueOf(latitude));
        map.put("longitude", String.valueOf(longitude));
        map.put("address", selectedAddress);
        map.put("flag", isPublicCamera ? "1" : "0");
        MobileRetrofitService.getInstance().editDeviceCoordinates(map, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String message) {
                // Any state other than SUCCESS shows the error toast with the server message
                // appended and logs the error event; the screen stays open in both cases.
                if (restState == RestState.SUCCESS) {
                    Toast.makeText(CameraAddLocationActivity.this, message, Toast.LENGTH_SHORT).show();
                    MetricaManager.getInstance().sendEvent("Cam.Settings.General.AddCamOnMap.Success");
                } else {
                    Toast.makeText(CameraAddLocationActivity.this, "Не удалось установить новые координаты камеры: " + message, Toast.LENGTH_SHORT).show();
                    MetricaManager.getInstance().sendEvent("Cam.Settings.General.AddCamOnMap.Error");
                }
            }
        });
    }

    /**
     * Background, text colour and enabled state change together so the button's look always
     * matches whether it responds.
     */
    private void enableButton() {
        if (doneButton != null) {
            doneButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_rounded));
            doneButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.background));
            doneButton.setEnabled(true);
        }
    }

    private void disableButton() {
        // The null check covers calls made before viewInit has assigned the button.
        if (doneButton != null) {
            doneButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
            doneButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
            doneButton.setEnabled(false);
        }
    }
}
