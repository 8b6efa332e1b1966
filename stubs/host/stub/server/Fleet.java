/*
 * Stand-in for the fleet-tracking server (not the app's code, not a real server): the data of
 * one server instance, loaded from the data file, and the answer to each command. Logins, read
 * marks and engine commands change this in-memory copy only; the file is never written.
 * The layouts below follow ResultsDecompiler field by field; TrackingServer's header documents
 * the data file and which key the app's screens show as what.
 */
package stub.server;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.server.Json.Obj;

final class Fleet {
    /** Error codes of the error reply (command 255, data[0]). */
    static final int ERR_NOT_LOGGED_IN = 1, ERR_UNKNOWN_ITEM = 2, ERR_BAD_REQUEST = 3,
            ERR_UNKNOWN_COMMAND = 4, ERR_NO_RIGHTS = 10;
    /** Commands the app sends without waiting for a reply (logout, read mark): never answered. */
    static final List<Integer> NO_REPLY = Arrays.asList(3, 19);
    static final int PAGE = 50;

    /** Command 5, parseGroups: one vehicle's live state ("type key", see Wire.record). */
    static final String[] STATE = {
            "long id", "str name", "ago updatedSecondsAgo", "float lat", "float lng",
            "short gsmSignal", "byte speed", "long odometerM", "long dailyDistanceM",
            "short mainPowerV", "short batteryPowerV", "int stateSeconds", "short direction",
            "short -", "str icon", "byte mode", "byte engine", "byte active", "byte speedLimit",
            "byte protocol", "float temperature"};

    /** Command 6, parseDeviceDetails: one vehicle's details. */
    static final String[] DETAILS = {
            "long id", "str name", "ago updatedSecondsAgo", "float lat", "float lng",
            "short gsmSignal", "byte speed", "long odometerM", "long dailyDistanceM",
            "short mainPowerV", "short batteryPowerV", "int obdOdometerM", "short direction",
            "str icon", "short -", "str address", "byte mode", "byte engine", "byte active",
            "byte satellites", "byte protocol", "byte -", "byte sensor", "byte -",
            "float temperature", "str address", "str plate", "str model",
            "short groupCode", "str group", "drivers drivers", "tags tags", "float humidityPct",
            "int stateSeconds", "int totalMileageM", "int -", "float totalFuelL",
            "int distanceAfterCleanKm", "int doors", "float engineTempC", "float ecoScore",
            "int engineLoadPct", "int oilTempC", "int rpm", "int oilLevelPct", "int fuelLevelPct",
            "int obdSpeedKmh", "float fuelLevelL"};

    /** Command 15, parseObjectList: one object (a place on the map). */
    static final String[] OBJECT = {
            "long id", "str name", "float lat", "float lng", "short type", "short iconId",
            "str address", "byte showInLog", "byte -", "str icon"};

    /** One connection's login: null before a login and after a logout. */
    static final class Session {
        Obj user;
    }

    private final int serverVersion;
    private final List<Obj> users;
    private final Map<Long, Obj> groups = new LinkedHashMap<>();
    private final Map<Long, Obj> vehicles = new LinkedHashMap<>();
    private final List<Obj> alerts;
    private final List<Obj> objects;
    /** Alert times are minutes before this moment, the time the file was loaded. */
    private final long loadedAt = System.currentTimeMillis();

    Fleet(Path dataFile) throws IOException {
        Obj root = (Obj) Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        serverVersion = root.i("serverVersion");
        users = root.objs("users");
        for (Obj v : root.objs("vehicles"))
            vehicles.put(v.l("id"), v);
        for (Obj g : root.objs("groups")) {
            groups.put(g.l("code"), g);
            for (Object id : g.list("vehicles")) {
                Obj v = vehicles.get(((Number) id).longValue());
                if (v != null && !v.containsKey("group")) {
                    v.put("group", g.s("name"));
                    v.put("groupCode", g.l("code"));
                }
            }
        }
        alerts = root.objs("alerts");
        objects = root.objs("objects");
    }

