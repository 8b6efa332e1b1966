/*
 * Stand-in for the fleet-tracking server (not the app's code, not a real server): the byte
 * encoding of its replies. Numbers are big-endian; a string is 1 unsigned length byte + UTF-8.
 * A reply frame is 0x24, command, 2-byte data length, data, CRC-16 of command+length+data, the
 * same CRC that app.packet.Packet.crc16 computes for requests.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class Wire {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Wire b(int v) { out.write(v); return this; }
    Wire s(int v) { return b(v >> 8).b(v); }
    Wire i(int v) { return s(v >> 16).s(v); }
    Wire l(long v) { return i((int) (v >> 32)).i((int) v); }
    Wire f(float v) { return i(Float.floatToIntBits(v)); }
    Wire bytes(byte[] v) { out.write(v, 0, v.length); return this; }

    Wire str(String v) {
        byte[] text = v.getBytes(StandardCharsets.UTF_8);
        if (text.length > 255)
            throw new IllegalArgumentException("string longer than 255 bytes: " + v);
        return b(text.length).bytes(text);
    }

    byte[] toBytes() { return out.toByteArray(); }

    /**
     * Writes the fields of one record as a layout lists them: each entry is "type key", read from
     * the data file's object (a missing number is 0, a missing string ""). Types: byte (unsigned),
     * short, int, long, float, str; ago = a time in ms, now minus the key's seconds; drivers =
     * signed count byte, then name and phone of each; tags = signed count byte, then each string.
     * The key "-" writes 0.
     */
    Wire record(String[] layout, Json.Obj o, long now) {
        for (String entry : layout) {
            String type = entry.substring(0, entry.indexOf(' '));
            String key = entry.substring(entry.indexOf(' ') + 1);
            switch (type) {
                case "byte": b(o.i(key)); break;
                case "short": s(o.i(key)); break;
                case "int": i(o.i(key)); break;
                case "long": l(o.l(key)); break;
                case "float": f((float) o.d(key)); break;
                case "str": str(o.s(key)); break;
                case "ago": l(now - o.l(key) * 1000L); break;
                case "drivers":
                    b(o.objs(key).size());
                    for (Json.Obj driver : o.objs(key))
                        str(driver.s("name")).str(driver.s("phone"));
                    break;
                case "tags":
                    b(o.list(key).size());
                    for (Object tag : o.list(key))
                        str(String.valueOf(tag));
                    break;
                default: throw new IllegalArgumentException("layout type " + type);
            }
        }
        return this;
    }

    /** A whole reply frame, ready for one write. */
    static byte[] frame(int command, byte[] data) {
        byte[] body = new Wire().b(command).s(data.length).bytes(data).toBytes();
        return new Wire().b(0x24).bytes(body).s(crc16(body, 0, body.length)).toBytes();
    }

    /** CRC-16, polynomial 0x1021, initial 0xFFFF, most significant bit first, no final XOR. */
    static int crc16(byte[] buffer, int offset, int length) {
        int crc = 0xFFFF;
        for (int pos = offset; pos < offset + length; pos++) {
            for (int bit = 0; bit < 8; bit++) {
                boolean in = ((buffer[pos] >> (7 - bit)) & 1) == 1;
                boolean c15 = ((crc >> 15) & 1) == 1;
                crc <<= 1;
                if (c15 ^ in)
                    crc ^= 0x1021;
            }
        }
        return crc & 0xFFFF;
    }

    /** Reads a string of a request's data; a short buffer throws BufferUnderflowException. */
    static String readString(ByteBuffer in) {
        byte[] text = new byte[in.get() & 0xFF];
        in.get(text);
        return new String(text, StandardCharsets.UTF_8);
    }
}
