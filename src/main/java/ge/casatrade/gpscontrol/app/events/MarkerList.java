/*
 * Holds a list of MapMarker2 entries and a count supplied by the caller. The count is stored as
 * given and is not checked against the list size.
 */
package ge.casatrade.gpscontrol.app.events;

import java.util.ArrayList;

public class MarkerList {

    private final int count;

    private final ArrayList<MapMarker2> markers;

    public MarkerList(int resultCode, int count, ArrayList<MapMarker2> markers) {
        this.count = count;
        this.markers = markers;
    }

    public ArrayList<MapMarker2> getMarkers() {
        return markers;
    }

    public int getCount() {
        return count;
    }
}
