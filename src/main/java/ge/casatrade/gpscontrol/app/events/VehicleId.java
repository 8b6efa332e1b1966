/*
 * Immutable wrapper that gives an int vehicle value its own type.
 */
package ge.casatrade.gpscontrol.app.events;

public class VehicleId {
    private final int value;

    public VehicleId(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