    /** Answers one request; null when the command gets no reply. */
    synchronized byte[] handle(Session session, int command, byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        long now = System.currentTimeMillis();
        switch (command) {
            case 12: return Wire.frame(12, new Wire().s(serverVersion).toBytes());
            case 1: return login(session, Wire.readString(in), Wire.readString(in));
            case 2: return tokenLogin(session, data);
            default: break;
        }
        Obj user = session.user;
        if (user == null || user.list("denied").contains((long) command))
            return NO_REPLY.contains(command) ? null : error(user == null ? ERR_NOT_LOGGED_IN : ERR_NO_RIGHTS);
        switch (command) {
            case 3: session.user = null; return null;
            case 19: markRead(user, in.getLong()); return null;
            case 4: {
                Wire w = new Wire().s(userGroups(user).size());
                for (Obj g : userGroups(user))
                    w.s(g.i("code")).str(g.s("name"));
                return Wire.frame(4, w.toBytes());
            }
            case 5: {
                int code = in.getShort();
                List<Obj> list = code == 0 ? visibleVehicles(user) : groupVehicles(user, code);
                if (list == null)
                    return error(ERR_UNKNOWN_ITEM);
                Wire w = new Wire().s(code).s(list.size());
                for (Obj v : list)
                    w.record(STATE, v, now);
                return Wire.frame(5, w.toBytes());
            }
            case 6: {
                Obj v = visibleVehicle(user, in.getLong());
                return v == null ? error(ERR_UNKNOWN_ITEM) : Wire.frame(6, new Wire().record(DETAILS, v, now).toBytes());
            }
            case 7: return trips(user, in.getLong(), in.getLong(), in.getLong(), false);
            case 8: return trips(user, in.getLong(), in.getLong(), in.getLong(), true);
            case 9: {
                long from = in.getLong(), to = in.getLong();
                in.get();
                int size = in.get() & 0xFF, page = in.get() & 0xFF;
                return alertsPage(user, from, to, size == 0 ? PAGE : size, page);
            }
            case 10: return Wire.frame(10, new byte[0]);
            case 14: return Wire.frame(14, new byte[] {(byte) engine(user, in.getLong(), in.get(), in.getInt())});
            case 15: {
                List<Obj> slice = page(objects, in.get() & 0xFF, PAGE);
                Wire w = new Wire().b(1).s(objects.size()).s(slice.size());
                for (Obj o : slice)
                    w.record(OBJECT, o, now);
                return Wire.frame(15, w.toBytes());
            }
            default: return error(ERR_UNKNOWN_COMMAND);
        }
    }

    static byte[] error(int code) {
        return Wire.frame(255, new byte[] {(byte) code});
    }

    /**
     * Status (the account's state), code flag (3 = the user has an engine code), billing flag;
     * a password login answered 1 or 7 then carries the token. Only state 1 logs the session in.
     */
    private static byte[] loginReply(Session session, Obj user, int command) {
        if (user.i("error") != 0)
            return error(user.i("error"));
        int state = user.i("state");
        session.user = state == 1 ? user : null;
        Wire w = new Wire().b(state).b(user.b("code") ? 3 : 0).b(user.b("billing") ? 1 : 0);
        if (command == 1 && (state == 1 || state == 7))
            w.bytes(token(user));
        return Wire.frame(command, w.toBytes());
    }

    private byte[] login(Session session, String name, String password) {
        for (Obj u : users)
            if (u.s("user").equals(name) && u.s("password").equals(password))
                return loginReply(session, u, 1);
        session.user = null;
        return Wire.frame(1, new byte[] {2, 0, 0});
    }

    /** The raw token comes first with no length; then three strings and one byte must follow. */
    private byte[] tokenLogin(Session session, byte[] data) {
        for (Obj u : users) {
            byte[] token = token(u);
            if (data.length <= token.length || !Arrays.equals(Arrays.copyOf(data, token.length), token))
                continue;
            ByteBuffer rest = ByteBuffer.wrap(data, token.length, data.length - token.length);
            try {
                Wire.readString(rest);
                Wire.readString(rest);
                Wire.readString(rest);
                rest.get();
                if (!rest.hasRemaining())
                    return loginReply(session, u, 2);
            } catch (BufferUnderflowException notThisToken) {
                // another user's token may still match
            }
        }
        session.user = null;
        return Wire.frame(2, new byte[] {2, 0, 0});
    }

    /** The token text's bytes, one per char, as the app's ConnectUtils turns them back. */
    private static byte[] token(Obj user) {
        return user.s("token").getBytes(StandardCharsets.ISO_8859_1);
    }

    private List<Obj> userGroups(Obj user) {
        List<Obj> result = new ArrayList<>();
        for (Object code : user.list("groups"))
            if (groups.containsKey(((Number) code).longValue()))
                result.add(groups.get(((Number) code).longValue()));
        return result;
    }

    /** The vehicles of one of the user's groups; null when the user has no such group. */
    private List<Obj> groupVehicles(Obj user, long code) {
        for (Obj g : userGroups(user)) {
            if (g.l("code") != code)
                continue;
            List<Obj> result = new ArrayList<>();
            for (Object id : g.list("vehicles"))
                if (vehicles.containsKey(((Number) id).longValue()))
                    result.add(vehicles.get(((Number) id).longValue()));
            return result;
        }
        return null;
    }

    /** Group code 0 ("All" in the app): every vehicle of the user's groups, each once. */
    private List<Obj> visibleVehicles(Obj user) {
        List<Obj> result = new ArrayList<>();
        for (Obj g : userGroups(user))
            for (Obj v : groupVehicles(user, g.l("code")))
                if (!result.contains(v))
                    result.add(v);
        return result;
    }

    private Obj visibleVehicle(Obj user, long id) {
        Obj v = vehicles.get(id);
        return v != null && visibleVehicles(user).contains(v) ? v : null;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), page * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** A trip's start or end: minutes from the start of its day; day 0 is today, -1 yesterday. */
    private static long tripTime(Obj trip, String key) {
        ZoneId zone = ZoneId.systemDefault();
        return LocalDate.now(zone).plusDays(trip.l("day")).atStartOfDay(zone)
                .plusMinutes(trip.l(key)).toInstant().toEpochMilli();
    }

