/*
 * Holds the latest known state of one tracked device (position, power, engine and OBD readings,
 * names, tags and drivers) as plain fields behind getters and setters. The only method with logic
 * is refreshIfExpired, which compares lastUpdate with the wall clock and rewrites ignition and
 * speed from the result. lastUpdate therefore has to be set, in epoch milliseconds, before
 * refreshIfExpired is called, or the snapshot counts as stale. The setReserved* methods take a
 * value but have no field behind them.
 */
package ge.casatrade.gpscontrol.app.events;

import java.util.ArrayList;
import java.util.Date;

import ge.casatrade.gpscontrol.app.packet.DriverInfo;

/**
 * Mutable status snapshot for one device. Setters store values as given, except for the
 * conversions in speed, signal and active. The lists passed to setTags and setDrivers are stored
 * by reference.
 */
public class DeviceStatus {

    /**
     * refreshIfExpired writes only 0 or 1 here, and reads 0 as the state it may promote to 1.
     * setIgnition itself stores any short.
     */
    private short ignition;
    private short satellites;
    private short mainPower;
    private short mode;
    private float longitude;
    private float latitude;
    private float humidity;
    private int totalMileage;
    private int engineRpm;
    private int obdOdometer;
    private float ecoScore;
    private int oilLevel;
    /**
     * Holds 0..255 when the setter's input was in -256..255. A more negative input is still
     * negative after the +256 shift.
     */
    private short signal;
    /**
     * Same range rule as signal. refreshIfExpired zeroes it when the data is stale.
     */
    private short speed;
    private int obdSpeed;
    private float engineTemperature;
    private float totalFuelUsed;
    private float fuelLevelLiters;
    private short sensor;
    private int doorStatus;
    private int oilTemperature;
    private int engineLoad;
    private int fuelLevelPercent;
    private int distanceSinceCodesCleared;
    private short direction;
    /**
     * Epoch milliseconds, compared with new Date().getTime() in refreshIfExpired. Left at 0, the
     * device looks stale on the first refresh.
     */
    private long lastUpdate;
    private String description;
    private long odometer;
    private long dailyDistance;
    private int statusDuration;
    private short batteryPower;
    private String groupName;
    /**
     * True only when setActive received exactly 1. The default false also covers an instance that
     * never had setActive called.
     */
    private boolean active;
    private String driver;
    private String vehicle;
    private float temperature;
    private long deviceId;
    private String deviceName;
    private String iconName;

    /**
     * Null until setTags runs. getTags returns this same list, so every holder sees changes made
     * through any reference.
     */
    private ArrayList<String> tags;
    /**
     * Null until setDrivers runs, and shared with the caller in the same way as tags.
     */
    private ArrayList<DriverInfo> drivers;

    public int getFuelLevelPercent() {
        return fuelLevelPercent;
    }

    public void setTotalMileage(int totalMileage) {
        this.totalMileage = totalMileage;
    }

    public int getObdOdometer() {
        return obdOdometer;
    }

    public void setOdometer(long odometer) {
        this.odometer = odometer;
    }

    public int getOilLevel() {
        return this.oilLevel;
    }

    public void setDailyDistance(long dailyDistance) {
        this.dailyDistance = dailyDistance;
    }

    public int getObdSpeed() {
        return obdSpeed;
    }

    public void setSatellites(short satellites) {
        this.satellites = satellites;
    }

