/*
 * Empty class with no fields or methods; an instance carries only its type.
 */
package ge.casatrade.gpscontrol.app.events;

public class PlaceholderModel{
}
