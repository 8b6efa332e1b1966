/*
 * Builds request packets for the server, each with protocol version 1 and its own command number.
 * Each method writes its payload fields in a fixed order that the receiver must read in the same
 * order. Most methods also mark the packet to listen for a reply and call build before returning
 * it. createPowerPacket, createAlertsPacket, createObjectsPacket and createMarkReadPacket return
 * the packet without calling setListen or build.
 */
package ge.casatrade.gpscontrol.app.packet;

import android.util.Log;

public class PacketFactory {

    public static Packet createPowerPacket(long id, boolean type, int code){
        Packet packet = new Packet((byte) 1, (byte) 14);
        packet.writeLong(id);
        // The flag is inverted on the wire: false sends the byte 1, and true sends 0.
        int port = !type ? 1 : 0;
        packet.writeByte((byte) port);
        // The code is written last, after the id and the one-byte port.
        packet.writeInt(code);
        return packet;
    }

    /**
     * Write order is from, to, enabled, the fixed byte 50, page, then two zero bytes.
     * The page is narrowed to a byte, e.g. 300 becomes 44.
     */
    public static Packet createAlertsPacket(int page, long from, long to, boolean enabled){
        // The from and to bounds come before the flags, in the same order as the parameters that
        // follow page.
        Packet packet = new Packet((byte) 1, (byte) 9);
        packet.writeLong(from);
        packet.writeLong(to);
        packet.writeByte(enabled ? (byte) 1 : (byte)0);
        packet.writeByte((byte) 50);
        packet.writeByte((byte) page);
        packet.writeByte((byte) 0);
        packet.writeByte((byte) 0);
        return packet;
    }

    public static Packet createTripRequestPacket(long startDate, long endDate, long id){
        Packet packet = new Packet((byte) 1, (byte) 8);
        // Start date, end date and then id are each written as a long. The layout is the same as
        // createRoutePacket, and only the command differs (8 here, 7 there).
        packet.writeLong(startDate);
        packet.writeLong(endDate);
        packet.writeLong(id);
        packet.setListen(true);
        packet.build();
        return packet;
    }

    public static Packet createDetailsPacket(long id, byte language){
        Packet packet = new Packet((byte) 1, (byte) 6);
        packet.writeLong(id);
        // The language goes as a single byte right after the id.
        packet.writeByte(language);
        packet.setListen(true);
        packet.build();
        return packet;
    }

    public static Packet createStatusPacket(short group){
        Packet packet = new Packet((byte) 1, (byte) 5);
        // The group is written as a short, the only payload of this request.
        packet.writeShort(group);
        packet.setListen(true);
        packet.build();
        return packet;
    }

    public static Packet createGroupsPacket(){
        // There is no payload, so the packet holds only the header and the command.
        Packet packet = new Packet((byte) 1, (byte) 4);
        packet.setListen(true);
        packet.build();
        return packet;
    }

    /**
     * Only the low 8 bits of page are sent, e.g. 257 becomes 1.
     */
    public static Packet createObjectsPacket(int page){
        Packet packet = new Packet((byte) 1, (byte) 15);
        packet.writeByte((byte) page);
        return packet;
    }

    public static Packet createRoutePacket(long startDate, long endDate, long id){
        // The payload layout is the same as createTripRequestPacket, so a change to one layout may
        // need the same change to the other.
        Packet packet = new Packet((byte) 1, (byte) 7);
        packet.writeLong(startDate);
        packet.writeLong(endDate);
        packet.writeLong(id);
        packet.setListen(true);
        packet.build();
        return packet;
    }

    public static Packet createRegisterPacket(String name, String email, String id, String phoneNumber, String firebaseId){
        Packet packet = new Packet((byte) 1, (byte) 1);
        // Registration sends the name, email, id, phone number and firebase id as strings, in that
        // order, and no token.
        packet.writeString(name);
        packet.writeString(email);
        packet.writeString(id);
        packet.writeString(phoneNumber);
        packet.writeString(firebaseId);
        // The trailing byte 9 is logged below as the server version, and createLoginPacket sends
        // the same value.
        packet.writeByte((byte) 9);
        packet.setListen(true);
        packet.build();
        Log.i("PACKETBUILDER", "UDID: " + id);
        Log.i("PACKETBUILDER", "firebase id: " + firebaseId);
        Log.i("PACKETBUILDER", "Server Version: " + 9);
        return packet;
    }

    /**
     * The raw token bytes come first, then id, model and firebase id as strings, then the byte
     * 9.
     */
    public static Packet createLoginPacket(byte[] token, String id, String model, String firebaseId){
        // The token bytes are written raw through writeBytes, while the later fields go through
        // writeString.
        Packet packet = new Packet((byte) 1, (byte) 2);
        packet.writeBytes(token);
        packet.writeString(id);
        packet.writeString(model);
        packet.writeString(firebaseId);
        packet.writeByte((byte) 9);
        packet.setListen(true);
        packet.build();
        Log.i("PACKETBUILDER", "UDID: " + id);
        Log.i("PACKETBUILDER", "Model: " + model);
        Log.i("PACKETBUILDER", "Firebase ID: " + firebaseId);
        Log.i("PACKETBUILDER", "Server Version: " + 9);
        return packet;
    }

    public static Packet createMarkReadPacket(long id){
        Packet packet = new Packet((byte) 1, (byte) 19);
        // Only the id is written after the header.
        packet.writeLong(id);
        return packet;
    }
}
