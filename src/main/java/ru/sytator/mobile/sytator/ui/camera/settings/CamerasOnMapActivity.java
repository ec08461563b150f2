/*
 * Shows cameras as clustered markers on a map, with a horizontal strip of camera cards below it,
 * and switches between public cameras and the user's own cameras. Each tab's list is fetched once
 * and kept in a field. A fetch callback draws its list only if its tab is still the one chosen,
 * which isPublicCamsBtnEnable tracks. Scrolling the strip or tapping a marker moves the map to
 * that camera at zoom 15. Tapping a card or a marker's info window opens CameraActivity for a
 * camera the user owns, or plays the public stream in the embedded player. The map only works
 * because the activity forwards its lifecycle calls to the MapView.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.SytatorRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.PublicCamera;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.map.CameraMarker;
import ru.sytator.mobile.sytator.map.OwnIconRendered;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.ui.main.players.GooglePlayer;
import ru.sytator.mobile.sytator.ui.main.players.OnChangePlayerStateListener;
import ru.sytator.mobile.sytator.ui.main.players.Player;
import ru.sytator.mobile.sytator.utils.adapters.MapBottomCamerasAdapter;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Holds the map, the player and the two camera lists, and routes map, strip and button events to
 * them. Most methods expect the views set up in onCreate, and map-related steps wait until
 * onMapReady has stored the GoogleMap.
 */
