package ge.casatrade.gpscontrol.app.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import ge.casatrade.gpscontrol.app.events.DeviceStatus;
import ge.casatrade.gpscontrol.app.events.HistoryRecord;
import ge.casatrade.gpscontrol.app.events.MarkerList;
import ge.casatrade.gpscontrol.app.events.Position;
import ge.casatrade.gpscontrol.app.events.StatusReport;
import ge.casatrade.gpscontrol.app.events.TrackLog;
import ge.casatrade.gpscontrol.app.events.VehicleState;
import ge.casatrade.gpscontrol.app.events.VehicleStateList;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResultsDecompilerTest {

    /**
     * One reply per test; JUnit makes a new instance for each test, and tripsTrackPointsAndObjects
     * calls reset() between its three replies.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    private void str(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length is a single byte, so each string here must fit in 255 UTF-8 bytes; Georgian
        // letters take three bytes each.
        out.writeByte(b.length);
        out.write(b);
    }

    private void vehicleHead(long id, String name, long time, float lat, float lng) throws IOException {
        out.writeLong(id);
        str(name);
        out.writeLong(time);
        out.writeFloat(lat);
        out.writeFloat(lng);
    }

    @Test
    public void deviceDetailsReachTheGettersTheScreensRead() throws IOException {
        vehicleHead(77L, "Truck 7", System.currentTimeMillis(), 41.7f, 44.8f);
        out.writeShort(0);          // signal
        out.writeByte(200);         // OBD speed, unsigned
        out.writeLong(123000L);     // odometer
        out.writeLong(45000L);      // daily distance
        out.writeShort(13);         // main power
        out.writeShort(4);          // battery power
        out.writeInt(0);
        out.writeShort(0);
        str("truck.png");
        out.writeShort(0);          // skipped
        str("Night shift");         // description
        // Of these eight bytes the test reads byte 0 as mode 1 and byte 3 as 9 satellites; the
        // rest stay zero.
        out.write(new byte[]{1, 0, 1, 9, 0, 0, 0, 0});  // mode, state, active, satellites ...
        out.writeFloat(21.5f);      // temperature
        str("");
        str("Volvo");
        str("John");
        out.writeShort(3);
        str("Fleet A");             // group
        // A count of 1, then one driver's name and phone, which getDrivers().get(0) must expose.
        out.writeByte(1);
        str("John");
        str("+995 555");
        out.writeByte(2);
        str("ENGINE_ONOFF");
        str("");
        // These 64 trailing zero bytes are part of the reply: drop even the last of them and the
        // parser returns null, as checked below.
        out.write(new byte[4 * 16]);
        DeviceStatus status = ResultsDecompiler.parseDeviceDetails(bytes.toByteArray());

        assertEquals(77L, status.getDeviceId());
        assertEquals("Truck 7", status.getDeviceName());
        assertEquals(41.7f, status.getLatitude(), 0f);
        assertEquals(44.8f, status.getLongitude(), 0f);
        // 200 is written as the byte 0xC8, which a signed read would give as -56, so this holds
        // only if the parser reads that byte unsigned.
        assertEquals(200, status.getSpeed());
        assertEquals(9, status.getSatellites());
        assertEquals(1, status.getMode());
        assertEquals("Fleet A", status.getGroupName());
        assertEquals(21.5f, status.getTemperature(), 0f);
        assertEquals("+995 555", status.getDrivers().get(0).getPhone());
        ArrayList<String> tags = new ArrayList<>();
        tags.add("ENGINE_ONOFF");
        assertEquals(tags, status.getTags());
        // One byte less and the reply is dropped.
        byte[] all = bytes.toByteArray();
        // A reply one byte short must give null, not an exception or a half-filled status.
        assertNull(ResultsDecompiler.parseDeviceDetails(java.util.Arrays.copyOf(all, all.length - 1)));
    }

    @Test
    public void groupStatusGivesNameIdAndPosition() throws IOException {
        out.writeShort(5);
        out.writeShort(1);
        vehicleHead(12L, "Van 12", System.currentTimeMillis(), 41.1f, 44.2f);
        out.writeShort(0);
        out.writeByte(60);          // speed
        out.writeLong(0);
        out.writeLong(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(300);          // seconds in this state
        out.writeShort(0);
        out.writeShort(0);
        str("van.png");
        out.write(new byte[]{0, 1, 1, 0, 0});  // status icon, message type, active ...
        out.writeFloat(499f);
        VehicleStateList list = ResultsDecompiler.parseGroups(bytes.toByteArray());

        VehicleState state = list.getStates().get(0);
        assertEquals("Van 12", state.getDeviceName());
        assertEquals(12L, state.getDeviceId());
        assertEquals(41.1f, state.getLatitude(), 0f);
        assertEquals(44.2f, state.getLongitude(), 0f);
        // 60 fits in a signed byte, so unlike the details test this does not check unsigned
        // reading.
        assertEquals(60, state.getSpeed());
        assertEquals(300, state.getStatusDuration());
        assertEquals("van.png", state.getIconName());
        assertEquals(1, state.getIgnition());
    }

    @Test
    public void alertsPageCarriesTotalAndUnreadCounts() throws IOException {
        out.writeByte(1);
        out.writeShort(120);    // alerts on server
        out.writeShort(7);      // unread on server
        out.writeShort(1);      // in this page
        out.writeShort(1);      // unread in this page
        out.writeLong(5L);
        out.writeLong(9L);
        out.writeByte(8);
        str("Speeding");
        str("Truck 7");
        out.writeLong(1000L);
        out.writeByte(1);
        str("");
        str("");
        str("95");
        str("imei");
        out.writeFloat(41.7f);
        out.writeFloat(44.8f);
        str("");
        out.writeShort(0);
        str("");
        TrackLog log = ResultsDecompiler.parseSnapshot(bytes.toByteArray());

        // Both totals come from the header and do not depend on the page: 120 and 7 on the server,
        // against the one alert in this page.
        assertEquals(120, log.getAlarmsOnServerCount());
        assertEquals(7, log.getUnreadOnServerCount());
        assertEquals(1, log.getPoints().size());
        // A tolerance is needed because latitude here is a double made from the float 41.7f, which
        // widens to about 41.7000008, not 41.7.
        assertEquals(41.7f, log.getPoints().get(0).getPosition().latitude, 0.0001);
        // A lone zero byte still parses, to a page with no points.
        assertEquals(0, ResultsDecompiler.parseSnapshot(new byte[]{0}).getPoints().size());
    }

    @Test
    public void tripsTrackPointsAndObjects() throws IOException {
        out.writeByte(1);
        out.writeShort(1);
        out.writeLong(1000L);
        out.writeLong(61000L);
        str("Start St");
        str("End Ave");
        out.write(new byte[16]);
        out.writeInt(12000);
        out.writeByte(0);
        out.writeByte(40);      // average speed
        out.writeShort(90);     // max speed
        out.writeInt(60);
        HistoryRecord trip = ResultsDecompiler.parseRecords(bytes.toByteArray()).get(0);
        assertEquals("End Ave", trip.getEndAddress());
        assertEquals(12000, trip.getDistance());
        assertEquals(40, trip.getAverageSpeed());
        assertEquals(90, trip.getMaxSpeed());

        // reset() empties the buffer, so the next reply starts at offset 0; the same
        // DataOutputStream keeps writing into it.
        bytes.reset();
        out.writeByte(1);
        out.writeShort(1);
        out.writeLong(1000L);
        out.writeFloat(41.5f);
        out.writeFloat(44.5f);
        // Each point is 8 + 4 + 4 + 14 = 30 bytes, so this reply is 1 + 2 + 30 = 33 bytes long.
        out.write(new byte[14]);
        Position point = ResultsDecompiler.parseTrackPoints(bytes.toByteArray()).get(0);
        assertEquals(41.5f, point.getLatitude(), 0f);
        assertEquals(44.5f, point.getLongitude(), 0f);
        // A first byte of 2 makes parseTrackPoints return null rather than an empty list.
        assertNull(ResultsDecompiler.parseTrackPoints(new byte[]{2}));

        bytes.reset();
        out.writeByte(1);
        out.writeShort(60);
        out.writeShort(1);
        out.writeLong(3L);
        str("Depot");
        out.writeFloat(41.0f);
        out.writeFloat(44.0f);
        out.writeShort(0);
        out.writeShort(2);
        str("Main depot");
        out.writeByte(1);
        out.writeByte(0);
        str("depot.png");
        MarkerList objects = ResultsDecompiler.parseObjectList(bytes.toByteArray());
        // getCount gives the 60 from the header, not the number of markers, of which only one
        // follows.
        assertEquals(60, objects.getCount());
        assertEquals("Depot", objects.getMarkers().get(0).getTitle());
        // Three zero bytes give null here, while parseSnapshot turns a lone zero byte into an
        // empty page.
        assertNull(ResultsDecompiler.parseObjectList(new byte[]{0, 0, 0}));
    }

    @Test
    public void loginReplyStoresTokenAndFlags() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] reply = {1, 3, 1, 'a', 'b', 'c'};
        // The context is needed because handling this reply writes to AppPrefs as well as building
        // the report.
        StatusReport report = ResultsDecompiler.handleSettingsPacket((byte) 1, reply, context);

        assertEquals(1, report.getStatus());
        assertEquals("abc", report.getToken());
        assertEquals(true, report.isBillingEnabled());
        assertArrayEquals(new byte[]{'a', 'b', 'c'}, AppPrefs.getTokenBytes(context));
        assertEquals(true, AppPrefs.getHasCode(context));
        // A token login reuses the stored token; a refusal carries none.
        assertEquals("abc", ResultsDecompiler.handleSettingsPacket((byte) 2, new byte[]{1, 0, 0}, context).getToken());
        assertNull(ResultsDecompiler.handleSettingsPacket((byte) 1, new byte[]{2}, context).getToken());
    }
}
