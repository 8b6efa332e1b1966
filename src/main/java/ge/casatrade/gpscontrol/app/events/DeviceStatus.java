package ge.casatrade.gpscontrol.app.events;

import java.util.ArrayList;
import java.util.Date;

import ge.casatrade.gpscontrol.app.packet.DriverInfo;

/**
 * Mutable status snapshot for one device. Setters store values as given, except for the
 * conversions in battery, signal and active. The lists passed to setTags and setHistory are stored
 * by reference.
 */
public class DeviceStatus {

    private short state;
    private short event;
    private short alarm;
    private short mode;
    private float latitude;
    private float longitude;
    private float altitude;
    private int accuracy;
    private int speed;
    private int satellites;
    private float course;
    private int fuel;
    private short signal;
    private short battery;
    private int mileage;
    private float heading;
    private float pitch;
    private float roll;
    private short sensor;
    private int doorStatus;
    private int fuelUsed;
    private int sequence;
    private int engineHours;
    private int gpsCount;
    private short gear;
    private long lastUpdate;
    private String description;
    private long startTime;
    private long endTime;
    private int tripCount;
    private short direction;
    private String note;
    private boolean active;
    private String driver;
    private String vehicle;
    private float speedKmh;
    private long deviceId;
    private String imei;
    private String plate;

    private ArrayList<String> tags;
    private ArrayList<DriverInfo> history;

    public int getEngineHours() {
        return engineHours;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getSatellites() {
        return satellites;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getFuel() {
        return this.fuel;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getMileage() {
        return mileage;
    }

    public void setEvent(short event) {
        this.event = event;
    }

    public float getPitch() {
        return pitch;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setBatteryLevel(short batteryLevel) {
        // Values from -128 to -1 come from a signed byte and map to 128..255; for example, -56
        // becomes 200. Values below -256 stay negative.
        if (batteryLevel < 0) {
            batteryLevel = (short) (256 + batteryLevel); // read the value as an unsigned byte
        }

        this.battery = batteryLevel;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setReservedStatus(short status) {

    }

    public long getEndTime() {
        return endTime;
    }

    public void setSpeedKmh(float speedKmh) {
        this.speedKmh = speedKmh;
    }

    public short getEvent() {
        return event;
    }

    public void setTripCount(int tripCount) {
        this.tripCount = tripCount;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public short getBatteryLevel() {
        return battery;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    public float getSpeedKmh() {
        return speedKmh;
    }

    public int getTripCount() {
        return tripCount;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public short getMode() {
        return mode;
    }

    public boolean getActive() {
        return active;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSignal(short signal) {
        // Same conversion as the battery level: -1 becomes 255.
        if (signal < 0) {
            signal = (short) (256 + signal); // read the value as an unsigned byte
        }

        this.signal = signal;
    }

    public void setReservedFlag(short flag) {

    }

    public void setDirection(short direction) {
        this.direction = direction;
    }

    public void setGear(short gear) {
        this.gear = gear;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public void setReservedNote(String note) {

    }

    public void setReservedCode(short code) {

    }

    public void setSensor(short sensor) {
        this.sensor = sensor;
    }

    /**
     * Marks a device as stale when no update has arrived for more than ten minutes. Otherwise it
     * promotes state 0 to 1 when a battery level is present.
     */
    public void refreshIfExpired() {
        long now = new Date().getTime();
        long lastUpdate = this.getLastUpdate();
        // lastUpdate is in milliseconds, like Date.getTime(). Integer division truncates, so
        // 600999 ms counts as 600 s and is not yet expired, while 601000 ms is. An unset
        // lastUpdate of 0 always counts as expired.
        long elapsedSeconds = (now - lastUpdate) / 1000;

        // Zeroing the battery here also keeps the check below from setting state back to 1.
        if (elapsedSeconds > 600) {
            short battery = this.getBatteryLevel();
            short signal = this.getState();
            this.setState((short) 0);
            this.setBatteryLevel((short) 0);
        }

        // Runs on fresh data too: state 0 with any positive battery level becomes 1.
        if (state == 0 && battery > 0) {
            this.setState((short) 1);
        }
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDescription() {
        return description;
    }

    public void setHistory(ArrayList<DriverInfo> history) {
        this.history = history;
    }

    public short getSignal() {
        return signal;
    }

    public void setState(short state) {
        this.state = state;
    }

    public short getDirection() {
        return direction;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public short getGear() {
        return gear;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public String getDriver() {
        return driver;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setActive(short status) {
        // Only 1 means active. 0, 2 or any other value stores false.
        this.active = status == 1;
    }

    public short getSensor() {
        return sensor;
    }

    public void setReservedCount(int count) {

    }

    public String getImei() {
        return this.imei;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public ArrayList<DriverInfo> getHistory() {
        return history;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public short getState() {
        return state;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public String getNote() {
        return note;
    }

    public void setAlarm(short alarm) {
        this.alarm = alarm;
    }

    public float getAltitude() {
        return altitude;
    }

    public void setGpsCount(int count) {
        this.gpsCount = count;
    }

    public String getPlate() {
        return plate;
    }

    public void setReservedIndex(int index) {

    }

    public long getDeviceId() {
        return this.deviceId;
    }

    public void setCourse(float course) {
        this.course = course;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setDoorStatus(int status) {
        this.doorStatus = status;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public short getAlarm() {
        return alarm;
    }

    public void setFuelUsed(int fuelUsed) {
        this.fuelUsed = fuelUsed;
    }

    public int getGpsCount() {
        return gpsCount;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public float getCourse() {
        return course;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public int getDoorStatus() {
        return doorStatus;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public int getSequence() {
        return sequence;
    }

    public void setEngineHours(int engineHours) {
        this.engineHours = engineHours;
    }

    public int getFuelUsed() {
        return fuelUsed;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public int getSpeed() {
        return speed;
    }

    public void setFuel(int fuel) {
        this.fuel = fuel;
    }

    public float getHeading() {
        return heading;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public float getRoll() {
        return roll;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }
}
