/*
 * Point that is placed on the map and grouped by the Google Maps clustering library, and collected
 * into TrackLog pages. It carries an id, a kind byte, a label and subtitle, a time, the vehicle's
 * plate, owner, driver and notes, its coordinates and its address. The read flag can be changed
 * later through setRead. The cluster title is the label, the position is built from the
 * coordinates, and there is never a snippet.
 */
package ge.casatrade.gpscontrol.app.events;

import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.clustering.ClusterItem;

import java.util.Date;

/**
 * Every field is final except the read flag, which can be set after construction.
 */
public class MapPoint implements ClusterItem {

    private final long pointId;

    private final byte kind;

    private final String label;

    private final String subtitle;

    /**
     * The given Date reference is stored without a copy, and getTime returns the same object.
     */
    private final Date time;

    private final String plate;

    private final String ownerName;

    private final String driver;

    private final String notes;

    private final float longitude;

    private final float latitude;

    private final String address;

    private boolean read;

    public MapPoint(long pointId, long userId,
                    byte kind,
                    String label,
                    String subtitle,
                    Date time,
                    boolean read,
                    String plate,
                    String ownerName,
                    String driver,
                    String notes,
                    float longitude,
                    float latitude,
                    String address,
                    short iconId,
                    String replacement) {
        this.pointId = pointId;
        this.kind = kind;
        this.label = label;
        this.subtitle = subtitle;
        this.time = time;
        this.read = read;
        this.plate = plate;
        this.ownerName = ownerName;
        this.driver = driver;
        this.notes = notes;
        // The constructor takes longitude before latitude, the reverse of the LatLng order;
        // getPosition puts latitude first again.
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
    }

    /**
     * Always returns null, so the point supplies no snippet text.
     */
    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public String getTitle() {
        return getLabel();
    }

    @Override
    public LatLng getPosition() {
        // The arguments go in latitude-first order here, whatever order the constructor took them
        // in.
        return new LatLng(latitude, longitude);
    }

    public String getAddress() {
        return address;
    }

    public String getLabel() {
        return label;
    }

    public Date getTime() {
        return time;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getPointId() {
        return pointId;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public byte getKind() {
        return kind;
    }

    public String getPlate() {
        return plate;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getDriver() {
        return driver;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Changes only this object's flag and sends nothing itself.
     */
    public void setRead(boolean read) {
        this.read = read;
    }
}
