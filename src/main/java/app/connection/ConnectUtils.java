/*
 * Static helpers with no shared state. They give fixed-width big-endian encodings of int, long and
 * short, and a hex dump of the first length bytes. A one-byte-per-char bridge between bytes and
 * text underlies both decode and encode. The three availability checks all come down to the same
 * active-network test.
 */
package app.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Byte conversions for the wire format (big-endian, as ByteBuffer writes them), the token's text
 * form, and the network state checks the connection makes before it writes.
 */
public class ConnectUtils {

    /**
     * Always four bytes, most significant first: intToBytes(258) gives {0, 0, 1, 2}.
     */
    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * Always two bytes: shortToBytes((short) -1) gives {0xFF, 0xFF}.
     */
    public static byte[] shortToBytes(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    /**
     * Reads only the first length bytes, so length must not exceed bytes.length or an
     * ArrayIndexOutOfBoundsException is thrown. Each byte becomes two uppercase hex digits and a
     * space, and trim drops the last space: {0x24, 0x0C} with length 2 gives "24 0C", and length 0
     * gives an empty string.
     */
    public static String bytesToHex(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++)
            builder.append(String.format("%02X ", bytes[i]));
        return builder.toString().trim();
    }

    /**
     * One char per byte (ISO-8859-1), so stringToBytes gives back the same bytes.
     */
    public static String bytesToString(byte[] bytes, int length) {
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }

    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The token's text form, as the login reply carries it and stringToBytes turns back.
     */
    public static String decode(byte[] token, int length) {
        return bytesToString(token, length);
    }

    /**
     * The token's text form, escaped to go into a web address.
     */
    public static String encode(byte[] token, int length) {
        try {
            // URLEncoder writes each char above 0x7F as its two UTF-8 bytes, so a token byte 0xE9
            // becomes "%C3%A9", and a space becomes "+".
            return URLEncoder.encode(decode(token, length), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; it is
            // rethrown unchecked so callers need no try.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both read as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        // Same answer as isConnected; isOnline below likewise.
        return isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }
}
