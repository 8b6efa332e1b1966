package ge.casatrade.gpscontrol.app.sort;

import java.util.Comparator;

import ge.casatrade.gpscontrol.app.events.VehicleState;

/**
 * Orders by getIgnition(). With descending true smaller values come first; with the default false
 * larger values come first.
 */
public class ValueComparator implements Comparator<VehicleState> {

    private Boolean descending = false;

    public ValueComparator(){
    }

    public ValueComparator(Boolean descending){
        this.descending = descending;
    }

    @Override
    public int compare(VehicleState one, VehicleState two) {
        // Sign applied when the values differ, e.g. descending false: one=3, two=5 gives 1, so 3
        // sorts after 5.
        int directionModifier = this.descending ? 1 : -1;
        if (one.getIgnition() == two.getIgnition()){
            return 0;
        }
        return two.getIgnition() > one.getIgnition() ? -1*directionModifier : directionModifier;
    }
}
