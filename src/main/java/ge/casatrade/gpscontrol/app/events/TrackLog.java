/*
 * One page of map points, together with the request's result code and three counters set by the
 * caller. Points are appended through addPoint, which is synchronized, so several threads can add
 * to the same page. getPoints returns the same list rather than a copy, so reads or changes made
 * through it do not take that lock.
 */
package ge.casatrade.gpscontrol.app.events;

import java.util.ArrayList;

/**
 * One page of alerts plus the counts set by the caller. Nothing here derives the counts from the
 * points, so they stay 0 until set.
 */
public class TrackLog {

    /**
     * The counters are shorts, so they cannot hold values above 32767.
     */
    private short alarmsOnServerCount;

    private short unreadOnServerCount;

    private short unreadOnArrayCount;

    private final ArrayList<MapPoint> points;

    private final int resultCode;

    public TrackLog(int resultCode){
        this.resultCode = resultCode;
        // The list is created empty here and never replaced, so getPoints never returns null.
        this.points = new ArrayList<>();
    }

    /**
     * The lock is this TrackLog instance, and it only serialises calls to addPoint with each
     * other.
     */
    public synchronized void addPoint(MapPoint point){
        this.points.add(point);
    }

    public short getAlarmsOnServerCount(){
        return this.alarmsOnServerCount;
    }

    public ArrayList<MapPoint> getPoints(){
        return this.points;
    }

    public int getResultCode(){
        return this.resultCode;
    }

    public short getUnreadOnArrayCount(){
        return this.unreadOnArrayCount;
    }

    public short getUnreadOnServerCount(){
        return this.unreadOnServerCount;
    }

    public void setAlarmsOnServerCount(short count){
        this.alarmsOnServerCount = count;
    }

    public void setUnreadOnArrayCount(short count){
        this.unreadOnArrayCount = count;
    }

    public void setUnreadOnServerCount(short count){
        this.unreadOnServerCount = count;
    }
}
