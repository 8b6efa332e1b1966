/*
 * Builds one outgoing frame: a start byte, a command byte, a two-byte data length, the data bytes
 * and a two-byte CRC16. Callers add data with the write methods, set the command once, then call
 * build or getBytes. Building seals the packet, after which every write method and setCommand
 * throw PacketException. The checksum covers the command, length and data, but not the start byte.
 */
package app.packet;

import android.util.Log;

import app.connection.ConnectService;
import app.connection.ConnectUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class Packet {
    private boolean built;
    private byte[] bytes;
    /**
     * The frame's first byte; the constructor puts it into header.
     */
    protected byte startByte = 0x24;
    private ArrayList<Byte> data;
    private ArrayList<Byte> header;
    private Byte command;
    private boolean listen;
    private boolean commandSet;

    public Packet() {
        init();
        writeStartByte();
    }

    private void appendByte(byte data) {
        if (built)
            throw new PacketException("Can't add data to an already built packet");
        this.data.add(data);
    }

    /**
     * Marks the packet built only when a command is set, and this flag is what makes later writes
     * and setCommand throw.
     */
    private void seal() {
        if (!commandSet)
            throw new PacketException("Setting a command for packet is necessary");
        built = true;
    }

    public final void writeByte(byte data) {
        appendByte(data);
    }

    protected void addHeaderByte(Byte data) {
        if (built)
            throw new PacketException("Cannot add data to an already built Packet");
        this.header.add(data);
    }

    public final void writeBytes(byte[] data) {
        for (byte b : data)
            appendByte(b);
    }


    protected void writeStartByte() {
        if (built)
            throw new PacketException(
                    "Cannot add data to an already built Packet");
        header.add(startByte);
    }

    public final void writeInt(int data) {
        if (built)
            throw new PacketException(
                    "Cannot add data to an already built Packet");
        byte[] intBytes = ConnectUtils.intToBytes(data);
        for (byte aByte : intBytes) {
            this.data.add(aByte);
        }
    }

    public final void writeLong(long data) {
        byte[] longBytes = ConnectUtils.longToBytes(data);
        for (byte aByte : longBytes)
            this.appendByte(aByte);
    }

    public final void writeShort(Short data) {
        byte[] shortBytes = ConnectUtils.shortToBytes(data);
        for (byte aByte : shortBytes)
            this.appendByte(aByte);
    }


    public final void writeString(String data) {
        if (built)
            throw new PacketException("Cannot add data to an already built Packet");
        // A null string writes the same single 0 as an empty string, so the two cannot be told
        // apart in the frame.
        if (data != null) {
            byte[] utf8Bytes = data.getBytes(Charset.forName("UTF-8"));
            // The length prefix is a single byte, so only the low 8 bits of the UTF-8 length
            // survive. For example, 300 bytes gives a prefix of 44, and lengths 128 to 255 read as
            // negative.
            this.data.add((byte) utf8Bytes.length);
            for (Byte b : utf8Bytes)
                this.data.add(b);
        } else
            /**
             * No String
             */
            this.data.add((byte) 0);
    }

    protected byte[] toBytes() {
        if (isBuilt()) {
            // The command byte, the 2 length bytes and the data: the bytes that sit between the
            // start byte and the CRC in the frame.
            byte[] result = new byte[2 + 1 + data.size()];
            if (ConnectService.debug)
             Log.d("PCK","pk "+data.size()+ " "+result.length);
            result[0] = getCommand();
            byte[] sizeBytes = ConnectUtils.shortToBytes((short) data.size());
            result[1] = sizeBytes[0];
            result[2] = sizeBytes[1];
            for (int i = 0; i < data.size(); i++)
                result[3 + i] = data.get(i);
            return result;
        }
        return null;
    }

    public final void build() {
        seal();
        assemble();
    }

    protected void assemble() {
        copyToBuffer();
        byte[] checkedBytes = toBytes();
        // Example: one data byte gives a 7-byte frame of start, command, two length bytes, the
        // data byte and two CRC bytes, with the CRC taken over the four bytes from command to
        // data.
        writeChecksum(checkedBytes, checkedBytes.length);
    }



    protected void copyToBuffer() {
        header.add(getCommand());
        byte[] sizeBytes = ConnectUtils.shortToBytes(getDataSize());
        for (byte b : sizeBytes) {
            header.add(b);
        }
        header.addAll(data);
        // The last two bytes are left free for writeChecksum, and everything before them is copied
        // from header.
        bytes = new byte[header.size()+2];
        for (int i = 0; i < header.size(); i++) {
            bytes[i] = header.get(i);
        }
    }

    public final Byte getCommand() {
        return command;
    }

    protected final short crc16(byte[] buffer, int size) {
        // A negative size means the whole buffer. The CRC starts at 0xFFFF and takes each byte's
        // bits most significant first. It applies the polynomial 0x1021 when the top CRC bit and
        // the input bit differ, and only the low 16 bits are kept.
        int len = size < 0 ? buffer.length : size;
        int crc = 0xFFFF;

        for (int pos = 0; pos < len; pos++) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((buffer[pos] >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit)
                    crc ^= 0x1021;
            }
        }
        return (short) (crc & 0xffff);

    }

    public final short getDataSize() {

        // Above 32767 data bytes the cast wraps, and the length bytes no longer match the data.
        return (short) data.size();
    }

    public final Boolean isBuilt() {
        return built;
    }

    public byte[] getBytes() {
        // Building happens lazily and only once, so later calls return the same array.
        if (!built)
            build();
        return bytes;
    }


    protected final void init() {
        this.data = new ArrayList<Byte>();
        this.header = new ArrayList<Byte>();
    }



    public boolean isListen() {
        return listen;
    }

    public final void setCommand(byte command) {
        if (built)
            throw new PacketException("Cannot add data to an already built Packet");
        commandSet = true;
        // A second call throws even with the same value, since command is already non-null.
        if (this.command != null) {
            throw new PacketException("Can't set a command as it was already set, call resetCommand to change it instead");
        }

        this.command = command;
    }

    public void setListen(boolean listen)
    {
        this.listen = listen;
    }


    protected void writeChecksum(byte[] checkedBytes, int size) {
        // bytes stays null until copyToBuffer has run.
        if (this.bytes != null) {

            byte[] crcBytes = ConnectUtils.shortToBytes(crc16(checkedBytes, size));
                   this.bytes[this.bytes.length - 2] = crcBytes[0];
                this.bytes[this.bytes.length - 1] = crcBytes[1];

        }
    }


}