    public float getTotalFuelUsed() {
        return totalFuelUsed;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public int getTotalMileage() {
        return totalMileage;
    }

    /**
     * Folds a signed-byte reading into 0..255, for example -128 becomes 128 and -1 becomes 255.
     * Values 0 and up are stored unchanged.
     */
    public void setSpeed(short speed) {
        if (speed < 0) {
            speed = (short) (256 + speed); // read the value as an unsigned byte
        }

        this.speed = speed;
    }

    public long getOdometer() {
        return odometer;
    }

    /**
     * Takes the value and stores nothing. No field or getter corresponds to it.
     */
    public void setReservedStatus(short status) {

    }

    public long getDailyDistance() {
        return dailyDistance;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public short getSatellites() {
        return satellites;
    }

    public void setStatusDuration(int statusDuration) {
        this.statusDuration = statusDuration;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public short getSpeed() {
        return speed;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    public float getTemperature() {
        return temperature;
    }

    public int getStatusDuration() {
        return statusDuration;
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
        // Same conversion as the speed: -1 becomes 255.
        if (signal < 0) {
            signal = (short) (256 + signal); // read the value as an unsigned byte
        }

        this.signal = signal;
    }

    /**
     * Like setReservedStatus, it keeps nothing of its argument.
     */
    public void setReservedFlag(short flag) {

    }

    public void setBatteryPower(short batteryPower) {
        this.batteryPower = batteryPower;
    }

    public void setDirection(short direction) {
        this.direction = direction;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    /**
     * Keeps nothing of the note. getDescription and the other getters are unaffected.
     */
    public void setReservedNote(String note) {

    }

    public void setReservedCode(short code) {

    }

    public void setSensor(short sensor) {
        this.sensor = sensor;
    }

    /**
     * Marks a device as stale when no update has arrived for more than ten minutes. Otherwise it
     * promotes ignition 0 to 1 when a speed is present.
     */
    public void refreshIfExpired() {
        // Epoch milliseconds, the same unit lastUpdate must use for the subtraction below.
        long now = new Date().getTime();
        long lastUpdate = this.getLastUpdate();
        // Integer division truncates. A gap of 600999 ms gives 600 s, which is not stale, while
        // 601000 ms gives 601 s. A lastUpdate in the future gives a negative count, which is never
        // stale.
        long elapsedSeconds = (now - lastUpdate) / 1000;

        // Zeroing the speed here also keeps the check below from setting ignition back to 1.
        if (elapsedSeconds > 600) {
            this.setIgnition((short) 0);
            this.setSpeed((short) 0);
        }

        // Runs on fresh data too: ignition 0 with any positive speed becomes 1.
        if (ignition == 0 && speed > 0) {
            this.setIgnition((short) 1);
        }
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDescription() {
        return description;
    }

    public void setDrivers(ArrayList<DriverInfo> drivers) {
        this.drivers = drivers;
    }

    public short getSignal() {
        return signal;
    }

    public void setIgnition(short ignition) {
        this.ignition = ignition;
    }

    public short getBatteryPower() {
        return batteryPower;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public short getDirection() {
        return direction;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public String getDriver() {
        return driver;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getVehicle() {
        return vehicle;
    }

    /**
     * Any value but 1 gives false, so 0, 2 and -1 all mark the device inactive.
     */
    public void setActive(short status) {
        this.active = status == 1;
    }

    public short getSensor() {
        return sensor;
    }

    /**
     * Discards the count. No field holds it.
     */
    public void setReservedCount(int count) {

    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public ArrayList<DriverInfo> getDrivers() {
        return drivers;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public short getIgnition() {
        return ignition;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setMainPower(short mainPower) {
        this.mainPower = mainPower;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setDistanceSinceCodesCleared(int distance) {
        this.distanceSinceCodesCleared = distance;
    }

    public String getIconName() {
        return iconName;
    }

    /**
     * Discards the index as well.
     */
    public void setReservedIndex(int index) {

    }

    public long getDeviceId() {
        return this.deviceId;
    }

    public void setEcoScore(float ecoScore) {
        this.ecoScore = ecoScore;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setDoorStatus(int status) {
        this.doorStatus = status;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setEngineLoad(int engineLoad) {
        this.engineLoad = engineLoad;
    }

    public short getMainPower() {
        return mainPower;
    }

    public void setOilTemperature(int oilTemperature) {
        this.oilTemperature = oilTemperature;
    }

    public int getDistanceSinceCodesCleared() {
        return distanceSinceCodesCleared;
    }

    public void setEngineRpm(int engineRpm) {
        this.engineRpm = engineRpm;
    }

    public float getEcoScore() {
        return ecoScore;
    }

    public void setEngineTemperature(float engineTemperature) {
        this.engineTemperature = engineTemperature;
    }

    public int getDoorStatus() {
        return doorStatus;
    }

    public void setFuelLevelLiters(float fuelLevelLiters) {
        this.fuelLevelLiters = fuelLevelLiters;
    }

    public int getEngineLoad() {
        return engineLoad;
    }

    public void setFuelLevelPercent(int fuelLevelPercent) {
        this.fuelLevelPercent = fuelLevelPercent;
    }

    public int getOilTemperature() {
        return oilTemperature;
    }

    public void setObdOdometer(int obdOdometer) {
        this.obdOdometer = obdOdometer;
    }

    public int getEngineRpm() {
        return engineRpm;
    }

    public void setOilLevel(int oilLevel) {
        this.oilLevel = oilLevel;
    }

    public float getEngineTemperature() {
        return engineTemperature;
    }

    public void setObdSpeed(int obdSpeed) {
        this.obdSpeed = obdSpeed;
    }

    public float getFuelLevelLiters() {
        return fuelLevelLiters;
    }

    public void setTotalFuelUsed(float totalFuelUsed) {
        this.totalFuelUsed = totalFuelUsed;
    }
}
