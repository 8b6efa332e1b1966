/*
 * Keeps one TCP connection for the app in static fields and writes packets to it from a single
 * writer thread. connect() or reconnect() start a ConnectTask, which opens the socket, creates the
 * data streams, replays the queued packets and then calls onConnected. sendPacket and
 * sendPacketWithListen submit WriteTasks. Each WriteTask writes a built packet; on failure it
 * queues the packet again if asked, then reconnects or calls onError. After a write that wants a
 * reply, readPacket polls the input stream until a whole response goes to onReceive or the breaker
 * limit ends it with onListenFailed. setServer must run before connect.
 */
package app.connection;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import app.packet.Packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

public abstract class ConnectService extends Service implements ConnectionListener {
    /**
     * Cap on the retry queue: a failed packet is queued only while fewer than this many wait, and
     * otherwise it is dropped. insertPacket does not check this cap.
     */
    public static int queueLimit = 4000;
    /**
     * Boolean debug, set it to true to make app logs the connection activity
     */
    public static Boolean debug = false;
    /**
     * The address "0" and port 0 mean not configured, and connect() refuses to start while either
     * still holds that value.
     */
    static String serverAddress = "0";
    static int port;
    /**
     * The streams and sockets are static, so every service instance and task uses the same
     * connection. reconnect and disconnect set the streams to null, which writers read as not
     * connected.
     */
    static DataInputStream input;
    static DataOutputStream output;
    static Socket socket;
    static SSLSocket sslSocket;
    private static int breakerLimit = 20;
    /**
     * One thread runs every WriteTask in submission order, so writes and the listens that follow
     * them never overlap. The send methods create a new one after a shutdown.
     */
    private static ExecutorService executor;
    /**
     * Packets waiting for the next connection. Failed writes and insertPacket fill it, and
     * ConnectTask empties it after a connect; all instances share it.
     */
    private static final List<Packet> pendingPackets = Collections.synchronizedList(new ArrayList<Packet>());
    /**
     * Collects the bytes of the response being read. It is reset after each delivered response and
     * after a listen that hits the breaker limit.
     */
    ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    private NotificationManager notificationManager;
    private int notificationId;
    /**
     * The packet of the newest WriteTask, set when a send method submits it rather than when it is
     * written.
     */
    private Packet currentPacket;
    /**
     * Used in place of serverAddress and port only when this host is non-null and customPort is
     * non-zero.
     */
    private String customHost;
    private int customPort;


