/*
 * Decodes binary server replies into the app's event objects, one static method per reply kind,
 * with no state shared between calls. Each parser wraps the byte array in a ByteBuffer, which
 * reads big-endian by default, and consumes fields strictly in wire order. Strings and unsigned
 * bytes go through GpsFormatHelper, so any change to field order or width must match the sender
 * exactly. Most parsers catch a short buffer and return null; readCount returns 0 instead, and
 * parseSnapshot lets the exception reach its caller. handleSettingsPacket indexes the array
 * directly and also saves results through AppPrefs.
 */
package ge.casatrade.gpscontrol.app.packet;

import android.content.Context;
import android.util.Log;

import ge.casatrade.gpscontrol.app.events.CodedText;
import ge.casatrade.gpscontrol.app.events.HistoryRecord;
import ge.casatrade.gpscontrol.app.events.MapMarker2;
import ge.casatrade.gpscontrol.app.events.MarkerList;
import ge.casatrade.gpscontrol.app.events.Position;
import ge.casatrade.gpscontrol.app.events.StatusReport;
import ge.casatrade.gpscontrol.app.events.TrackLog;
import ge.casatrade.gpscontrol.app.events.VehicleStateList;
import ge.casatrade.gpscontrol.app.events.DeviceStatus;
import ge.casatrade.gpscontrol.app.events.MapPoint;
import ge.casatrade.gpscontrol.app.events.VehicleState;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;
import app.connection.ConnectUtils;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Stateless holder of the decoders; callers pick the method that matches the reply they asked for
 * and must pass the payload from its first byte.
 */
public class ResultsDecompiler {

    /**
     * Reads a one-byte result code; the rest of the payload is read only when it is 1, otherwise a
     * TrackLog holding just that code comes back. Because there is no try block here, a payload
     * that ends early throws BufferUnderflowException to the caller.
     */
    public static TrackLog parseSnapshot(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        TrackLog log = new TrackLog(buffer.get());
        if (log.getResultCode() == 1) {
            log.setAlarmsOnServerCount(buffer.getShort());
            log.setUnreadOnServerCount(buffer.getShort());
            // The array length is the third short, between the two server counters and the
            // unread-in-array counter; reading it in another position shifts every later field.
            short count = buffer.getShort();
            log.setUnreadOnArrayCount(buffer.getShort());
            Log.e("ResultsDecompiler", "ALARMS ON SERVER COUNT: " + log.getAlarmsOnServerCount());
            Log.e("ResultsDecompiler", "ARRAY COUNT: " + count);
            Log.e("ResultsDecompiler", "UNREAD ON SERVER COUNT: " + log.getUnreadOnServerCount());
            Log.e("ResultsDecompiler", "UNREAD ON ARRAY: " + log.getUnreadOnArrayCount());
            // A negative count, from a short with the high bit set, skips the loop and leaves the
            // log with no points.
            for (int i = 0; i < count; ++i) {
                long id = buffer.getLong();
                long parentId = buffer.getLong();
                byte type = buffer.get();
                String plate = GpsFormatHelper.readString(buffer);
                String objectTitle = GpsFormatHelper.readString(buffer);
                Date time = new Date(buffer.getLong());
                // Only the exact byte value 1 counts as read; 0, 2 or any other value gives false.
                boolean read = (buffer.get() == 1);
                String reportData = GpsFormatHelper.readString(buffer);
                String status = GpsFormatHelper.readString(buffer);
                String log2 = GpsFormatHelper.readString(buffer);
                String imei = GpsFormatHelper.readString(buffer);
                float lat = buffer.getFloat();
                float lng = buffer.getFloat();
                String address = GpsFormatHelper.readString(buffer);
                short iconId = buffer.getShort();
                String replacement = GpsFormatHelper.readString(buffer);
                // the two coordinates are passed in the reverse of their wire order
                log.addPoint(new MapPoint(id, parentId, type, plate, objectTitle, time, read,
                        reportData, status, log2, imei, lng, lat, address, iconId, replacement));
            }
        }
        return log;
    }

