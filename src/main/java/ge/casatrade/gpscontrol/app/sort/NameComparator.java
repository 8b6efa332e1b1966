/*
 * Sorts VehicleState objects by device name with String.compareTo, which is case-sensitive.
 * Passing true to the constructor negates each result, giving descending order.
 */
package ge.casatrade.gpscontrol.app.sort;

import java.util.Comparator;

import ge.casatrade.gpscontrol.app.events.VehicleState;

public class NameComparator implements Comparator<VehicleState> {

    private Boolean descending = false;

    public NameComparator(){
    }

    public NameComparator(Boolean descending){
        this.descending = descending;
    }

    @Override
    public int compare(VehicleState one, VehicleState two) {
        int directionModifier = this.descending ? -1 : 1;
        return one.getDeviceName().compareTo(two.getDeviceName()) * directionModifier;
    }
}
