package ge.casatrade.gpscontrol.app.sort;

import java.util.Comparator;

import ge.casatrade.gpscontrol.app.events.VehicleState;

/**
 * Orders by getSpeed(). With descending true the higher speed comes first; with false the lower
 * speed comes first.
 */
public class StatusComparator implements Comparator<VehicleState> {

    private Boolean descending = false;

    public StatusComparator(){}

    public StatusComparator(Boolean descending){
        this.descending = descending;
    }

    @Override
    public int compare(VehicleState one, VehicleState two) {
        if (one.getSpeed() == two.getSpeed()) {
            // Ties on speed fall back to the larger getIgnition() first, whatever the direction.
            return Short.compare(two.getIgnition(), one.getIgnition());
        } else {
            if(one.getSpeed() < two.getSpeed()){
                return this.descending ? 1 : -1;
            } else {
                return this.descending ? -1 : 1;
            }

        }
    }
}