    /**
     * Command 7 (points false): the trips that start within [from, to]. Command 8 (points true):
     * the track points within [from, to]; the points of a trip are spread evenly over its time.
     */
    private byte[] trips(Obj user, long from, long to, long id, boolean points) {
        Obj v = visibleVehicle(user, id);
        if (v == null)
            return error(ERR_UNKNOWN_ITEM);
        List<Obj> trips = v.objs("trips");
        trips.sort(Comparator.comparingLong(t -> tripTime(t, "start")));
        Wire body = new Wire();
        int count = 0;
        for (int t = 0; t < trips.size(); t++) {
            Obj trip = trips.get(t);
            long start = tripTime(trip, "start"), end = tripTime(trip, "end");
            List<Object> track = trip.list("points");
            if (!points) {
                if (start < from || start > to)
                    continue;
                Object first = track.get(0), last = track.get(track.size() - 1);
                body.l(start).l(end).str(trip.s("from")).str(trip.s("to"))
                        .f((float) Json.at(first, 0)).f((float) Json.at(first, 1))
                        .f((float) Json.at(last, 0)).f((float) Json.at(last, 1))
                        .i(trip.i("distanceM")).b(1).b(trip.i("avgSpeed")).s(trip.i("maxSpeed"))
                        .i((int) ((end - start) / 1000));
                count++;
                continue;
            }
            for (int p = 0; p < track.size(); p++) {
                long time = track.size() == 1 ? start : start + (end - start) * p / (track.size() - 1);
                if (time < from || time > to)
                    continue;
                Object point = track.get(p);
                int speed = (int) Json.at(point, 2);
                body.l(time).f((float) Json.at(point, 0)).f((float) Json.at(point, 1)).s(speed)
                        .b(speed > 0 ? 1 : 0).l(id * 100000 + t * 1000 + p)
                        .b((int) Json.at(point, 3) / 2).s(0);
                count++;
            }
        }
        return Wire.frame(points ? 8 : 7, new Wire().b(1).s(count).bytes(body.toBytes()).toBytes());
    }

    private long alertTime(Obj alert) {
        return loadedAt - alert.l("minutesAgo") * 60000L;
    }

    private List<Obj> visibleAlerts(Obj user) {
        List<Obj> mine = visibleVehicles(user), result = new ArrayList<>();
        for (Obj a : alerts)
            if (mine.contains(vehicles.get(a.l("vehicle"))))
                result.add(a);
        return result;
    }

    /**
     * Command 9: result 1; alerts in the period; unread in the period; entries in this page;
     * unread in this page; then the page's alerts, newest first.
     */
    private byte[] alertsPage(Obj user, long from, long to, int size, int page) {
        List<Obj> inPeriod = new ArrayList<>();
        for (Obj a : visibleAlerts(user))
            if (alertTime(a) >= from && alertTime(a) <= to)
                inPeriod.add(a);
        inPeriod.sort(Comparator.comparingLong(this::alertTime).reversed());
        List<Obj> slice = page(inPeriod, page, size);
        Wire w = new Wire().b(1).s(inPeriod.size()).s(unread(inPeriod)).s(slice.size()).s(unread(slice));
        for (Obj a : slice) {
            Obj v = vehicles.get(a.l("vehicle"));
            List<Object> values = a.list("values");
            w.l(a.l("id")).l(v.l("id")).b(a.i("kind")).str(v.s("name")).str(a.s("title"))
                    .l(alertTime(a)).b(a.b("read") ? 1 : 0);
            for (int n = 0; n < 4; n++)
                w.str(n < values.size() ? String.valueOf(values.get(n)) : "");
            w.f((float) a.d("lat")).f((float) a.d("lng")).str(a.s("address")).s(0).str("");
        }
        return Wire.frame(9, w.toBytes());
    }

    private static int unread(List<Obj> list) {
        int count = 0;
        for (Obj a : list)
            if (!a.b("read"))
                count++;
        return count;
    }

    synchronized void move(long id, double lat, double lng) {
        vehicles.get(id).put("lat", lat);
        vehicles.get(id).put("lng", lng);
    }

    /** Command 19: marks one alert read, or all of the user's alerts with id -1. */
    private void markRead(Obj user, long id) {
        for (Obj a : visibleAlerts(user))
            if (id == -1 || a.l("id") == id)
                a.put("read", true);
    }

    /**
     * Command 14. Port 1 asks the engine on, 0 off (the app writes the inverse of its flag).
     * Replies: 1 sent (the vehicle's mode becomes 4 "engine blocked" when off, 0 "parked" when on),
     * 2 wrong code (only for users with a code), 4 no engine control, 0 unknown vehicle.
     */
    private int engine(Obj user, long id, int port, int code) {
        Obj v = visibleVehicle(user, id);
        if (v == null)
            return 0;
        if (!v.list("tags").contains("ENGINE_ONOFF"))
            return 4;
        if (user.b("code") && code != v.i("engineCode"))
            return 2;
        v.put("mode", port == 1 ? 0L : 4L);
        v.put("engine", 0L);
        v.put("speed", 0L);
        return 1;
    }
}
