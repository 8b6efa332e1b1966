/*
 * Stand-in for the fleet-tracking server the app talks to (mob.tracker.example:4478). It is not
 * the app's code and not a real server: a small TCP server on 127.0.0.1 that answers the app's
 * commands from a data file (stubs/data/fleet.json ships with the project). Tests start it
 * in-process: new TrackingServer(Paths.get("stubs/data/fleet.json"), 0).start(), getPort(),
 * moveVehicle(id, lat, lng), stop(). It needs only the JDK. On its own, from the project folder:
 *   javac -d target/stub-server stubs/host/stub/server/*.java
 *   java -cp target/stub-server stub.server.TrackingServer stubs/data/fleet.json [port, 4478]
 *
 * Wire: a request is 0x24, version 1, command, 2-byte length, data, CRC-16 (of command, length,
 * data); a reply is 0x24, command, 2-byte length, data, CRC-16, written in one write (the app
 * ends a reply once its length's data and two more bytes are in). Logout (3) and read marks (19)
 * get no reply.
 * Error reply: command 255, data[0] = 1 not logged in (or logged out), 2 unknown vehicle or
 * group, 3 bad request (CRC or data too short), 4 unknown command, 10 no rights (a command in
 * the user's "denied" list).
 *
 * Data file (JSON; a missing number is 0, a missing string empty):
 *  serverVersion: the reply to 12.
 *  users[]: user, password, token (text; its bytes are the token), state (1 ok, 3..6 the
 *   permission states, 7 blocked), billing, code (true: engine commands need the vehicle's
 *   engineCode), denied (commands answered with error 10), groups (group codes), error (if
 *   set, both logins of this user are answered with this error code).
 *   Login (1): unknown user or wrong password -> 2; else the user's state with the code flag (3)
 *   and billing flag, and for 1 and 7 the token. Token login (2) checks the token the same way.
 *  groups[]: code, name, vehicles (ids). Command 4 lists the user's groups; 5 with code 0 gives
 *   all the user's vehicles, with a group code that group's.
 *  vehicles[]: one object per vehicle with its live state and details. Where each key goes (the
 *   layouts in Fleet, in wire order) and what the screens show it as:
 *   id; name; updatedSecondsAgo (the last report, now minus this); lat, lng; speed (km/h);
 *   direction (degrees); mode (status icon: 0 parked, 1 moving, 2 idling, 3 off, 4 engine
 *   blocked); engine (ignition 0/1); stateSeconds (time in the current state); temperature (C,
 *   499 and above = no sensor); icon (icon file name); satellites; active (1); address;
 *   group/groupCode (from groups); model, plate (car section); mainPowerV, batteryPowerV;
 *   odometerM, dailyDistanceM; humidityPct; drivers [{name, phone}]; tags (ENGINE_ONOFF gives
 *   the engine switch); engineCode; OBD values rpm, engineTempC, oilTempC,
 *   oilLevelPct, fuelLevelPct, fuelLevelL, totalFuelL, obdOdometerM, totalMileageM,
 *   engineLoadPct, distanceAfterCleanKm, ecoScore, obdSpeedKmh (non-zero shows the OBD speed
 *   row); wire fields no screen shows: gsmSignal, speedLimit, protocol, doors;
 *   the direction also fills the OBD coolant row.
 *   trips[]: day (0 today, -1 yesterday), start, end (minutes from that day's midnight), from,
 *   to (addresses), distanceM, maxSpeed, avgSpeed, points [[lat, lng, speed, direction], ...]
 *   spread evenly from start to end. 7 lists the trips starting in the asked period; 8 sends the
 *   points in it.
 *  alerts[]: id, vehicle (id), kind (as AlertsListAdapter describes it), title, values (the four
 *   kind-specific texts, in the order the adapter reads plate, ownerName, driver, notes),
 *   minutesAgo (before the server started), read, address, lat, lng. 9 sends the alerts of the
 *   user's vehicles in the asked period, newest first, in pages of 50 (page 0 first) with the
 *   counts: all in the period, unread in the period, in this page, unread in this page. 19 marks
 *   one alert read (-1: all of the user's).
 *  objects[]: id, name, lat, lng, type, iconId, address, showInLog, icon; 15 sends page p (of
 *   50) with the total count.
 * Engine (14): long id, byte 1 = on / 0 = off, int code. Reply 1 sent (mode becomes 4 when off,
 *  0 when on, which later details show), 2 wrong code, 4 no ENGINE_ONOFF tag, 0 unknown vehicle.
 * Settings (10) gets an empty reply of command 10.
 */
package stub.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TrackingServer {
    private final Path dataFile;
    private final int requestedPort;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private Fleet fleet;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean verbose;

    /** Port 0 takes any free port; see getPort after start. */
    public TrackingServer(Path dataFile, int port) {
        this.dataFile = dataFile;
        this.requestedPort = port;
    }

    /** Loads the data file and listens on 127.0.0.1; each connection gets its own thread. */
    public synchronized void start() throws IOException {
        fleet = new Fleet(dataFile);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), requestedPort));
        acceptThread = new Thread(this::acceptLoop, "tracking-server-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The app connections that are open. */
    public int getConnectionCount() {
        return clients.size();
    }

    /** Moves a vehicle, as a new report from its tracker does: later replies give the new position. */
    public void moveVehicle(long id, double lat, double lng) {
        fleet.move(id, lat, lng);
    }

    /** Prints each request and reply to standard output. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** Returns once the port is free again, so a new server can take it at once. */
    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket client : clients)
            close(client);
        try {
            // the port is released only when the accept thread has left accept()
            if (acceptThread != null)
                acceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                client.setTcpNoDelay(true);
                clients.add(client);
                Thread handler = new Thread(() -> serve(client), "tracking-server-" + client.getPort());
                handler.setDaemon(true);
                handler.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Fleet.Session session = new Fleet.Session();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            OutputStream out = client.getOutputStream();
            while (true) {
                if (in.readUnsignedByte() != 0x24)
                    continue;
                in.readUnsignedByte();
                int command = in.readUnsignedByte(), length = in.readUnsignedShort();
                byte[] data = new byte[length];
                in.readFully(data);
                int crc = in.readUnsignedShort();
                byte[] body = new Wire().b(command).s(length).bytes(data).toBytes();
                byte[] reply;
                if (crc != Wire.crc16(body, 0, body.length)) {
                    reply = Fleet.error(Fleet.ERR_BAD_REQUEST);
                } else {
                    try {
                        reply = fleet.handle(session, command, data);
                    } catch (BufferUnderflowException tooShort) {
                        reply = Fleet.error(Fleet.ERR_BAD_REQUEST);
                    }
                }
                if (Fleet.NO_REPLY.contains(command))
                    reply = null;
                if (verbose)
                    System.out.println("request " + command + " (" + length + " bytes) -> "
                            + (reply == null ? "no reply" : "reply " + (reply[1] & 0xFF) + " (" + (reply.length - 6) + " bytes)"));
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (EOFException closedByApp) {
            // the app closed the connection
        } catch (IOException e) {
            if (!serverSocket.isClosed() && verbose)
                System.out.println("connection ended: " + e);
        } finally {
            clients.remove(client);
            close(client);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: TrackingServer <data file> [port, default 4478]");
            System.exit(2);
        }
        TrackingServer server = new TrackingServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 4478);
        server.setVerbose(true);
        server.start();
        System.out.println("Tracking-server stand-in listening on 127.0.0.1:" + server.getPort() + " with " + args[0]);
        server.acceptThread.join();
    }
}
