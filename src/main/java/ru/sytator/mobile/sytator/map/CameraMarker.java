/*
 * Wraps a camera record as a clustering item for the map. The position is parsed once in the
 * constructor from the camera's text coordinates, while the title and snippet are read from the
 * camera on every call.
 */
package ru.sytator.mobile.sytator.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import ru.sytator.mobile.sytator.api.pojo.PublicCamera;

/**
 * A camera on the map, at its stored latitude and longitude (numbers as text).
 */
public class CameraMarker implements ClusterItem {
    private final PublicCamera camera;
    private final LatLng position;

    public CameraMarker(PublicCamera camera) {
        this.camera = camera;
        // Double.parseDouble throws NumberFormatException on text that is not a number and
        // NullPointerException on null, so a camera with bad coordinates fails here, when its
        // marker is built.
        this.position = new LatLng(Double.parseDouble(camera.getLat()), Double.parseDouble(camera.getLon()));
    }

    public PublicCamera getCamera() {
        return camera;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return camera.getName();
    }

    @Override
    public String getSnippet() {
        return camera.getAddress();
    }
}
