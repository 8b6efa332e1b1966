package ge.casatrade.gpscontrol.app.events;

import java.util.Date;

/**
 * Holds the latest reported state of one vehicle. Status and the active flag are normalised as
 * they are set; every other field is stored as given.
 */
public class VehicleState {

    private String deviceName;

    private long timestamp;

    private float speed;

    private float heading;

    private String address;

    private int satellites;

    private float odometer;

    private short battery;

    private short fuel;

    private short status;

    private boolean parked;

    private short command;

    private boolean active;

    private String note;

    private long clock;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setReservedLongA(long value) {

    }

    public void setBattery(short battery) {
        this.battery = battery;
    }

    public void setReservedShortA(short value) {

    }

    public void setParked(boolean parked) {
        this.parked = parked;
    }

    /**
     * Turns a sign-extended byte back into 0..255, e.g. -56 becomes 200. Non-negative values are
     * stored as given.
     */
    public void setStatus(short status) {
        if(status < 0){
            status += 256;
            status = (short) status;
        }
        this.status = status;
    }

    public void setOdometer(float odometer) {
        this.odometer = odometer;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public void setClock(long clock) {
        this.clock = clock;

    }

    public void setFuel(short fuel) {
        this.fuel = fuel;
    }

    /**
     * Treats clock as epoch milliseconds and compares it with the current time in whole seconds.
     */
    public void checkTimeout(){

        long diff = new Date().getTime() - getClock();
        diff = diff/1000;

        // More than 180 seconds since clock clears command and status; exactly 180 does not. For
        // example, a clock 200,000 ms old gives 200 s and clears.
        if(diff > 180){

            short vehicleStatus = getStatus();
            short vehicleCommand = getCommand();

            setCommand((short) 0);
            setStatus((short) 0);

        }

        // Runs after the timeout check, so a state just cleared to status 0 never gets command 1.
        if(command == 0 && status > 0){
            setCommand((short) 1);
        }

    }

    public String getNote() {
        return note;
    }

    public short getCommand() {
        return command;
    }

    public String getAddress() {
        return address;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getSpeed() {
        return speed;
    }

    public float getHeading() {
        return heading;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public short getBattery() {
        return battery;
    }

    public short getStatus() {
        return status;
    }

    public float getOdometer() {
        return odometer;
    }

    public int getSatellites() {
        return satellites;
    }

    public long getClock(){
        return this.clock;
    }

    public short getFuel() {
        return fuel;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Derived only from parked, not from speed.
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

    public void setCommand(short command) {
        this.command = command;
    }

    public void setReservedShortD(short value) {

    }

    public void setReservedShortE(short value) {

    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Only 1 means active; 0, 2 or any other value gives false.
     */
    public void setActiveFlag(short value) {
        this.active = value == 1;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