public class CamerasOnMapActivity  extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs, so every method that moves the map checks it first.
     */
    private GoogleMap map;
    private MapView mapView;
    /**
     * Together with MOSCOW_LONGITUDE, this is the target of the first map animation in onMapReady.
     */
    public static final double MOSCOW_LATITUDE = 55.751244;
    public static final double MOSCOW_LONGITUDE = 37.618423;
    /**
     * Used for the first animation and for every reset in mapZoomToDefault, so changing it changes
     * both.
     */
    public static final float DEFAULT_ZOOM = 2.0f;

    private TextView loadingTitle;

    private FrameLayout videoPlayerContainer;
    private FrameLayout playerLayout;
    private LinearLayout publicOrMyCamsContainer;
    private RecyclerView camerasRecyclerView;
    private ProgressBar progressBarVideo;

    private MapBottomCamerasAdapter mapBottomCamerasAdapter;
    /**
     * Created in onMapReady. Until then updateMarkers does nothing, and the markers appear on the
     * first camera-idle event after the map is ready.
     */
    private ClusterManager clusterManager;
    /**
     * Cache of the public tab's list. An empty list means "fetch again", so a server answer with
     * no cameras is requested anew on each switch to this tab.
     */
    private List<PublicCamera> publicCameras = new ArrayList<>();
    /**
     * Cache of the user's cameras. showSelectedCamera also searches it by devcode to decide
     * between opening CameraActivity and playing inline.
     */
    private List<CameraInfo> userCameras = new ArrayList<>();
    /**
     * True while the public tab is chosen. It starts true because onCreate loads the public list
     * first.
     */
    private boolean isPublicCamsBtnEnable = true;
    /**
     * Set when a cluster item is clicked and read when its info window is drawn or clicked. It
     * keeps the last value after the window closes.
     */
    private CameraMarker selectedMarker;
    /**
     * While true, camera-idle events skip updateMarkers, so the markers are not cleared and
     * rebuilt while an info window is shown.
     */
    private boolean isInfoWindowOpened = false;
    /**
     * Allows the "no cameras" toast to show once per visit to the user tab. It is reset only by
     * the public-tab button.
     */
    private boolean alreadyShowingEmptyToast = false;
    private Player mainPlayer;
    /**
     * The camera last chosen from a card or an info window. onAlternativePlay replays it.
     */
    private PublicCamera currentPublicCamera;
    /**
     * Receives playback events from mainPlayer. Only onIsPlaying and onAlternativePlay do anything
     * here.
     */
    private final OnChangePlayerStateListener onChangePlayerStateListener = new OnChangePlayerStateListener() {
        @Override
        public void playLive() {

        }

        @Override
        public void playArchive() {
// not realized
        }

        @Override
        public void onIsPlaying() {
            // Hides the spinner that showSelectedCamera made visible when it started loading a
            // stream.
            progressBarVideo.setVisibility(View.GONE);
        }

        @Override
        public void onSuccessSaveScreenshot() {
// not realized
        }

        @Override
        public void onFailSaveScreenshot() {
// not realized
        }

        @Override
        public void onAlternativePlay() {
            // Stores stream mode 1 for this camera before replaying it, so the replay can read the
            // changed mode. With no chosen camera there is nothing to replay.
            if (currentPublicCamera != null) {
                PreferencesController.getInstance().saveVideoStreamModeForCamera(currentPublicCamera.getDevcode(), 1);
            } else {
                return;
            }

            showSelectedCamera(currentPublicCamera);
            // The reset runs on this thread after 2000 ms, for the camera of this call even if
            // another one has been selected since.
            final String devcode = currentPublicCamera.getDevcode();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PreferencesController.getInstance().saveVideoStreamModeForCamera(devcode, 0);
                }
            }, 2000);
        }

        @Override
        public void playComplete() {

        }

        @Override
        public void handleSkip(int seconds, boolean isLeft) {
// not realized
        }
    };
    /**
     * The last target built by the animate methods, at zoom 15. animateMapToLastPosition replays
     * it.
     */
    private CameraPosition lastMapCameraPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras_on_map);
        // A missing or outdated Play services install only produces a toast. Setup goes on, and
        // the map may then never call onMapReady.
        if (!isGooglePlayServicesAvailable()) {
            Toast.makeText(CamerasOnMapActivity.this, R.string.error_google_map, Toast.LENGTH_SHORT).show();
        }
        // The order matters. initPlayer sets playerLayout before setupMainPlayer uses it.
        // initBottomCamerasAdapter must run before getPublicCameras, because onCamerasReadyToShow
        // uses the adapter without a null check. The map is not ready yet, so the zoom reset
        // inside getPublicCameras does nothing.
        initToolbar();
        initButtons();
        initPlayer();
        mapInit();
        initBottomCamerasAdapter();
        getPublicCameras();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For an error the user can resolve, it also
     * shows the platform's dialog with request code 2404.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int status = apiAvailability.isGooglePlayServicesAvailable(CamerasOnMapActivity.this);
        if (status != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(status)) {
                apiAvailability.getErrorDialog(CamerasOnMapActivity.this, status, 2404).show();
            }
            return false;
        }
        return true;

    }

    private void initToolbar() {
        TextView toolbarTextTitle = findViewById(R.id.toolbar_title);
        // Selecting the title lets a marquee ellipsize, if the layout sets one, scroll the text.
        toolbarTextTitle.setSelected(true);
        toolbarTextTitle.setText(R.string.cam_on_map);

        findViewById(R.id.toolbar_back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initButtons() {
        publicOrMyCamsContainer = findViewById(R.id.public_or_my_cams_container);
        // The tab buttons are hidden while the inline player is open and shown again by
        // closeVideoPlayer.
        publicOrMyCamsContainer.setVisibility(View.VISIBLE);

        final TextView publicCamsBtn = findViewById(R.id.public_cams_btn);
        final TextView myCamsBtn = findViewById(R.id.my_cams_btn);
        // In demo mode the second tab gets the demo label, but it still loads through
        // CamerasRepository.
        myCamsBtn.setText(MobileRetrofitService.getInstance().isDemo() ? R.string.demo_text : R.string.my_text);

        // Resetting alreadyShowingEmptyToast here lets the next switch to the user tab warn again
        // about an empty list. The button colours swap so that the chosen tab is dark and the
        // other one gray.
        publicCamsBtn.setOnClickListener((v) -> {
            isPublicCamsBtnEnable = true;
            alreadyShowingEmptyToast = false;
            getPublicCameras();
            publicCamsBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_dark_round_stroke_n_fill));
            publicCamsBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));

            myCamsBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke_n_fill));
            myCamsBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.background));
        });

        // The flag must change before getMyCameras, because setLoading and updateMarkers read it
        // to choose the label and the list.
        myCamsBtn.setOnClickListener((v) -> {
            isPublicCamsBtnEnable = false;
            getMyCameras();
            myCamsBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_dark_round_stroke_n_fill));
            myCamsBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));

            publicCamsBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke_n_fill));
            publicCamsBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.background));
        });
    }

    /**
     * The player container starts hidden and the spinner starts visible, so the spinner is already
     * showing once the container opens for the first stream.
     */
    private void initPlayer() {
        videoPlayerContainer = findViewById(R.id.video_player_layout);
        videoPlayerContainer.setVisibility(View.GONE);
        playerLayout = findViewById(R.id.main_player_layout);
        progressBarVideo = findViewById(R.id.progressBarVideo);
        progressBarVideo.setVisibility(View.VISIBLE);
        setupMainPlayer();
        findViewById(R.id.close_player_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideoPlayer();
            }
        });
    }

    /**
     * A single GooglePlayer is created for the activity's lifetime. Every inline stream reuses it
     * through play, and closeVideoPlayer clears it.
     */
    private void setupMainPlayer() {
        mainPlayer = new GooglePlayer(this, onChangePlayerStateListener);
        mainPlayer.removeDefaultStroke();
        if (playerLayout != null) {
            playerLayout.addView(mainPlayer.getView());
        }
    }

    private void mapInit() {
        mapView = findViewById(R.id.map_map);
        // MapView shows nothing until its lifecycle calls are forwarded: onCreate (with no saved
        // state) here, the others from this activity's own lifecycle below.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after super, while onPause and onDestroy below forward before super, so the
        // MapView starts after the activity and stops before it.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Shows the cached user list at once. Otherwise it fetches the list and puts placeholders in
     * the strip. If the public tab was chosen before the answer arrives, the list is only cached
     * and not drawn.
     */
    private void getMyCameras() {
        mapZoomToDefault();
        if (!userCameras.isEmpty()) {
            onCamerasReadyToShow(getPreparedUserCameras(userCameras));
        } else {
            setLoading(true);
            CamerasRepository.getInstance().getCameras(new CamerasRepository.OnGetCamerasListener() {
                @Override
                public void onGetCameras(List<CameraInfo> cameras) {
                    userCameras = cameras;
                    if (!isPublicCamsBtnEnable) {
                        onCamerasReadyToShow(getPreparedUserCameras(cameras));
                    }
                }

                @Override
                public void onFailed() {
                    onFailedGetCameras("Ошибка! Не удалось получить список камер");
                }
            });
        }
    }

    /**
     * Works like getMyCameras for the public tab. A non-success state and a transport error both
     * end in onFailedGetCameras, with a fixed message or the error text.
     */
    private void getPublicCameras() {
        mapZoomToDefault();
        if (!publicCameras.isEmpty()) {
            onCamerasReadyToShow(publicCameras);
        } else {
            setLoading(true);
            MobileRetrofitService.getInstance().getPublicCameras(new MobileRetrofitService.OnMobileRestHandler.OnPublicCamerasCallback() {
                @Override
                public void onSuccess(RestState state, List<PublicCamera> publicCameraList) {
                    // Only a SUCCESS state stores the list. Any other state leaves the cache
                    // empty, so the next tab switch fetches again.
                    if (state == RestState.SUCCESS) {
                        publicCameras = publicCameraList;
                        if (isPublicCamsBtnEnable) {
                            onCamerasReadyToShow(publicCameraList);
                        }
                    } else {
                        onFailedGetCameras("Ошибка! Не удалось найти публичные камеры, добавленные на карту");
                    }
                }
                @Override
                public void onError(String errorMessage) {
                    onFailedGetCameras(errorMessage);
                }
            });
        }
    }

    /**
     * Fills the strip, shows it, rebuilds the markers and then clears the loading state.
     * setLoading(false) does not touch the adapter's list, so the cameras set first stay in place.
     */
    private void onCamerasReadyToShow(List<PublicCamera> cameras) {
        mapBottomCamerasAdapter.setCameras(cameras);
        if (camerasRecyclerView != null) camerasRecyclerView.setVisibility(View.VISIBLE);
        updateMarkers();
        setLoading(false);
    }

    /**
     * Leaves five blank placeholder cards in the strip, hides the strip and rebuilds the markers
     * from the unchanged cache of the current tab.
     */
    private void onFailedGetCameras(String errorMessage) {
        mapBottomCamerasAdapter.setCameras(getEmptyCameras());
        updateMarkers();
        setLoading(false);
        if (camerasRecyclerView != null) camerasRecyclerView.setVisibility(View.GONE);
        Toast.makeText(CamerasOnMapActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies each CameraInfo into a PublicCamera with the same devcode, name, url, coordinates,
     * address and status. The order is kept, so strip positions line up with userCameras.
     */
    private List<PublicCamera> getPreparedUserCameras(List<CameraInfo> cameras) {
        List<PublicCamera> preparedUserCameras = new ArrayList<>();
        for (CameraInfo cameraInfo : cameras) {
            preparedUserCameras.add(new PublicCamera(
                    cameraInfo.getDevcode(),
                    cameraInfo.getName(),
                    cameraInfo.getUrl(),
                    cameraInfo.getLatitude(),
                    cameraInfo.getLongitude(),
                    cameraInfo.getAddress(),
                    cameraInfo.getStatus()
            ));
        }
        // An empty source list produces the toast once, like the empty-map toast of updateMarkers.
        if (preparedUserCameras.isEmpty() && !alreadyShowingEmptyToast) {
            Toast.makeText(CamerasOnMapActivity.this, "Ошибка! Не удалось найти Ваши камеры добавленные на карту", Toast.LENGTH_SHORT).show();
            alreadyShowingEmptyToast = true;
        }
        return preparedUserCameras;
    }

    /**
     * Five blank PublicCamera objects that stand in for cards while a list loads or after a
     * failure.
     */
    private List<PublicCamera> getEmptyCameras() {
        List<PublicCamera> emptyCameras = new ArrayList<>();
        emptyCameras.add(new PublicCamera());
        emptyCameras.add(new PublicCamera());
        emptyCameras.add(new PublicCamera());
        emptyCameras.add(new PublicCamera());
        emptyCameras.add(new PublicCamera());
        return emptyCameras;
    }

    /**
     * Loading replaces the strip with placeholders. Finishing only turns the adapter's loading
     * flag off. The label text follows the chosen tab, so it should be set before the tab flag
     * changes.
     */
    private void setLoading(boolean isLoading) {
        if (mapBottomCamerasAdapter != null) {
            if (isLoading) mapBottomCamerasAdapter.setCameras(getEmptyCameras());
            mapBottomCamerasAdapter.setLoading(isLoading);
        }
        if (loadingTitle != null) {
            loadingTitle.setText(isPublicCamsBtnEnable ? R.string.loading_public_cameras : R.string.loading_my_cameras);
            loadingTitle.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses a horizontal, fixed-size list. The click listener either shows the tapped camera or,
     * when the adapter passes null, moves the map to that position and closes the player.
     */
    private void initBottomCamerasAdapter() {
        loadingTitle = findViewById(R.id.loading_textView);
        loadingTitle.setVisibility(View.VISIBLE);
        camerasRecyclerView = findViewById(R.id.bottom_cameras_recycler_view);
        final LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        camerasRecyclerView.setLayoutManager(llm);
        camerasRecyclerView.setHasFixedSize(true);
        // A non-null camera becomes currentPublicCamera, so onAlternativePlay can replay it later.
        mapBottomCamerasAdapter = new MapBottomCamerasAdapter(new OnClickCameraMapListener() {
            @Override
            public void onClick(PublicCamera publicCamera, int position) {
                if (publicCamera != null) {
                    currentPublicCamera = publicCamera;
                    showSelectedCamera(publicCamera);
                }
                else {
                    animateSelectedClusterItem(position);
                    closeVideoPlayer();
                }
            }
        });
        camerasRecyclerView.setAdapter(mapBottomCamerasAdapter);
        // Moves the map only once a scroll settles. findFirstCompletelyVisibleItemPosition returns
        // -1 when no card is fully visible, and animateSelectedClusterItem ignores that value.
        camerasRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int pos = llm.findFirstCompletelyVisibleItemPosition();
                    animateSelectedClusterItem(pos);
                }
            }
        });
    }
    /**
     * Callback from the strip adapter, giving the tapped camera, which may be null, and its
     * position.
     */
    public interface OnClickCameraMapListener {
        void onClick(PublicCamera publicCamera, int position);
    }

    /**
     * Stores the map, starts the first animation and wires the cluster manager. The info-window
     * adapter draws the window for selectedMarker and recentres on it. A click on the window shows
     * that camera. Each camera-idle event rebuilds the markers unless a window is open.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        LatLng latLng = new LatLng(MOSCOW_LATITUDE, MOSCOW_LONGITUDE);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
        googleMap.getUiSettings().setMapToolbarEnabled(false); // убирает кнопки открытия в google maps
        googleMap.getUiSettings().setRotateGesturesEnabled(false);

        // The cluster manager is created after the map exists, and updateMarkers checks it for
        // null, so lists that arrived earlier are drawn on the first idle event.
        clusterManager= new ClusterManager<CameraMarker>(this, map);
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // selectedMarker is set by onClusterItemClick before the default click handling
                // asks for the window. Returning null when it is unset leaves the default window
                // in place.
                if (selectedMarker != null) {
                    View infoWindow = getLayoutInflater().inflate(R.layout.view_marker_window_info, null);
                    RoundedImageView markerThumb = infoWindow.findViewById(R.id.marker_info_thumb);
                    String posterURL = selectedMarker.getCamera().getPosterURL();
                    // Picasso loads the poster asynchronously. The window is drawn from the view
                    // returned now, so it may show the placeholder image.
                    Picasso.get().load(posterURL).placeholder(R.drawable.placeholder).into(markerThumb);
                    TextView markerTitle = infoWindow.findViewById(R.id.marker_info_title);
                    markerTitle.setText(selectedMarker.getCamera().getName());
                    // isInfoWindowOpened is already true at this point, so the camera-idle event
                    // after this animation does not rebuild the markers.
                    animateToSelectedMarker(selectedMarker);
                    return infoWindow;
                }
                return null;
            }
        });

        clusterManager.setRenderer(new OwnIconRendered(this, map, clusterManager));
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<CameraMarker>() {
            @Override
            public boolean onClusterItemClick(CameraMarker cameraMarker) {
                selectedMarker = cameraMarker;
                isInfoWindowOpened = true;
                // Returning false does not consume the click, so the map's default handling still
                // opens the info window.
                return false;
            }
        });

        // The map asks the cluster manager's MarkerManager for windows, and it hands the request
        // to the marker collection's adapter set above.
        map.setInfoWindowAdapter(clusterManager.getMarkerManager());
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (selectedMarker != null)  {
                    if (selectedMarker.getCamera() != null) {
                        currentPublicCamera = selectedMarker.getCamera();
                        showSelectedCamera(selectedMarker.getCamera());
                    } else {
                        closeVideoPlayer();
                    }
                }
            }
        });

        map.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker marker) {
                isInfoWindowOpened = false;
            }
        });
        // Marker taps go to the cluster manager, which calls onClusterItemClick for single items.
        map.setOnMarkerClickListener(clusterManager);

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Skipping the rebuild while a window is open keeps the selected marker from being
                // cleared under it. The rebuild happens on the first idle event after the window
                // closes.
                if (!isInfoWindowOpened) {
                    updateMarkers();
                }
            }
        });
    }

    /**
     * Clears all items and adds one marker for each camera of the chosen tab whose latitude is
     * non-null and non-empty. For example, with three user cameras of which one has an empty
     * latitude, two markers are added.
     */
    private void updateMarkers() {
        if (clusterManager != null) {
            clusterManager.clearItems();
            // On the user tab, the list is converted again on each call. If it is empty, the
            // conversion may show its own toast and set alreadyShowingEmptyToast, which then keeps
            // the toast below from showing.
            List<PublicCamera> cameras = isPublicCamsBtnEnable ? publicCameras : getPreparedUserCameras(userCameras);
            int markersNumber = 0;
            for (PublicCamera camera : cameras) {
                if (camera.getLat() != null && !camera.getLat().isEmpty()) {
                    clusterManager.addItem(new CameraMarker(camera));
                    markersNumber++;
                }
            }
            clusterManager.cluster();
            // Warns only on the user tab, only once per flag reset, and only when no camera has
            // coordinates, including when the list is empty.
            if (!isPublicCamsBtnEnable && !alreadyShowingEmptyToast && markersNumber == 0) {
                Toast.makeText(CamerasOnMapActivity.this, "Не удалось найти Ваши камеры, добавленные на карту", Toast.LENGTH_SHORT).show();
                alreadyShowingEmptyToast = true;
            }
        }
    }

    /**
     * Opens the full camera screen with the user's CameraInfo under the extra key "camera_info".
     */
    private void showUserCameraInActivity(CameraInfo cameraInfo) {
        Intent intent = new Intent(CamerasOnMapActivity.this, CameraActivity.class);
        intent.putExtra("camera_info", cameraInfo);
        startActivity(intent);
    }

    /**
     * A devcode found in userCameras opens CameraActivity and returns. Any other camera opens the
     * inline player, asks for a stream base URL and plays base + "/" + devcode. For example, base
     * "s" and devcode "42" give "s/42".
     */
    private void showSelectedCamera(PublicCamera camera) {
        for (CameraInfo userCamera : userCameras) {
            if (userCamera.getDevcode().equals(camera.getDevcode())) {
                showUserCameraInActivity(userCamera);
                return;
            }
        }

        // Opening the player hides the tab buttons and blacks out the strip's background.
        // closeVideoPlayer undoes both.
        if (videoPlayerContainer != null) {
            videoPlayerContainer.setVisibility(View.VISIBLE);
            progressBarVideo.setVisibility(View.VISIBLE);
            publicOrMyCamsContainer.setVisibility(View.GONE);
            fillRecyclerBackground(true);
            SytatorRetrofitService.getInstance().getStreamUrl(camera.getDevcode(), true, new SytatorRetrofitService.SytatorServiceCallbacks.OnStreamUrl() {
                @Override
                public void onStreamUrlCallback(RestState state, String url) {
                    switch (state) {
                        case ERROR: {
                            // An ERROR only logs the state. The spinner stays visible and nothing
                            // plays.
                            Log.d("Play", "onStreamUrlCallback ERROR");
                        }
                        break;
                        case SUCCESS: {
                            String streamUrl = url + "/" + camera.getDevcode();
                            play(streamUrl);
                        }
                        break;
                        default:
                            break;
                    }
                }
            });
        } else {
            closeVideoPlayer();
        }
    }

    /**
     * Plays the URL in mainPlayer with the second argument false. A null or empty URL only shows a
     * long toast.
     */
    private void play(String urlStr) {
        if (urlStr != null &&  (!urlStr.equals(""))) {
            mainPlayer.play(urlStr,false);

        }
        else {
            Toast.makeText(this, "error: video link is empty", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the surface and closes the player, then hides the container, shows the tab buttons
     * again and makes the strip transparent. Each step has its own null check, so it can run
     * before setup finishes.
     */
    private void closeVideoPlayer() {
        if (mainPlayer != null) {
            mainPlayer.clearVideoSurface();
            mainPlayer.close();

        }
        if (videoPlayerContainer != null) {
            videoPlayerContainer.setVisibility(View.GONE);
        }
        if (publicOrMyCamsContainer != null) {
            publicOrMyCamsContainer.setVisibility(View.VISIBLE);
        }

        fillRecyclerBackground(false);
    }

    /**
     * Black while the player is open, transparent otherwise.
     */
    private void fillRecyclerBackground(boolean isFill) {
        if (camerasRecyclerView == null) return;
        if (isFill) {
            camerasRecyclerView.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.color.black));
        } else {
            camerasRecyclerView.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.color.transparent));
        }
    }

    /**
     * Moves the map to the camera at this strip position on the chosen tab, zoomed to 15 over 2000
     * ms. A camera without a latitude resets the zoom instead. The list is taken again here, so
     * positions must match the order the adapter was given.
     */
    private void animateSelectedClusterItem(int position) {
        if (map != null && publicCameras != null) {
            // Does nothing until the list of the tab shown has loaded. A position of -1 (no fully
            // visible card) is ignored as well.
            if ((isPublicCamsBtnEnable ? publicCameras : userCameras).isEmpty() || position < 0) return;
            List<PublicCamera> cameras = isPublicCamsBtnEnable ? publicCameras : getPreparedUserCameras(userCameras);
            // Because of the emptiness check above, this runs only once the chosen tab's list has
            // loaded. Before that, the strip shows placeholders whose positions have no camera.
            PublicCamera camera = cameras.get(position);
            if (camera.getLat() == null || camera.getLat().isEmpty()) {
                mapZoomToDefault();
            } else {
                // The latitude and longitude strings must parse as doubles. Only the latitude is
                // checked for emptiness.
                double lat = Double.parseDouble(camera.getLat());
                double lon = Double.parseDouble(camera.getLon());
                LatLng latLng = new LatLng(lat, lon);
                lastMapCameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(15)
                        .build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(lastMapCameraPosition);
                map.animateCamera(cameraUpdate, 2000, null);
            }
        }
    }

    /**
     * Centres the map on the marker's camera at zoom 15 over 2000 ms and records that position. It
     * is called while the info window is being drawn, so it runs on each window redraw.
     */
    private void animateToSelectedMarker(CameraMarker marker) {
        if (map == null) return;
        double lat = Double.parseDouble(marker.getCamera().getLat());
        double lon = Double.parseDouble(marker.getCamera().getLon());
        LatLng latLng = new LatLng(lat, lon);

        lastMapCameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(15)
                .build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(lastMapCameraPosition);
        map.animateCamera(cameraUpdate, 2000, null);
    }

    /**
     * Replays the last target from either animate method. It does nothing before one has run or
     * before the map is ready.
     */
    private void animateMapToLastPosition() {
        if (map != null && lastMapCameraPosition != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(lastMapCameraPosition);
            map.animateCamera(cameraUpdate, 2000, null);
        }
    }

    /**
     * Changes only the zoom to DEFAULT_ZOOM and keeps the current centre. It does nothing before
     * onMapReady.
     */
    private void mapZoomToDefault() {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
        }
    }

    /**
     * The activity is finished by super first, and then the player is cleared and its views are
     * reset.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeVideoPlayer();
    }
}
