/*
 * Mutable latitude and longitude pair, both zero until set. The setReserved methods take values
 * and store nothing, so only the two coordinates can be read back.
 */
package ge.casatrade.gpscontrol.app.events;

public class Position {

    private float latitude;

    private float longitude;

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setReservedShortF(short value){

    }

    public void setReservedShortG(short value) {

    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setReservedLongC(long value) {
        
    }

    public void setReservedShortH(short value) {
        
    }

    public void setReservedLongD(long value) {
        
    }
}
