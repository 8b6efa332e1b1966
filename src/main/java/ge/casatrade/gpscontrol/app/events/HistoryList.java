/*
 * Mutable wrapper around a list of HistoryRecord objects; the list is null until setRecords is
 * called.
 */
package ge.casatrade.gpscontrol.app.events;

import java.util.ArrayList;

public class HistoryList {

    private ArrayList<HistoryRecord> records;

    public ArrayList<HistoryRecord> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<HistoryRecord> records) {
        this.records = records;
    }

}
