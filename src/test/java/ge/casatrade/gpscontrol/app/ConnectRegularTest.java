/*
 * Exercises ConnectRegular, taken from the running Application, in two ways. One feeds reply
 * frames built by reply() straight into parseMessage and onReceive. The other points
 * ConnectService at a loopback ServerSocket, so real bytes go out and come back through serve().
 * Every check waits on Events, which the default EventBus feeds from whatever thread posts; setUp
 * registers it after idling the main looper, and tearDown removes it because the bus is shared by
 * every test.
 */
package ge.casatrade.gpscontrol.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Looper;

import app.connection.ConnectService;

import ge.casatrade.gpscontrol.app.events.BytePair;
import ge.casatrade.gpscontrol.app.events.EngineStatus;
import ge.casatrade.gpscontrol.app.events.HistoryList;
import ge.casatrade.gpscontrol.app.events.MarkerList;
import ge.casatrade.gpscontrol.app.events.PositionList;
import ge.casatrade.gpscontrol.app.events.SessionId;
import ge.casatrade.gpscontrol.app.events.StatusReport;
import ge.casatrade.gpscontrol.app.events.TrackLog;
import ge.casatrade.gpscontrol.app.events.VehicleId;
import ge.casatrade.gpscontrol.app.events.VehicleStateList;
import ge.casatrade.gpscontrol.app.packet.Packet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectRegularTest {

    /**
     * Subscribes with parameter type Object, so with EventBus's event inheritance it receives
     * every event posted on the default bus. The blocking queue hands posts from the connection
     * threads over to the test thread.
     */
    public static class Events {
        final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Subscribe
        public void on(Object event) {
            received.add(event);
        }

        @SuppressWarnings("unchecked")
        <T> T next(Class<T> type) throws InterruptedException {
            // Waits up to 10 seconds for each event and discards every one of another type, so a
            // later call cannot see them: with [VehicleId, SessionId] queued,
            // next(SessionId.class) drops the VehicleId. Once a poll times out, the loop ends with
            // an AssertionError.
            for (Object event; (event = received.poll(10, TimeUnit.SECONDS)) != null; )
                if (type.isInstance(event))
                    return (T) event;
            throw new AssertionError("no " + type.getSimpleName());
        }
    }

    private final Events events = new Events();
    private ConnectRegular service;

    @Before
    public void setUp() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Runs the messages queued on the main looper during application start before the service
        // is read and events registered.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        service = app.getService();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        // The default bus outlives the test; without this, the next test's events would also reach
        // this instance.
        EventBus.getDefault().unregister(events);
    }

    /**
     * Frame layout as built here: 0x24, the command, a zero byte, the data count, the data, then
     * two zero bytes. For example, reply(12, 0, 3) gives {0x24, 12, 0, 2, 0, 3, 0, 0}, eight
     * bytes. Each int is cut to its low byte, so a count or value above 255 wraps.
     */
    private static byte[] reply(int command, int... data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = 0x24;
        frame[1] = (byte) command;
        frame[3] = (byte) data.length;
        for (int i = 0; i < data.length; i++)
            frame[4 + i] = (byte) data[i];
        return frame;
    }

    @Test
    public void eachReplyPostsItsEvent() throws Exception {
        // Each frame is paired with the event class its command must post; commands 1 and 2 both
        // give a StatusReport.
        Object[][] cases = {
                {reply(12, 0, 3), SessionId.class},
                {reply(1, 2), StatusReport.class},
                {reply(2, 1, 0, 0), StatusReport.class},
                {reply(5, 0, 1, 0, 0), VehicleStateList.class},
                {reply(7, 0), HistoryList.class},
                {reply(8, 0), PositionList.class},
                {reply(9, 0), TrackLog.class},
                {reply(14, 2), EngineStatus.class},
                {reply(15, 1, 0, 0, 0, 0), MarkerList.class},
        };
        for (Object[] c : cases) {
            // next waits for that class after each frame, so a command that posts nothing fails
            // its case within 10 seconds.
            service.parseMessage((byte[]) c[0]);
            events.next((Class<?>) c[1]);
        }
    }

    @Test
    public void errorReplyIsPairedWithTheRequestsCommand() throws Exception {
        // The service holds the request's command, 15. The error reply's data byte, 10, comes back
        // as the first value of the BytePair, and 15 as the second.
        service.sendPacket(new Packet((byte) 1, (byte) 15));
        service.parseMessage(reply(255, 10));
        BytePair error = events.next(BytePair.class);
        assertEquals(10, error.getFirst());
        assertEquals(15, error.getSecond());
    }

    @Test
    public void wrongHeaderOrShortFrameIsRejected() {
        service.sendPacket(new Packet((byte) 1, (byte) 12));
        // A header byte other than 0x24 is rejected, and so is a frame whose count (5) promises
        // more bytes than it carries.
        assertThrows(SocketException.class, () -> service.parseMessage(new byte[]{0x25, 12, 0, 0, 0, 0}));
        assertThrows(SocketException.class, () -> service.parseMessage(new byte[]{0x24, 12, 0, 5, 1}));
        service.onReceive(new byte[]{0x24, 12}); // cut short before its length: dropped as well
        // None of the three frames may have produced a SessionId, though a well-formed command 12
        // reply posts one.
        assertEquals(0, events.received.stream().filter(e -> e instanceof SessionId).count());
    }

    private byte[] serve(ServerSocket server, int length, byte[] answer) throws Exception {
        // Serves a single client; accept and the reads are each bounded by a 10-second timeout.
        // The request is read to exactly length bytes and returned for the caller to compare with
        // what it sent.
        Socket client = server.accept();
        client.setSoTimeout(10000);
        byte[] request = new byte[length];
        new DataInputStream(client.getInputStream()).readFully(request);
        // The reply comes in two segments, the second after the reader has taken the first.
        client.getOutputStream().write(answer, 0, 3);
        Thread.sleep(300);
        client.getOutputStream().write(answer, 3, answer.length - 3);
        return request;
    }

    @Test
    public void sendsWithListenAndReceivesOverLoopback() throws Exception {
        service.disconnect(); // nothing sent yet: nothing to close
        // Port 0 lets the system pick a free port; the socket listens on loopback only, with a
        // backlog of one.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            // Must come before connect, which then dials this address and port.
            ConnectService.setServer(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
            service.connect();
            while (events.next(VehicleId.class).getValue() != 1478) ;
            Packet version = new Packet((byte) 1, (byte) 12);
            version.build();
            service.sendPacketWithListen(version, true);
            // A seven-byte request is read and must equal the built packet; the split reply then
            // posts a SessionId with value 4.
            assertArrayEquals(version.getBytes(), serve(server, 7, reply(12, 0, 4)));
            assertEquals(4, events.next(SessionId.class).getValue());
        }
        service.disconnect();
    }

    @Test
    public void packetSentWhileDisconnectedIsReplayedOnConnect() throws Exception {
        Packet version = new Packet((byte) 1, (byte) 12);
        version.build(); // as PacketFactory does; getBytes here and on the writer thread would both build it
        // Sent before any connection: the service posts VehicleId 1479 and keeps the packet. The
        // request serve reads after connect must be that same packet.
        service.sendPacketWithListen(version, true);
        assertEquals(1479, events.next(VehicleId.class).getValue());
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            ConnectService.setServer(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
            service.connect();
            assertArrayEquals(version.getBytes(), serve(server, 7, reply(12, 0, 5)));
            assertEquals(5, events.next(SessionId.class).getValue());
        }
        // Closes the client side after try-with-resources has closed the server socket.
        service.disconnect();
    }
}
