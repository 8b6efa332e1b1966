package ge.casatrade.gpscontrol.app.helper;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.MarkerOptions;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.events.MapPoint;

/**
 * Clusters of alert points use a fixed blue colour and a shared alert icon.
 */
public class AlertClusterRenderer extends c.a.c.a.e.e.b_2<MapPoint> {

    private final Context context;

    public AlertClusterRenderer(Context context, com.google.android.gms.maps.c_2 map, c.a.c.a.e.c_2<MapPoint> clusterMgr) {
        super(context, map, clusterMgr);
        this.context = context;
    }

    @Override
    protected String G(int clusterSize) {
        // The count is shown as plain decimal, e.g. 150 becomes "150".
        return String.valueOf(clusterSize);
    }

    @Override
    protected int H(int clusterSize) {
        // Cluster size is ignored. Every cluster gets the same opaque blue.
        return Color.argb(255, 0, 140, 255);
    }

    @Override
    protected void M(MapPoint item, MarkerOptions markerOptions) {
        // super runs first, so the alert icon set afterwards overrides any icon chosen there.
        super.M(item, markerOptions);
        markerOptions.A(
                GpsFormatHelper.getMarkerIcon(context, R.drawable.ic_alert_location, 45)
        );
    }

    @Override
    protected void O(MapPoint item, com.google.android.gms.maps.model.e_2 marker) {
        super.O(item, marker);
    }
}
