package ge.casatrade.gpscontrol.app.events;

import com.google.android.gms.maps.model.LatLng;

import c.a.c.a.e.b_2;

public class MapMarker2 implements b_2 {

    private final String name;

    private final float latitude;

    private final float longitude;

    private final String description;

    private final String snippet;

    /**
     * Latitude comes before longitude here, the reverse of MapPoint. The snippet is taken from the
     * last argument.
     */
    public MapMarker2(long headerValueOne,
                      String name,
                      float latitude,
                      float longitude,
                      short headerValueTwo,
                      short headerValueThree,
                      String description,
                      boolean headerValueFour,
                      short headerValueFive,
                      String headerValueSix) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
        this.snippet = headerValueSix;
    }

    /**
     * Always returns null for this type.
     */
    @Override
    public String A() {
        return null;
    }

    /**
     * The map title is the name.
     */
    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public LatLng n() {
        return new LatLng(getLatitude(), getLongitude());
    }

    public String getDescription() {
        return description;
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
