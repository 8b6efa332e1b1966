/*
 * Wraps one int engine status code; toString prefixes it, so code 3 prints as "Engine Status: 3".
 */
package ge.casatrade.gpscontrol.app.events;

public class EngineStatus {

    private final int code;

    public EngineStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Engine Status: " + code;
    }
}
