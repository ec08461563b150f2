/*
 * Hooks into the cluster renderer so that each single camera marker gets its default pin colour
 * from the camera's status just before the marker is drawn; the marker options are changed in
 * place.
 */
package ru.sytator.mobile.sytator.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws a camera's marker green when the camera is online (status 1) and red otherwise.
 */
public class OwnIconRendered extends DefaultClusterRenderer<CameraMarker> {

    public OwnIconRendered(Context context, GoogleMap map, ClusterManager<CameraMarker> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(CameraMarker item, MarkerOptions markerOptions) {
        // Only a status of exactly 1 gives green; any other value, for example 0 or 2, gives red.
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(item.getCamera().getStatus() == 1
                ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED));
    }
}
