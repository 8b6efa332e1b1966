/*
 * Renders MapMarker items on a Google Map with clustering. Each exact cluster size is its own
 * bucket, labelled with the count on an orange circle. Each single marker takes its icon, rotation
 * and title from its item, is centred and flat, and carries the item's data in a '#'-separated
 * snippet. Once created, the marker is tagged with its item, so the MapMarker can be read back
 * from the marker.
 */
package ge.casatrade.gpscontrol.app.helper;

import android.content.Context;
import android.graphics.Color;

import com.google.maps.android.clustering.Cluster;
import com.google.android.gms.maps.model.MarkerOptions;
import ge.casatrade.gpscontrol.app.events.MapMarker;

public class MarkerClusterRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<MapMarker> {
    public MarkerClusterRenderer(Context context, com.google.android.gms.maps.GoogleMap map, com.google.maps.android.clustering.ClusterManager<MapMarker> clusterMgr) {
        super(context, map, clusterMgr);
    }

    @Override
    protected int getBucket(Cluster<MapMarker> cluster) {
        // Uses the exact size instead of the base class's rounded buckets, so a cluster of 37 gets
        // its own icon labelled "37".
        return cluster.getSize();
    }

    @Override
    protected String getClusterText(int clusterSize) {
        return String.valueOf(clusterSize);
    }

    @Override
    protected int getColor(int clusterSize) {
        return Color.argb(255, 253, 126, 35);
    }

    @Override
    protected void onBeforeClusterItemRendered(MapMarker item, MarkerOptions markerOptions) {
        if (item.getIcon() != null) {
            markerOptions.icon(item.getIcon());
        }
        // Rotation is applied only when the item reports it was rendered; otherwise the marker
        // keeps its default heading.
        if (item.getRendered()) {
            markerOptions.rotation(item.getRotation());
        }
        markerOptions.title(item.getTitle());
        // A centre anchor together with flat=true makes the icon rotate about its middle and lie
        // flat on the map.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.flat(true);
        markerOptions.infoWindowAnchor(0.5f, 0.5f);
        // Marker data packed into the snippet, separated by '#'
        markerOptions.snippet(item.getDeviceId() + "#" + item.getPosition().latitude + "#" + item.getPosition().longitude + "#" + (int) item.getRotation() + "#" + item.getDetails() + "#" + item.getTitle());
        super.onBeforeClusterItemRendered(item, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(MapMarker item, com.google.android.gms.maps.model.Marker marker) {
        super.onClusterItemRendered(item, marker);
        // The tag can only be set once the marker exists; getTag() on that marker then returns
        // this MapMarker.
        marker.setTag(item);
    }
}
