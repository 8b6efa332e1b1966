/*
 * Mutable holder of one text in two languages, read and written through bean-style accessors. The
 * no-argument constructor leaves every field null until a setter runs.
 */
package ge.casatrade.gpscontrol.app.events;

/**
 * One text in English and in Georgian, as the onboarding pages show it. The third constructor
 * argument is a further text that no caller reads; StartActivity passes an empty string.
 */
public class BilingualText {

    private String english;

    private String georgian;

    private String other;

    public BilingualText() {
    }

    /**
     * Stores the three arguments as given, nulls included.
     */
    public BilingualText(String english, String georgian, String other) {
        this.english = english;
        this.georgian = georgian;
        this.other = other;
    }

    public String getEnglish() {
        return english;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public String getGeorgian() {
        return georgian;
    }

    public void setGeorgian(String georgian) {
        this.georgian = georgian;
    }
}
