/*
 * Immutable map marker that the Google Maps clustering library can group. Its title is the marker
 * name, and its position is built from the stored latitude and longitude. The constructor keeps
 * the name, coordinates and address, and it stores the icon argument as the snippet.
 */
package ge.casatrade.gpscontrol.app.events;

import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.clustering.ClusterItem;

public class MapMarker2 implements ClusterItem {

    private final String name;

    private final float latitude;

    private final float longitude;

    private final String address;

    private final String snippet;

    public MapMarker2(long id,
                      String name,
                      float latitude,
                      float longitude,
                      short type,
                      short iconId,
                      String address,
                      boolean showInLog,
                      short deviceType,
                      String icon) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        // The icon string is what getSnippet returns, so callers reading the snippet get the icon
        // value.
        this.snippet = icon;
    }

    /**
     * The cluster title is simply the marker name.
     */
    @Override
    public String getTitle() {
        return getName();
    }

    /**
     * Builds a new LatLng on each call, widening the float coordinates to double.
     */
    @Override
    public LatLng getPosition() {
        return new LatLng(getLatitude(), getLongitude());
    }

    public String getAddress() {
        return address;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

}
