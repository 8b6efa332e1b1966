/*
 * Immutable wrapper that gives an int session value its own type.
 */
package ge.casatrade.gpscontrol.app.events;

public class SessionId {

    private final int value;

    public SessionId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
