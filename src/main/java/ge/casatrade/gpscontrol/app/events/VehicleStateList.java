/*
 * Mutable holder for a list of VehicleState. It starts as an empty list, so getStates returns a
 * list rather than null unless setStates is given null.
 */
package ge.casatrade.gpscontrol.app.events;

import java.util.ArrayList;

public class VehicleStateList {

    private ArrayList<VehicleState> states = new ArrayList<>();

    public ArrayList<VehicleState> getStates() {
        return states;
    }

    public void setStates(ArrayList<VehicleState> states) {
        this.states = states;
    }

    public void setReservedShort(short value) {
        
    }
}
