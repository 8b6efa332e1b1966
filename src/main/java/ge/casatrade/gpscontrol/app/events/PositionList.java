/*
 * Keeps the list passed in as is and returns that same list from the getter, so it stays shared
 * with the caller.
 */
package ge.casatrade.gpscontrol.app.events;

import java.util.ArrayList;

public class PositionList {

    private final ArrayList<Position> positions;

    public PositionList(ArrayList<Position> positions) {
        this.positions = positions;
    }

    public ArrayList<Position> getPositions() {
        return positions;
    }
}
