package ge.casatrade.gpscontrol.app.sort;

import java.util.Comparator;

import ge.casatrade.gpscontrol.app.events.VehicleState;

/**
 * Orders by getTemperature(). With descending true smaller values come first; with false larger
 * values come first.
 */
public class SpeedComparator implements Comparator<VehicleState> {
    private Boolean descending = false;

    public SpeedComparator(){
    }

    public SpeedComparator(Boolean descending){
        this.descending = descending;
    }

    @Override
    public int compare(VehicleState one, VehicleState two) {
        float firstNum = one.getTemperature();
        float secNum = two.getTemperature();

        // values of 499 and above are pushed to the end of the list in either direction
        if (this.descending){
            if (firstNum >= 499) {
                firstNum = Float.MAX_VALUE;
            }
            if (secNum >= 499) {
                secNum = Float.MAX_VALUE;
            }
        } else {
            if (firstNum >= 499) {
                firstNum = -Float.MAX_VALUE;
            }
            if (secNum >= 499) {
                secNum = -Float.MAX_VALUE;
            }
        }

        if (firstNum == secNum){
            // Reached only for equal values, so this returns 0.
            return Float.compare(firstNum, secNum);
        }

        if(firstNum < secNum){
            return this.descending ? -1 : 1;
        } else {
            return this.descending ? 1 : -1;
        }
    }
}
