package ge.casatrade.gpscontrol.app.helper;

import android.content.Context;
import android.graphics.Color;

import c.a.c.a.e.a_2;
import com.google.android.gms.maps.model.MarkerOptions;
import ge.casatrade.gpscontrol.app.events.MapMarker;

public class MarkerClusterRenderer extends c.a.c.a.e.e.b_2<MapMarker> {
    public MarkerClusterRenderer(Context context, com.google.android.gms.maps.c_2 map, c.a.c.a.e.c_2<MapMarker> clusterMgr) {
        super(context, map, clusterMgr);
    }

    @Override
    protected int F(a_2<MapMarker> cluster) {
        return cluster.a();
    }

    @Override
    protected String G(int clusterSize) {
        return String.valueOf(clusterSize);
    }

    @Override
    protected int H(int clusterSize) {
        return Color.argb(255, 253, 126, 35);
    }

    @Override
    protected void M(MapMarker item, MarkerOptions markerOptions) {
        // A null icon leaves the default marker icon in place.
        if (item.getIcon() != null) {
            markerOptions.A(item.getIcon());
        }
        // Markers with fixed rotation keep rotation 0.
        if (!item.hasFixedRotation()) {
            markerOptions.G(item.getRotation());
        }
        markerOptions.I(item.getTitle());
        markerOptions.m(0.5f, 0.5f);
        markerOptions.o(true);
        markerOptions.B(0.5f, 0.5f);
        // Marker data packed into the snippet, separated by '#'
        markerOptions.H(item.getId() + "#" + item.getPosition().b + "#" + item.getPosition().c + "#" + (int) item.getRotation() + "#" + item.getDetails() + "#" + item.getTitle());
        // super runs last, after the options above are set.
        super.M(item, markerOptions);
    }

    @Override
    protected void O(MapMarker item, com.google.android.gms.maps.model.e_2 marker) {
        super.O(item, marker);
        marker.m(item);
    }
}