    /**
     * Runs on the writer thread after a write that wants a reply. It is synchronized on the
     * service so two listens never share receiveBuffer. Each path out ends in onReceive,
     * onListenFailed or a silent return when a stream is null.
     */
    private synchronized void readPacket() {
        int breaker = 0;
        while (true) {
            try {

                if (input.available() > 0) {

                    // Bytes are taken one at a time so the completeness check runs after every
                    // byte and can stop at the end of a response.
                    receiveBuffer.write(input.read());
                    // Nothing more is waiting and the whole response is in, however many segments
                    // it came in
                    if (input.available() == 0 && isWholeResponse()) {
                        byte[] receivedBytes = receiveBuffer.toByteArray();
                        receiveBuffer.reset();
                        if (debug)
                            Log.d("ConnectParent", "Whole received data " + ConnectUtils.bytesToHex(receivedBytes, receivedBytes.length));

                        onReceive(receivedBytes);
                        return;
                    }

                } else {

                    // The breaker counts every empty poll in this call and is never reset by
                    // arriving data. With the default of 20 the wait adds up to about 2 s. A part
                    // of a response received by then is dropped with the failed listen.
                    if (breaker == breakerLimit) {
                        receiveBuffer.reset();
                        onListenFailed();
                        if (debug) {
                            Log.d("ConnectParent", getClass().getSimpleName() + " LISTEN FAILED, BREAKER LIMIT REACHED");
                        }
                        return;
                    }
                    try {

                        // An interrupted sleep is only printed and still counted, so polling goes
                        // on to the limit even after shutdownNow.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    }
                    breaker++;
                }
            } catch (IOException e) {
                // A closed or dropped socket ends the listen as failed; polling it again would spin
                // forever and hold the single writer thread.
                e.printStackTrace();
                onListenFailed();
                return;
            } catch (NullPointerException e) {
                // No stream: a failed write started a reconnect, which replays the queued packet.
                e.printStackTrace();
                return;
            }

        }
    }

    /**
     * A response is whole once it holds its header, command, two length bytes (big endian), that
     * many data bytes and two trailing bytes.
     */
    private boolean isWholeResponse() {
        byte[] received = receiveBuffer.toByteArray();
        // The data length is read unsigned from bytes 2 and 3. Example: 24 10 00 03 followed by
        // three data bytes and two trailing bytes gives 9 = 3 + 6, so the ninth byte completes it;
        // a length of 01 00 needs 262 bytes. A buffer under four bytes is never whole.
        return received.length >= 4 && received.length >= ((received[2] & 0xFF) << 8 | received[3] & 0xFF) + 6;
    }

    /**
     * Set breaker limit for listening, default value is 20
     *
     * @param limit breaker limit (times that app will wait for the response)
     */
    public static void setBreakerLimit(int limit) {
        // Zero or negative limits are ignored and the previous limit stays.
        if (limit > 0)
            breakerLimit = limit;
    }

    /**
     * Sets connection data
     *
     * @param address host to connect
     * @param portnum port to connect
     *                Must be called before all connections
     */
    public static void setServer(String address, int portnum) {
        // Both values are static, so they apply to every instance and to the next ConnectTask; a
        // socket that is already open is not affected.
        serverAddress = address;
        port = portnum;
    }

    public void insertPacket(Packet packet, int position) {
        // The position is an index into the queue, so 0 makes this packet the first one replayed
        // after the next connect. An index beyond the queue size throws IndexOutOfBoundsException.
        pendingPackets.add(position, packet);
    }

    /**
     * Connects to the host
     *
     * @return true once the connection attempt has been started
     * @throws SocketException in case server ip or port doesn't exist.
     */
    public boolean connect() throws SocketException {

        // Only configuration is checked here. Name lookup and socket creation happen in
        // ConnectTask, so failures there come back through onConnectFailed, never as this
        // exception.
        if (port == 0 || serverAddress.equals("0"))
            throw new SocketException("SERVER IP OR PORT NOT PROVIDED");
        if (debug)
            Log.d("ConnectParent", getClass().getSimpleName() + " Trying to start new Connection");
        new ConnectTask().execute();
        return true;
    }

    public void disconnect() {
        try {
            socket.close();
            input.close();
            input.close();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        // Close failures are only printed, and the streams are nulled regardless, so later writes
        // take the not-connected path.
        input = null;
        output = null;
        // shutdown lets WriteTasks that were already submitted finish. The next send creates a
        // fresh executor because isShutdown is then true.
        if (executor != null)
            executor.shutdown();


    }

    public Packet getCurrentPacket() {
        return currentPacket;
    }

    @Override
    public void onCreate() {
        if (debug)
            Log.e("ConnectParent", getClass().getSimpleName() + " onCreate");
    }

    @Override
    public void onDestroy() {
        if (debug)
            Log.e("ConnectParent", getClass().getSimpleName() + " onDestroy");

        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        // shutdownNow interrupts the running WriteTask, and tasks still waiting in the executor
        // are never run.
        if (executor != null)
            executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // if sticky is true returns 1
        boolean shouldSticky = (intent == null) || intent.getBooleanExtra("shouldStartSticky", true);
        return !shouldSticky ? START_NOT_STICKY : START_STICKY;
    }

    public void reconnect() {
        try {
            Log.d("ConnectParent", "Starting reconnect");
            if (socket != null)
                socket.close();
            if (input != null)
                input.close();
            if (output != null) {
                output.close();
            }
            // The streams are nulled before the new ConnectTask runs, so writes in between see no
            // connection and take the not-connected path.
            input = null;
            output = null;
            new ConnectTask().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends packet to device
     *
     * @param packet Packet to send
     */
    public void sendPacket(final Packet packet) {
        // Uses requeueOnFail false, so a packet that fails here is not queued. When ConnectTask
        // replays the queue through this method, a replayed packet that fails again is therefore
        // not queued a second time.
        if (executor != null && !executor.isShutdown())
            executor.submit(new WriteTask(packet, false, false));
        else {

            executor = Executors.newSingleThreadExecutor();
            executor.submit(new WriteTask(packet, false, false));
        }
    }

    /**
     * Sends packet to device
     *
     * @param packet Packet to send
     */
    public void sendPacketWithListen(final Packet packet, Boolean listen) {
        // The listen flag is also stored on the packet, and WriteTask listens when either copy is
        // true. A null listen throws NullPointerException when unboxed here. This path queues the
        // packet on failure.
        packet.setListen(listen);
        if (executor != null && !executor.isShutdown())
            executor.submit(new WriteTask(packet, listen, true));
        else {

            executor = Executors.newSingleThreadExecutor();
            executor.submit(new WriteTask(packet, listen, true));
        }
    }


    /**
     * Task for concurrent writing
     */
    private class WriteTask implements Runnable {
        Boolean listen = false;
        Boolean requeueOnFail = false;
        Packet packet;

        WriteTask(Packet givenPacket, Boolean listen, Boolean requeueOnFail) {
            if (debug)
                Log.d("ConnectParent", WriteTask.class.getSimpleName() + " New writer thread executed");
            // Set on the submitting thread, so with several tasks waiting this names the newest
            // one, not the one being written.
            currentPacket = givenPacket;
            this.listen = listen;
            this.packet = givenPacket;
            this.requeueOnFail = requeueOnFail;
        }
        private void writeToSocket(Packet packet) {
            if (debug)
                Log.d("ConnectParent", "is in write");
            boolean socketOpen = false;

            // Either the plain or the SSL socket counts as open when it is bound and not closed.
            if (socket != null && socket.isBound() && !socket.isClosed())
                socketOpen = true;
            else if (sslSocket != null && sslSocket.isBound() && !sslSocket.isClosed())
                socketOpen = true;

            // All four conditions must hold; otherwise nothing is written and the else branch
            // queues the packet or reports the error.
            if (ConnectUtils.isConnected(getApplicationContext()) && input != null && output != null && socketOpen) {
            byte[] packetBytes = packet.getBytes();
            try {
                if (debug)
                    Log.d("ConnectParent", getClass().getSimpleName() + " Trying to write data to server: " + ConnectUtils.bytesToHex(packetBytes, packetBytes.length));
                output.write(packetBytes);

            } catch (SocketException | NullPointerException e) {
                // The packet is queued before reconnect starts, so the new ConnectTask can replay
                // it. Without a network onError(0) is called instead, and the packet waits for a
                // later connect.
                if (pendingPackets.size() < queueLimit)
                    if (requeueOnFail) {
                        pendingPackets.add(packet);
                        if (debug)
                            Log.d("ConnectParent", WriteTask.class.getSimpleName() + " Packet added to queue: Socket or nullpointer exc");
                    }
                if (ConnectUtils.isConnected(ConnectService.this))
                    reconnect();
                else onError(0);

                e.printStackTrace();
            } catch (IOException e) {

                if (debug)
                    Log.d("ConnectParent", WriteTask.class.getSimpleName() + " Socket exception, it may be disconnected");
                if (pendingPackets.size() < queueLimit) if (requeueOnFail) {
                    pendingPackets.add(packet);
                    if (debug)
                        Log.d("ConnectParent", WriteTask.class.getSimpleName() + " Packet added to queue: Socket or IO exc");
                }
                if (ConnectUtils.isConnected(ConnectService.this))
                    reconnect();
                else onError(0);

                e.printStackTrace();
            }
            // The listen is tried whether or not the write succeeded; readPacket deals with a
            // dropped or null stream itself.
            if (listen || packet.isListen()) {
                if (debug)
                    Log.d("ConnectParent", WriteTask.class.getSimpleName() + " Starting listen");
                readPacket();
            }

        } else {
                if (debug)
                    Log.d("ConnectParent", "WILL NOT BE WRITTEN");
                String warn;
                warn = WriteTask.class.getSimpleName() + " Not written status:NO INTERNET is null:" + (input == null) + "  os null:" + (output == null) + " soc null:" + (socket == null);
                if (socket != null) {
                    warn += " bound " + socket.isBound() + " closed " + socket.isClosed() + " Utils isConn " + ConnectUtils.isConnected(getApplicationContext());
                } else if (sslSocket != null)
                    warn += " bound " + sslSocket.isBound() + " closed " + sslSocket.isClosed() + " Utils isConn " + ConnectUtils.isConnected(getApplicationContext());
                if (debug) {
                    Log.d("ConnectParent", warn);
                }
                // Same queueing rule as after a failed write, but no reconnect is tried here, only
                // onError(0).
                if (pendingPackets.size() < queueLimit && requeueOnFail) {
                    pendingPackets.add(packet);
                    if (debug)
                        Log.d("ConnectParent", "Packet added to queue: NO INTERNET");
                }
                onError(0);
            }

        }

        @Override
        public void run() {
            if (debug)
                Log.d("ConnectParent", WriteTask.class.getSimpleName() + " run method executed");
            writeToSocket(packet);
        }


    }


    private class ConnectTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                String host;
                int targetPort;
                // Both custom values must be set; a custom host with port 0 falls back to the
                // configured server.
                if (customHost != null && customPort != 0) {
                    host = customHost;
                    targetPort = customPort;
                
                } else {
                    host = serverAddress;
                    targetPort = port;

                }
                if (debug)
                    Log.d("ConnectParent", getClass().getSimpleName() + " Trying to start new Connection: " + host + "::" + targetPort);
                // Name resolution blocks, which is why it runs in doInBackground. An
                // UnknownHostException is an IOException and ends in onConnectFailed.
                InetAddress serverAddr = InetAddress.getByName(host);
             
                if (debug)
                    Log.d("ConnectParent", getClass().getSimpleName() + " serverAddr: " + serverAddr.toString() + " port: " + port);

                // Only a plain Socket is opened here; the constructor blocks until the TCP connect
                // succeeds or throws.
                socket = new Socket(serverAddr, targetPort);

                if (debug)
                    Log.d("ConnectParent", "Connection executed creating socket... " + socket.getInetAddress());

                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());


                if (input != null && output != null && pendingPackets != null) {

                    // Iterating a synchronized list needs its lock held. While it is held, a
                    // writer that tries to queue a failed packet waits, so its packet lands after
                    // the clear and stays queued.
                    synchronized (pendingPackets) {
                        for (Packet pendingPacket : pendingPackets) {
                            if (debug)
                                Log.d("ConnectParent", getClass().getSimpleName() + " Writing queued Packet " + ConnectUtils.bytesToHex(pendingPacket.getBytes(), pendingPacket.getBytes().length));
                            // Each queued packet becomes a new WriteTask on the writer thread, in
                            // queue order, and the 100 ms pause spaces out the submissions.
                            sendPacket(pendingPacket);
                            Thread.sleep(100);
                        }
                        // Every replayed packet leaves the queue here, whether or not its write
                        // later succeeds.
                        pendingPackets.clear();

                    }
                    // Called on the background thread, possibly before the replayed writes have
                    // run.
                    onConnected();

                } else onConnectFailed();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                // An interrupt during the replay also lands here, after the socket is open and
                // before the queue is cleared.
                onConnectFailed();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground and only logs.
            if (socket != null)
                try {
                    if (debug)
                        Log.d("ConnectParent", getClass().getSimpleName() + " Connection-Task ending Socket bound:" + socket.isBound());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
        }
    }

}
