/*
 * Pairs a HistoryRecord with its int index; of the constructor's arguments, only these two are
 * kept and read back through getters.
 */
package ge.casatrade.gpscontrol.app.events;

public class HistoryEntry {

    private HistoryRecord record;

    private int index;

    public HistoryEntry(int viewSide, int index, HistoryRecord record, boolean selected) {
        this.record = record;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public HistoryRecord getRecord() {
        return record;
    }
}
