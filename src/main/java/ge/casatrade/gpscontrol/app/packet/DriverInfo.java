/*
 * Immutable pair of a driver's name and phone, fixed in the constructor and only read afterwards.
 */
package ge.casatrade.gpscontrol.app.packet;

/**
 * A driver of a vehicle as the details reply lists them: a name and a phone number.
 */
public class DriverInfo {
    private final String name;
    private final String phone;

    public DriverInfo(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
