/*
 * Runs as a bound Android service on top of ConnectService, turning each framed reply from the
 * server into an event object posted on the default EventBus. Every outgoing packet passes through
 * sendPacketWithListen, which records it in a FIFO queue; parseMessage takes one entry from that
 * queue per received message so error replies can be tied to the request that caused them.
 * Connection callbacks clear or shorten the queue, and a login reply stores the session token that
 * reconnect later replays.
 */
package ge.casatrade.gpscontrol.app;

import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import app.connection.ConnectService;
import app.connection.ConnectUtils;
import app.packet.Packet;

import ge.casatrade.gpscontrol.app.events.Position;
import ge.casatrade.gpscontrol.app.events.PositionList;
import ge.casatrade.gpscontrol.app.events.EngineStatus;
import ge.casatrade.gpscontrol.app.events.BytePair;
import ge.casatrade.gpscontrol.app.events.HistoryRecord;
import ge.casatrade.gpscontrol.app.events.HistoryList;
import ge.casatrade.gpscontrol.app.events.VehicleId;
import ge.casatrade.gpscontrol.app.events.SessionId;
import ge.casatrade.gpscontrol.app.events.StatusReport;
import ge.casatrade.gpscontrol.app.packet.PacketFactory;
import ge.casatrade.gpscontrol.app.packet.ResultsDecompiler;

import org.greenrobot.eventbus.EventBus;

