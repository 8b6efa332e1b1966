/*
 * Holds one trip summary: start and end times and addresses, distance, and maximum and average
 * speed. A record is created empty and then filled through its setters. Both speed setters treat a
 * negative short as a sign-extended unsigned byte and move it back into the non-negative range.
 * The setReserved methods accept a value and keep no state, so only the named fields can be read
 * back.
 */
package ge.casatrade.gpscontrol.app.events;

import android.util.Log;

import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;

public class HistoryRecord {

    private long startTime;

    private long endTime;

    private String startAddress;

    private String endAddress;

    private int distance;

    private short maxSpeed;

    private short averageSpeed;

    /**
     * Every field starts at zero or null until its setter runs.
     */
    public HistoryRecord(){

    }

    public short getAverageSpeed() {
        return averageSpeed;
    }

    public int getDistance() {
        return distance;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public long getEndTime() {
        return endTime;
    }

    public short getMaxSpeed() {
        return maxSpeed;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setAverageSpeed(short averageSpeed) {
        // A negative value is read as a wrapped unsigned byte, so -56 becomes 200 and -1 becomes
        // 255.
        if(averageSpeed < 0){
            averageSpeed += 256;
        }
        this.averageSpeed = averageSpeed;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setReservedFloatA(float value) {

    }

    public void setReservedFloatB(float value) {

    }

    public void setReservedShortI(short value) {

    }

    public void setMaxSpeed(short maxSpeed) {
        // The raw value is logged before any change, so the log shows what arrived, not what is
        // stored.
        Log.i("HistoryObject", "Max speed " + maxSpeed);
        // Negative values are reduced with GpsFormatHelper.floorMod using modulus 256, and the new
        // value is logged. Non-negative values are stored as given.
        if(maxSpeed < 0){
            this.maxSpeed = (short) GpsFormatHelper.floorMod(maxSpeed, 256);
            Log.i("HistoryObject", "new speed " + this.maxSpeed);
        } else {
            this.maxSpeed = maxSpeed;
        }
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setReservedFloatC(float value) {

    }

    public void setReservedFloatD(float value) {

    }

    public void setReservedInt(int value) {

    }
}
