package ge.casatrade.gpscontrol.app.events;

import java.util.ArrayList;

/**
 * Points for one vehicle plus speed figures set by the caller. Nothing here derives the speeds
 * from the points, so they stay 0 until set.
 */
public class TrackLog {

    private short highestSpeed;

    private short lowestSpeed;

    private short averageSpeed;

    private final ArrayList<MapPoint> points;

    private final int vehicleId;

    public TrackLog(int id){
        this.vehicleId = id;
        this.points = new ArrayList<>();
    }

    public synchronized void addPoint(MapPoint point){
        this.points.add(point);
    }

    public short getHighestSpeed(){
        return this.highestSpeed;
    }

    /**
     * Returns the internal list itself, so callers see later additions, and their own changes
     * reach this log.
     */
    public ArrayList<MapPoint> getPoints(){
        return this.points;
    }

    public int getVehicleId(){
        return this.vehicleId;
    }

    public short getAverageSpeed(){
        return this.averageSpeed;
    }

    public short getLowestSpeed(){
        return this.lowestSpeed;
    }

    public void setHighestSpeed(short speed){
        this.highestSpeed = speed;
    }

    public void setAverageSpeed(short speed){
        this.averageSpeed = speed;
    }

    public void setLowestSpeed(short speed){
        this.lowestSpeed = speed;
    }
}
