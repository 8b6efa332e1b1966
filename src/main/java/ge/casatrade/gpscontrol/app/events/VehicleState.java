/*
 * A state is filled field by field through setters and then read through getters. checkTimeout
 * compares the stored clock with the device's current time and may rewrite ignition and speed, so
 * it gives a correct result only after clock, speed and ignition are set. isMoving is worked out
 * from the parked flag and is not stored. The active flag can be set directly or from a short,
 * where only 1 means active. The setReserved methods keep no state.
 */
package ge.casatrade.gpscontrol.app.events;

import java.util.Date;

/**
 * Holds the latest reported state of one vehicle. Speed and the active flag are normalised as
 * they are set; every other field is stored as given.
 */
public class VehicleState {

    private String deviceName;

    private long deviceId;

    private float latitude;

    private float longitude;

    private String iconName;

    private int statusDuration;

    private float temperature;

    private short direction;

    private short mode;

    /**
     * setSpeed adds 256 to negative inputs before storing them here.
     */
    private short speed;

    private boolean parked;

    /**
     * Ignition is a short code, and checkTimeout writes 0 for off and 1 for on.
     */
    private short ignition;

    private boolean active;

    private String note;

    /**
     * Milliseconds since the epoch, because checkTimeout subtracts it from Date.getTime.
     */
    private long clock;

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setReservedLongA(long value) {

    }

    public void setDirection(short direction) {
        this.direction = direction;
    }

    public void setReservedShortA(short value) {

    }

    public void setParked(boolean parked) {
        this.parked = parked;
    }

    public void setSpeed(short speed) {
        // A negative value is read as a wrapped unsigned byte, so -56 becomes 200 and -1 becomes
        // 255.
        if(speed < 0){
            speed += 256;
        }
        this.speed = speed;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setStatusDuration(int statusDuration) {
        this.statusDuration = statusDuration;
    }

    public void setClock(long clock) {
        this.clock = clock;

    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    public void checkTimeout(){

        // Elapsed milliseconds since the clock. A clock in the future gives a negative difference,
        // which never clears anything.
        long diff = new Date().getTime() - getClock();
        // Integer division truncates to whole seconds, so 180,999 ms gives 180 and does not clear.
        diff = diff/1000;

        // More than 180 seconds since clock clears ignition and speed; exactly 180 does not. For
        // example, a clock 200,000 ms old gives 200 s and clears.
        if(diff > 180){

            setIgnition((short) 0);
            setSpeed((short) 0);

        }

        // Runs after the timeout check, so a state just cleared to speed 0 never gets ignition 1.
        if(ignition == 0 && speed > 0){
            // A vehicle reported with ignition 0 but speed 40 ends with ignition 1; any nonzero
            // ignition value is left alone.
            setIgnition((short) 1);
        }

    }

    public String getNote() {
        return note;
    }

    public short getIgnition() {
        return ignition;
    }

    public String getIconName() {
        return iconName;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public short getDirection() {
        return direction;
    }

    public short getSpeed() {
        return speed;
    }

    public float getTemperature() {
        return temperature;
    }

    public int getStatusDuration() {
        return statusDuration;
    }

    public long getClock(){
        return this.clock;
    }

    public short getMode() {
        return mode;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Worked out only from parked, and speed plays no part, so a parked state with speed 30 still
     * reports not moving.
     */
    public boolean isMoving() {
        return !parked;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setReservedShortB(short value) {

    }

    public void setReservedShortC(short value) {

    }

    public void setReservedLongB(long value) {

    }

    public void setIgnition(short ignition) {
        this.ignition = ignition;
    }

    public void setReservedShortD(short value) {

    }

    public void setReservedShortE(short value) {

    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setActiveFlag(short value) {
        // Only the exact value 1 sets active; 0, 2 and -1 all clear it.
        this.active = value == 1;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