    /**
     * Fills one DeviceStatus field by field in fixed wire order. If the payload ends anywhere
     * before the last float, the stack trace is printed and null is returned, so callers must
     * handle null.
     */
    public static DeviceStatus parseDeviceDetails(byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            DeviceStatus status = new DeviceStatus();
            status.setDeviceId(buffer.getLong());
            status.setDeviceName(GpsFormatHelper.readString(buffer));
            status.setLastUpdate(buffer.getLong());
            status.setLatitude(buffer.getFloat());
            status.setLongitude(buffer.getFloat());
            status.setSignal(buffer.getShort());
            status.setSpeed(GpsFormatHelper.readUnsignedByte(buffer));
            status.setOdometer(buffer.getLong());
            status.setDailyDistance(buffer.getLong());
            status.setMainPower(buffer.getShort());
            status.setBatteryPower(buffer.getShort());
            status.setObdOdometer(buffer.getInt());
            status.setDirection(buffer.getShort());
            status.setIconName(GpsFormatHelper.readString(buffer));
            // A two-byte field between the icon name and the description is read only to move past
            // it; removing this line would misalign every later field.
            buffer.getShort();
            status.setDescription(GpsFormatHelper.readString(buffer));
            status.setMode(GpsFormatHelper.readUnsignedByte(buffer));
            status.setIgnition(GpsFormatHelper.readUnsignedByte(buffer));
            status.setActive(GpsFormatHelper.readUnsignedByte(buffer));
            status.setSatellites(GpsFormatHelper.readUnsignedByte(buffer));
            status.setReservedFlag(GpsFormatHelper.readUnsignedByte(buffer));
            status.setReservedStatus(GpsFormatHelper.readUnsignedByte(buffer));
            status.setSensor(GpsFormatHelper.readUnsignedByte(buffer));
            status.setReservedCode(GpsFormatHelper.readUnsignedByte(buffer));
            status.setTemperature(buffer.getFloat());
            status.setReservedNote(GpsFormatHelper.readString(buffer));
            status.setVehicle(GpsFormatHelper.readString(buffer));
            status.setDriver(GpsFormatHelper.readString(buffer));
            status.setReservedIndex(buffer.getShort());
            status.setGroupName(GpsFormatHelper.readString(buffer));
            // The count is a signed byte, so a sent value of 200 reads as -56 and no drivers are
            // read.
            byte driverCount = buffer.get();
            ArrayList<DriverInfo> drivers = new ArrayList<DriverInfo>();
            for (int i = 0; i < driverCount; ++i) {
                String name = GpsFormatHelper.readString(buffer);
                String key = GpsFormatHelper.readString(buffer);
                drivers.add(new DriverInfo(name, key));
            }
            status.setDrivers(drivers);
            // Empty labels are still read from the buffer, which keeps the position right, but
            // they are not kept; labels "a", "", "b" with count 3 give tags [a, b].
            byte labelCount = buffer.get();
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < labelCount; ++i) {
                String label = GpsFormatHelper.readString(buffer);
                if (!label.equals("")) {
                    labels.add(label);
                }
            }
            status.setTags(labels);
            status.setHumidity(buffer.getFloat());
            status.setStatusDuration(buffer.getInt());
            status.setTotalMileage(buffer.getInt());
            status.setReservedCount(buffer.getInt());
            status.setTotalFuelUsed(buffer.getFloat());
            status.setDistanceSinceCodesCleared(buffer.getInt());
            status.setDoorStatus(buffer.getInt());
            status.setEngineTemperature(buffer.getFloat());
            status.setEcoScore(buffer.getFloat());
            status.setEngineLoad(buffer.getInt());
            status.setOilTemperature(buffer.getInt());
            status.setEngineRpm(buffer.getInt());
            status.setOilLevel(buffer.getInt());
            status.setFuelLevelPercent(buffer.getInt());
            status.setObdSpeed(buffer.getInt());
            status.setFuelLevelLiters(buffer.getFloat());
            // refreshIfExpired() runs only after every field has been read, so it never sees a
            // partly filled status.
            status.refreshIfExpired();
            return status;
        } catch (BufferUnderflowException | BufferOverflowException ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the leading byte is not 1 or the data is short. A count of 2 needs 1 + 2 +
     * 2 × 30 = 63 bytes, since each record here is a fixed 30 bytes: 8 + 4 + 4 + 2 + 1 + 8 + 1 +
     * 2.
     */
    public static ArrayList<Position> parseTrackPoints(byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            short valid = GpsFormatHelper.readUnsignedByte(buffer);
            if (valid == 1) {
                int count = buffer.getShort();
                // Math.max keeps a negative short count from reaching the ArrayList constructor,
                // which throws IllegalArgumentException for a negative capacity; the loop then
                // runs zero times and an empty list is returned.
                ArrayList<Position> list = new ArrayList<>(Math.max(count, 0));
                for (int i = 0; i < count; ++i) {
                    Position position = new Position();
                    position.setReservedLongC(buffer.getLong());
                    position.setLatitude(buffer.getFloat());
                    position.setLongitude(buffer.getFloat());
                    position.setReservedShortF(buffer.getShort());
                    position.setReservedShortG(GpsFormatHelper.readUnsignedByte(buffer));
                    position.setReservedLongD(buffer.getLong());
                    position.setReservedShortH(GpsFormatHelper.readUnsignedByte(buffer));
                    // The trailing short of each record is consumed and dropped so the next record
                    // starts at the right offset.
                    buffer.getShort();
                    list.add(position);
                }
                return list;
            }
        } catch (BufferUnderflowException | BufferOverflowException ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * The first short is stored as the list's identifier before the count is read.
     */
    public static VehicleStateList parseGroups(byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            short id = buffer.getShort();
            VehicleStateList list = new VehicleStateList();
            Log.i("TAG", "RECEIVED GROUP ID " + id);
            list.setReservedShort(id);
            int count = buffer.getShort();
            // When the count is zero or negative, setStates is never called, so the returned list
            // has whatever states VehicleStateList starts with rather than an explicitly empty
            // list.
            if (count > 0) {
                ArrayList<VehicleState> states = new ArrayList<>();
                states.ensureCapacity(count);
                for (int i = 0; i < count; ++i) {
                    long deviceId = buffer.getLong();
                    String name = GpsFormatHelper.readString(buffer);
                    long time = buffer.getLong();
                    float latitude = buffer.getFloat();
                    float longitude = buffer.getFloat();
                    short distance = buffer.getShort();
                    short speed = GpsFormatHelper.readUnsignedByte(buffer);
                    long rawgps = buffer.getLong();
                    long inputsLong = buffer.getLong();
                    short gLong = buffer.getShort();
                    short gLat = buffer.getShort();
                    int statusDuration = buffer.getInt();
                    short direction = buffer.getShort();
                    // Skipped short between direction and icon name. The local values are only
                    // applied to the state once every field of the record has been read.
                    buffer.getShort();
                    String iconName = GpsFormatHelper.readString(buffer);
                    short mode = GpsFormatHelper.readUnsignedByte(buffer);
                    short ignition = GpsFormatHelper.readUnsignedByte(buffer);
                    short log = GpsFormatHelper.readUnsignedByte(buffer);
                    short port = GpsFormatHelper.readUnsignedByte(buffer);
                    short protocol = GpsFormatHelper.readUnsignedByte(buffer);
                    float temperature = buffer.getFloat();
                    VehicleState state = new VehicleState();
                    state.setDeviceId(deviceId);
                    state.setDeviceName(name);
                    state.setClock(time);
                    state.setLatitude(latitude);
                    state.setLongitude(longitude);
                    state.setReservedShortB(distance);
                    state.setSpeed(speed);
                    state.setReservedLongA(rawgps);
                    state.setReservedLongB(inputsLong);
                    state.setReservedShortA(gLong);
                    state.setReservedShortC(gLat);
                    state.setStatusDuration(statusDuration);
                    state.setIconName(iconName);
                    state.setMode(mode);
                    state.setIgnition(ignition);
                    state.setActiveFlag(log);
                    state.setReservedShortD(port);
                    state.setReservedShortE(protocol);
                    state.setDirection(direction);
                    state.setTemperature(temperature);
                    // checkTimeout runs after clock and status duration have been set, so it works
                    // on this record's values.
                    state.checkTimeout();
                    states.add(state);
                }
                list.setStates(states);
            }
            return list;
        } catch (BufferUnderflowException | BufferOverflowException ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * A zero or negative count returns null rather than an empty list, so callers cannot tell "no
     * labels" apart from a short buffer.
     */
    public static ArrayList<CodedText> parseLabels(byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            int count = buffer.getShort();
            if (count > 0) {
                ArrayList<CodedText> list = new ArrayList<>();
                list.ensureCapacity(count);
                for (int i = 0; i < count; ++i) {
                    short id = buffer.getShort();
                    String text = GpsFormatHelper.readString(buffer);
                    list.add(new CodedText(id, text));
                }
                return list;
            }
        } catch (BufferUnderflowException | BufferOverflowException ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Same leading validity byte and count as parseTrackPoints, but records vary in length because
     * of the two address strings between the fixed fields.
     */
    public static ArrayList<HistoryRecord> parseRecords(byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            short valid = GpsFormatHelper.readUnsignedByte(buffer);
            if (valid == 1) {
                int count = buffer.getShort();
                ArrayList<HistoryRecord> list = new ArrayList<>(Math.max(count, 0));
                for (int i = 0; i < count; ++i) {
                    HistoryRecord record = new HistoryRecord();
                    record.setStartTime(buffer.getLong());
                    record.setEndTime(buffer.getLong());
                    record.setStartAddress(GpsFormatHelper.readString(buffer));
                    record.setEndAddress(GpsFormatHelper.readString(buffer));
                    record.setReservedFloatA(buffer.getFloat());
                    record.setReservedFloatB(buffer.getFloat());
                    record.setReservedFloatC(buffer.getFloat());
                    record.setReservedFloatD(buffer.getFloat());
                    record.setDistance(buffer.getInt());
                    record.setReservedShortI(GpsFormatHelper.readUnsignedByte(buffer));
                    // Average speed is one unsigned byte, 0 to 255, while max speed just after it
                    // is a signed two-byte short.
                    record.setAverageSpeed(GpsFormatHelper.readUnsignedByte(buffer));
                    record.setMaxSpeed(buffer.getShort());
                    record.setReservedInt(buffer.getInt());

                    list.add(record);
                }
                return list;
            }
        } catch (BufferUnderflowException | BufferOverflowException ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Byte 0 is the result code; only 1 and 7 are handled as success. On any other code nothing is
     * saved and the report carries a null token, needBilling false and needFeatures true, the
     * initial values above.
     */
    public static StatusReport handleSettingsPacket(byte requestType, byte[] data, Context context) {
        String token = null;
        boolean needFeatures = true;
        boolean needBilling = false;
        byte requestResult = data[0];
        if (requestResult == 1 || requestResult == 7) {
            if (requestType == 1) {
                // For request type 1 the token is everything after the three header bytes. A
                // success payload must hold at least three bytes, or copyOfRange or the reads of
                // data[1] and data[2] throw. Exactly three bytes gives an empty token.
                byte[] tokenBytes = Arrays.copyOfRange(data, 3, data.length);
                token = ConnectUtils.decode(tokenBytes, tokenBytes.length);
                // The raw bytes are stored, not the decoded text, so later requests of other types
                // read it back through getTokenText.
                AppPrefs.setToken(context, tokenBytes);
            } else {
                token = AppPrefs.getTokenText(context);
            }
            // Features are needed only when byte 1 is exactly 3 and billing only when byte 2 is
            // exactly 1; both flags are saved before the report is built.
            needFeatures = data[1] == 3;
            needBilling = data[2] == 1;
            AppPrefs.setHasCode(context, needFeatures);
            AppPrefs.setHasBilling(context, needBilling);
        }
        return new StatusReport(requestResult, token, needBilling, needFeatures);
    }

    /**
     * The catch below takes any Exception, so a zero result code, a short buffer or a failing
     * MapMarker2 constructor all end in null.
     */
    public static MarkerList parseObjectList(byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            short resultCode = GpsFormatHelper.readUnsignedByte(buffer);
            if (resultCode == 0)
                throw new Exception("Could not get object list");
            // totalCount is only passed through to MarkerList; markerCount alone decides how many
            // markers are read.
            short totalCount = buffer.getShort();
            short markerCount = buffer.getShort();
            ArrayList<MapMarker2> list = new ArrayList<>();
            for (int i = 0; i < markerCount; ++i) {
                long id = buffer.getLong();
                String title = GpsFormatHelper.readString(buffer);
                float lat = buffer.getFloat();
                float lng = buffer.getFloat();
                short vtype = buffer.getShort();
                short vicon = buffer.getShort();
                String address = GpsFormatHelper.readString(buffer);
                boolean showInLog = (buffer.get() == 1);
                // This is read as a signed byte widened to short, unlike the unsigned reads
                // elsewhere, so 0xFF gives -1 rather than 255.
                short dtype = buffer.get();
                String icon = GpsFormatHelper.readString(buffer);
                list.add(new MapMarker2(id, title, lat, lng, vtype, vicon, address, showInLog, dtype, icon));
            }
            return new MarkerList(resultCode, totalCount, list);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first two bytes as a signed big-endian short: 0x01 0x02 gives 258 and 0xFF 0xFF
     * gives -1. Fewer than two bytes gives 0, which looks the same as a real zero count.
     */
    public static int readCount(byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            return buffer.getShort();
        } catch (BufferUnderflowException | BufferOverflowException ignored) {
            ignored.printStackTrace();
        }
        return 0;
    }
}