import java.net.SocketException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectRegular extends ConnectService
{
    /**
     * Every received frame must start with this byte; parseMessage throws SocketException
     * otherwise.
     */
    public static final Byte HEADER = 0x24; //Header symbol
    public static boolean isRunning()
    {
        return running;
    }
    /**
     * Static so isRunning reflects the live instance across the process; set true in onCreate and
     * false in onDestroy.
     */
    private static Boolean running = false;
    /**
     * Token from the latest login reply, converted with ConnectUtils.stringToBytes; reconnect
     * sends it in a fresh login packet.
     */
    private byte[] sessionKey;
    private String firebaseId;

    /**
     * Requests sent but not yet answered, in send order; each received message removes the head,
     * so the nth reply is paired with the nth request still queued.
     */
    private final ConcurrentLinkedQueue<Packet> pendingRequests = new ConcurrentLinkedQueue<>();

    /**
     * Holds every BytePair for the life of the service.
     */
    ArrayList<BytePair> errors;
    /**
     * This method is called when data is received.
     */
    @Override
    public void onReceive(final byte[] data)
    {
        Log.d("ConnectRegular", "Data received to handle " + ConnectUtils.bytesToString(data, data.length));
        // Only framing errors and short buffers are caught here; the message is logged and
        // dropped, and the request it was matched to has already left the queue.
        try
        {
            parseMessage(data);
        } catch (SocketException | BufferUnderflowException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected()
    {
        Log.i("ConnectRegular", "Connection Established, Congrats <3");
        // A fresh connection starts with no outstanding requests, so anything queued on the old
        // socket is discarded.
        pendingRequests.clear();
        EventBus.getDefault().post(new VehicleId(1478));
    }

    @Override
    public void onListenFailed()
    {
        Log.e("ConnectRegular", "Socket listen failed");
        // Only the head request is dropped here, unlike the connect callbacks that clear the whole
        // queue.
        pendingRequests.poll();
        // Subscribers tell these callbacks apart by the number carried in the posted VehicleId.
        EventBus.getDefault().post(new VehicleId(1480));
    }

    @Override
    public void onConnectFailed()
    {
        Log.e("ConnectRegular", "Sorry, Connection failed. :(");
        pendingRequests.clear();
        EventBus.getDefault().post(new VehicleId(1788));
    }

    @Override
    public void onError(final int errorCode)
    {
        Log.e("ConnectRegular", "Data not written");
        pendingRequests.poll();
        EventBus.getDefault().post(new VehicleId(1479));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d("ConnectRegular", "Connection Binded");
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The error list and session key are set up before any connection can deliver data;
        // because sessionKey is allocated here, it is non-null from now on and reconnect always
        // queues a login packet.
        errors = new ArrayList<>();
        running = true;
        sessionKey = new byte[64];

        ConnectService.debug = true;
        ConnectService.setBreakerLimit(70);
    }

    @Override
    public void onDestroy()
    {
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void reconnect()
    {
        // A login packet is resent with the last session key. The FCM id may still be null, as in
        // LoginActivity's token login. It is queued first, so the new connection replays it first.
        if (sessionKey != null)
        {
            String product = Build.PRODUCT;
            String androidId = Settings.System.getString(super.getContentResolver(), Settings.System.ANDROID_ID);
            insertPacket(PacketFactory.createLoginPacket(sessionKey, androidId, product, firebaseId), 0);
        }
        super.reconnect();
    }

    @Override
    public void sendPacketWithListen(Packet packet, Boolean listen)
    {
        // Recorded before the send so the request is already queued when its reply is parsed.
        pendingRequests.add(packet);
        super.sendPacketWithListen(packet, listen);
    }

    public void parseMessage(byte[] receivedMessage) throws SocketException
    {
        // Taken before any validation, so even a malformed frame consumes one pending request.
        Packet packet = pendingRequests.poll();
        Log.d("ConnectRegular", "RAW received Bytes " + ConnectUtils.bytesToString(receivedMessage, receivedMessage.length));
        ByteBuffer byteBuffer = ByteBuffer.wrap(receivedMessage);
        if (byteBuffer.remaining() > 0)
        {
            // Frame layout: one header byte, one command byte, a two-byte big-endian length, that
            // many data bytes, then two further bytes that are counted but not read. For example
            // HEADER 07 00 03 followed by five bytes gives size 3 with exactly size + 2 remaining.
            byte header = byteBuffer.get();
            if (header != HEADER)
            {
                throw new SocketException("Does not start with HEADER");
            } else
            {
                byte command = byteBuffer.get();

                Log.d("ConnectRegular", "Received command " + command);

                // Masking makes the length unsigned: bytes FF FE give 65534 instead of -2.
                int size = byteBuffer.getShort() & 0xFFFF; // in big endian
                Log.d("ConnectRegular", "Received data size " + size);

                if (byteBuffer.remaining() < size + 2)
                {
                    // The current packet is sent again; since sendPacketWithListen queues it too,
                    // the retry gets its own pending entry.
                    sendPacketWithListen(getCurrentPacket(), getCurrentPacket().isListen());
                    Log.d("ConnectRegular", "Wrong size received, trying to rewrite");
                    throw new SocketException("Size of received data is wrong");
                }

                // Longer frames are accepted; bytes after data plus two are never read.
                if (byteBuffer.remaining() != size + 2)
                    Log.d("ConnectRegular", "Size wrong but ignoring it");

                byte[] data = new byte[size];
                byteBuffer.get(data); //get rest of data into new array which is data
                Log.d("ConnectRegular", "Parsed data: " + ConnectUtils.bytesToString(data, data.length));

                // Commands without a case, such as 3 or 13, post nothing, though their pending
                // request was still removed.
                switch (command)
                {
                    // Command is a signed byte, so this case matches -1. The first data byte is
                    // paired with the command of the request it answers, falling back to the
                    // connection's current packet when the queue was empty.
                    case (byte) 255:
                        Log.d("ConnectRegular", "ERROR received with command: " + command);
                        packet = packet == null ? getCurrentPacket() : packet;
                        BytePair error = new BytePair(data[0], packet.getCommand());
                        errors.add(error);
                        EventBus.getDefault().post(error);
                        break;
                    case (byte) 1:
                    case (byte) 2:
                        Log.d("ConnectRegular", "Login or ReLogin received");
                        StatusReport loginResponse = ResultsDecompiler.handleSettingsPacket(command, data, this);
                        // A reply without a token keeps the previous session key.
                        if (loginResponse.getToken() != null) {
                            sessionKey = ConnectUtils.stringToBytes(loginResponse.getToken());
                        }
                        EventBus.getDefault().post(loginResponse);
                        break;

                    case (byte) 4:
                        Log.d("ConnectRegular", "Car groups received");
                        Object carGroups = ResultsDecompiler.parseLabels(data);
                        EventBus.getDefault().post(carGroups);
                        break;

                    case (byte) 5:
                        Log.i("ConnectRegular", "Car list received");
                        Object carList = ResultsDecompiler.parseGroups(data);
                        EventBus.getDefault().post(carList);
                        break;

                    case (byte) 6:
                        Log.d("ConnectRegular", "Car info received");
                        Object carInfo = ResultsDecompiler.parseDeviceDetails(data);
                        EventBus.getDefault().post(carInfo);
                        break;

                    //Device history
                    case (byte) 7:
                        Log.d("ConnectRegular", "History received");
                        ArrayList<HistoryRecord> recordArrayList = ResultsDecompiler.parseRecords(data);
                        HistoryList recordList = new HistoryList();
                        recordList.setRecords(recordArrayList);
                        EventBus.getDefault().post(recordList);
                        break;

                    //Detailed History
                    case (byte) 8:
                        Log.d("ConnectRegular", "Detailed history received");
                        ArrayList<Position> trackPoints = ResultsDecompiler.parseTrackPoints(data);
                        PositionList detailedHistory = new PositionList(trackPoints);
                        EventBus.getDefault().post(detailedHistory);
                        break;

                    //Alerts
                    case (byte) 9:
                        Log.d("ConnectRegular", "Alerts received");
                        Object alerts = ResultsDecompiler.parseSnapshot(data);
                        EventBus.getDefault().post(alerts);
                        break;

                    // Commands 10 and 11 are only logged; no event is posted.
                    case (byte) 10:
                        Log.d("ConnectRegular", "Alarms received");
                        break;

                    case (byte) 11:
                        Log.d("ConnectRegular", "Alarm changed " + data[0]);
                        break;

                    case (byte) 12:
                        // The count read from the data is logged as a server version and posted
                        // wrapped in a SessionId.
                        int version = ResultsDecompiler.readCount(data);
                        Log.d("ConnectRegular", "Server version " + version);
                        EventBus.getDefault().post(new SessionId(version));
                        break;

                    //Engine status block / unblock
                    case (byte) 14:
                        Log.d("ConnectRegular", "Engine status " + data[0]);
                        // The first data byte is passed unchanged to EngineStatus.
                        EventBus.getDefault().post(new EngineStatus(data[0]));
                        break;

                    case (byte) 15:
                        Log.d("ConnectRegular", "Objects Received");
                        EventBus.getDefault().post(ResultsDecompiler.parseObjectList(data));
                        break;
                }
            }
        }
    }

    /**
     * Returned from onBind for every client; it hands back this instance directly, so callers must
     * live in the same process.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Only stored; it takes effect in the next reconnect login packet.
     */
    public void setFirebaseId(String firebaseId)
    {
        this.firebaseId = firebaseId;
    }

    public class LocalBinder extends Binder
    {
        public ConnectRegular getService()
        {
            Log.i("Connect", "getting service");
            return ConnectRegular.this;
        }
    }
}
