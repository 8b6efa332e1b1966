package app.connection;

/**
 * ConnectService calls these on itself from its write executor or connect task, not from the main
 * thread.
 */
public interface ConnectionListener {
    /**
     * Called when error occurs
     *
     * @param code error code
     */
    void onError(int code);

    /**
     * fired when listening for a response fails after reaching the breaker limit
     */
    void onListenFailed();

    /**
     * fired when connection attempt fails
     */
    void onConnectFailed();

    /**
     * fired when connection succeed
     */
    void onConnected();

    /**
     * fired when data is received while listening, e.g. after
     * {@link ConnectService#sendPacketWithListen(app.packet.Packet, Boolean)}
     *
     * @param bytes received data as bytes
     */
    void onReceive(byte[] bytes);

}
