/*
 * Immutable holder for two bytes; the constructor takes the first byte and then the second, and
 * each has its own getter.
 */
package ge.casatrade.gpscontrol.app.events;

public class BytePair {

    private final byte second;

    private final byte first;

    public BytePair(byte first, byte second){
        this.second = second;
        this.first = first;
    }

    public byte getSecond() {
        return second;
    }

    public byte getFirst() {
        return first;
    }
}
