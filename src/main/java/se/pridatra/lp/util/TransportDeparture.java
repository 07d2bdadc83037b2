/*
 * Holds one public transport departure with its destination, times, stop location, line and note.
 * It draws the transport type as an icon and formats the departure as a time of day.
 */
package se.pridatra.lp.util;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class TransportDeparture {
    /**
     * Each transport type is a single bit mapped to its own icon. Other values, including combined
     * bits such as 6, fall back to the bus icon.
     */
    public void paint(Graphics g, int x, int y, int frame) {
        String icon;
        switch (transportType) {
            case 2:
                icon = "ptBus_22x22";
                break;
            case 4:
                icon = "ptTram_22x22";
                break;
            case 8:
                icon = "ptSubway_22x22";
                break;
            case 16:
                icon = "ptTrain_22x22";
                break;
            case 32:
                icon = "ptFerry_22x22";
                break;
            case 64:
                icon = "ptPlane_22x22";
                break;
            case 1:
                icon = "iPedestrian_22x22";
                break;
            default:
                icon = "ptBus_22x22";
        }
        AppUtil.drawIcon(g, x, y, icon, frame);
    }
    public String destination;
    public Date arrival;
    public Date departure;
    public GeoPoint location;
    public byte transportType;
    public String lineName;
    /**
     * Formats only the clock time of the departure, through a calendar in the default time zone.
     */
    public String formatDeparture() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(departure);
        return AppUtil.formatTime(cal);
    }
    public String note;
}
