/*
 * Adds a fixed header to the base app.packet.Packet. The constructor calls init, then writes the
 * start byte and the protocol version as a header byte, and then sets the command, in that order.
 */
package ge.casatrade.gpscontrol.app.packet;

public class Packet extends app.packet.Packet {

    public Packet(byte protoVersion, byte command) {
        super();
        this.init();
        this.writeHeader(protoVersion);
        this.setCommand(command);
    }

    private void writeHeader(byte version){
        super.writeStartByte();
        super.addHeaderByte(version);
    }


}
