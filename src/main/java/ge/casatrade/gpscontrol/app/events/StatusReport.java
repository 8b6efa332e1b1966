/*
 * Immutable result holding a status code, a token, and billing and code flags. Status, token and
 * billing have getters, while the code flag shows up only in toString.
 */
package ge.casatrade.gpscontrol.app.events;

public class StatusReport {

    private final int status;

    private final String token;

    private final boolean billingEnabled;

    private final boolean codeEnabled;

    public StatusReport(int status, String token, boolean billingEnabled, boolean codeEnabled) {
        this.status = status;
        this.token = token;
        this.billingEnabled = billingEnabled;
        this.codeEnabled = codeEnabled;
    }

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public boolean isBillingEnabled() {
        return billingEnabled;
    }

    @Override
    public String toString(){
        // Each field goes on its own labelled line ending in a newline, and a null token prints as
        // "null".
        String info = "STATUS: " + status + "\n";
        info += "TOKEN: " + token + "\n";
        info += "HAS BILLING: " + billingEnabled + "\n";
        info += "HAS CODE: " + codeEnabled + "\n";
        return info;
    }
}
