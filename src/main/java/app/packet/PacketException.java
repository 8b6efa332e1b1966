/*
 * Unchecked, as an IllegalArgumentException, for misuse of Packet such as writing after build.
 */
package app.packet;

@SuppressWarnings("serial")
public class PacketException extends IllegalArgumentException
{
    public PacketException(String message)
    {
        super(message);
    }
}
