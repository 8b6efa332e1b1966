/*
 * Pairs a short code with its text; there are no setters, so both values are fixed at
 * construction.
 */
package ge.casatrade.gpscontrol.app.events;

public class CodedText {

    private short code;

    private String text;

    public CodedText(short code, String text) {
        this.code = code;
        this.text = text;
    }

    public short getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
