/*
 * Pins down the bytes PacketFactory and Packet produce: a start byte, version, command, a two-byte
 * big-endian data length, the data and a two-byte checksum. It also checks that a built packet
 * rejects further writes and command changes.
 */
package ge.casatrade.gpscontrol.app.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import app.packet.PacketException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketFactoryTest {

    @Test
    public void packetHoldsStartVersionCommandLengthDataAndCrc() {
        // Length 9 is the eight-byte id 77 plus the one-byte argument 1; with no data, as in the
        // next line, the length is 0 and the packet is seven bytes.
        byte[] expected = {0x24, 0x01, 0x06, 0x00, 0x09, 0, 0, 0, 0, 0, 0, 0, 77, 0x01, (byte) 0xC1, 0x78};
        assertArrayEquals(expected, PacketFactory.createDetailsPacket(77L, (byte) 1).getBytes());
        assertArrayEquals(new byte[]{0x24, 0x01, 0x0C, 0, 0, (byte) 0xB9, (byte) 0xFD}, new Packet((byte) 1, (byte) 12).getBytes());
    }

    @Test
    public void routeRequestCarriesStartEndAndId() {
        byte[] bytes = PacketFactory.createRoutePacket(1L, 2L, 3L).getBytes();
        // The five-byte header comes before the data, and the three longs take 24 bytes, so the
        // data is bytes 5 to 28.
        byte[] data = java.util.Arrays.copyOfRange(bytes, 5, 29);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 3}, data);
    }

    @Test
    public void builtPacketTakesNoMoreData() {
        Packet packet = PacketFactory.createGroupsPacket();
        assertThrows(PacketException.class, () -> packet.writeByte((byte) 1));
        assertThrows(PacketException.class, () -> packet.setCommand((byte) 5));
    }
}
