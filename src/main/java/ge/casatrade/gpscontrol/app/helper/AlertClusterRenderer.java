/*
 * Draws alert points on a Google Map with clustering. Each cluster is labelled with its item count
 * on a fixed blue circle. Each single point gets an icon from GpsFormatHelper.createMarkerIcon,
 * built from the alert-location drawable and the value 45.
 */
package ge.casatrade.gpscontrol.app.helper;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.MarkerOptions;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.events.MapPoint;

public class AlertClusterRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<MapPoint> {

    /**
     * Held so that onBeforeClusterItemRendered can build the item icon.
     */
    private final Context context;

    public AlertClusterRenderer(Context context, com.google.android.gms.maps.GoogleMap map, com.google.maps.android.clustering.ClusterManager<MapPoint> clusterMgr) {
        super(context, map, clusterMgr);
        this.context = context;
    }

    @Override
    protected String getClusterText(int clusterSize) {
        return String.valueOf(clusterSize);
    }

    @Override
    protected int getColor(int clusterSize) {
        // Every cluster size gets the same opaque blue, so only the text shows the size.
        return Color.argb(255, 0, 140, 255);
    }

    @Override
    protected void onBeforeClusterItemRendered(MapPoint item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
        // Set after the superclass call, so this icon is the last value written to the options.
        markerOptions.icon(
                GpsFormatHelper.createMarkerIcon(context, R.drawable.ic_alert_location, 45)
        );
    }

    @Override
    protected void onClusterItemRendered(MapPoint item, com.google.android.gms.maps.model.Marker marker) {
        super.onClusterItemRendered(item, marker);
    }
}
