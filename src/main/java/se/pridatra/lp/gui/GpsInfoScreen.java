/*
 * Shows GPS provider state, the current fix and trip statistics, and keeps a queue of positions
 * reported to the server. addPosition pairs each point with a heading and submits the whole queue
 * when no request is running; pendingSaves remembers how many head entries were sent, onStatus
 * drops that many and onResult only resets the count. The queue is written to record 10 after each
 * request and read back in the constructor. paintContent places the buttons and text on every
 * paint, so layout does nothing, and processKey watches for a keypad sequence that sets the
 * reporting interval.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.GpsPoint;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.TextWidget;

/** The screen that shows GPS status.
 *  It also queues positions that are reported to the server.
 */
public class GpsInfoScreen extends TitledScreen {
    // Text label left part width
    private static int labelWidth=0;
    /**
     * labelWidth and labelFont are static so the static drawInfo can use them; labelWidth is
     * assigned only in the constructor.
     */
    private static FontHelper labelFont=Screen.bodyFont;

    /**
     * Widest of the speed, heading and accuracy labels plus 8; paintContent starts values at this
     * x when they fit on the label line.
     */
    private int valueColumnWidth=0;

    // Provider status commands
    private TextWidget noFixButton=null;
    private TextWidget statusButton=null;

    // Reset button
    private TextWidget reportButton=null;

    // Reporting interval being entered with the keypad
    private long lastFixTime=0;

    // PIN code for changing refresh interval from GPS screen
    private int[] pinDigits={'1','3','7','9'};
    /**
     * 0 to 3 count matched PIN digits, 4 to 6 are the three interval digits, 7 means the sequence
     * is done; a wrong digit or any other key resets it to 0.
     */
    private int pinPosition=0;
    /**
     * Each element is an Object[] of a GpsPoint and an Integer heading; every change to it is
     * synchronized on this Vector.
     */
    private Vector reportPositions=new Vector();
    /**
     * How many entries at the head of reportPositions the running request sent; 0 means no request
     * is in flight.
     */
    private int pendingSaves=0;

    private Vector positionHistory=new Vector();

    /** Creates the screen. Creates labels and calculates layout. */
    public GpsInfoScreen(MainCanvas aHandler) {
        super(aHandler,4,5);
        autoLayout=true;
        valueColumnWidth=Math.max(valueColumnWidth,labelFont.getTextWidth(StringTable.strings[26]+':'));
        valueColumnWidth=Math.max(valueColumnWidth,labelFont.getTextWidth(StringTable.strings[615]+':'));
        valueColumnWidth=Math.max(valueColumnWidth,labelFont.getTextWidth(StringTable.strings[616]+':'));
        // Labels are measured with the ':' they are drawn with, and 8 pixels separate label and
        // value.
        valueColumnWidth+=8;

        // Full width including label text
        labelWidth=labelFont.getTextWidth(StringTable.strings[26]+':');
        labelWidth=Math.max(labelWidth,labelFont.getTextWidth(StringTable.strings[27]+':'));
        labelWidth=Math.max(labelWidth,labelFont.getTextWidth(StringTable.strings[29]+':'));
        labelWidth=Math.max(labelWidth,labelFont.getTextWidth(StringTable.strings[18]+':'));
        labelWidth=Math.max(labelWidth,labelFont.getTextWidth(StringTable.strings[19]+':'));
        labelWidth=Math.max(labelWidth,labelFont.getTextWidth(StringTable.strings[445]+':'));
        labelWidth+=8;

        // Starts with no text and command -1; onItemChanged fills in text and command from the
        // satellite count.
        noFixButton=new TextWidget(this,"",(short)-1);
        addWidget(noFixButton);

        statusButton=new TextWidget(this,StringTable.strings[171],(short)18);
        addWidget(statusButton);

        // Provider reset button
        reportButton=new TextWidget(this,StringTable.strings[587],(short)1101);
        addWidget(reportButton);

        // Record layout: a short count, then per entry a GpsPoint read with flag true and an int
        // heading, matching what savePositions writes.
        try {
            // Load pending reporting data
            byte[] data=Lightpilot.loadRecord(10);
            if (data!=null) {
                ByteArrayInputStream bais=new ByteArrayInputStream(data);
                DataInputStream dis=new DataInputStream(bais);
                short posCount=dis.readShort();
                // For each position
                for (int p=0;p<posCount;p++) {
                    // Read position and heading
                    GpsPoint pt=new GpsPoint(dis,true);
                    int dir=dis.readInt();
                    // Add position to report list
                    reportPositions.addElement(new Object[]{pt,new Integer(dir)});
                }
            }
        } catch (Exception e) {
            // Any read error drops partly read data so the queue starts empty rather than half
            // filled.
            reportPositions=new Vector();
            Lightpilot.logError("readRepPosData",e); // NON-NLS
        }

        setMessage(StringTable.strings[148],(short)0,null,(short)-1);
        setTitleOnly(StringTable.strings[31]);
    }

    public static void drawInfo(TextPanel aPanel) {
        // The returned screen is discarded; drawInfo reads the static labelWidth, which only this
        // class's constructor assigns.
        Lightpilot.getScreen(5);

        // Status
        int routeCount=Settings.sessionCount;
        int distance=GpsTracker.getDistance();
        int time=GpsTracker.getTripSeconds();
        String timeText=AppUtil.formatDuration(time,true,0);

        String statusMessage=StringTable.strings[57];
        // A zero trip time gives speed 0 instead of dividing by zero; e.g. distance 1000 and time
        // 100 give 1000*36/100 = 360.
        int speed=(time==0?0:distance*36/time);
        if (!Settings.logEnabled) {
            statusMessage=StringTable.strings[443];
        } else if (Settings.debugMode) {
            statusMessage=StringTable.strings[444];
        }

        String distanceLabel=StringTable.strings[19]+':';
        String timeLabel=StringTable.strings[18]+':';
        String selectedLabel=StringTable.strings[445]+':';
        String speedLabel=StringTable.strings[27]+':';
        String sessionLabel=StringTable.strings[29]+':';
        String queueLabel=StringTable.strings[624]+':';
        String distanceText=AppUtil.formatDistanceUnit(distance,false);
        // Shows Settings.selectedIndex; its row and width only count when it is not -1.
        String routeCountText=Integer.toString(Settings.selectedIndex);
        String speedText=AppUtil.formatSpeedDecimal(speed,true,true);
        String sessionText=AppUtil.formatSpeedDecimal(routeCount,true,true);
        // Error and retry counts are summed and shown only when the sum is above 0.
        String queueText=AppUtil.formatDuration(Settings.errorCount+Settings.retryCount,true,0);

        // Calculate the needed width
        int maxWidth=Math.max(Screen.bodyFont.getTextWidth(distanceText),0);
        maxWidth=Math.max(Screen.bodyFont.getTextWidth(timeText),maxWidth);
        if (Settings.selectedIndex!=-1) {
            maxWidth=Math.max(Screen.bodyFont.getTextWidth(routeCountText),maxWidth);
        }
        if (speed!=-1) {
            maxWidth=Math.max(Screen.bodyFont.getTextWidth(speedText),maxWidth);
        }
        maxWidth=Math.max(Screen.bodyFont.getTextWidth(sessionText),maxWidth);
        if (Settings.errorCount+Settings.retryCount>0) {
            maxWidth=Math.max(Screen.bodyFont.getTextWidth(queueText),maxWidth);
        }
        // Make one column or two aligned columns?
        boolean wontFit=labelWidth>(aPanel.getWidth()-4-maxWidth);

        aPanel.addSpace(4);
        aPanel.addParagraph(statusMessage,true);
        aPanel.addStyledText(distanceLabel,labelFont,4,wontFit);
        aPanel.addStyledText(distanceText,Screen.bodyFont,wontFit?12:labelWidth,true);
        aPanel.addStyledText(timeLabel,labelFont,4,wontFit);
        aPanel.addStyledText(timeText,Screen.bodyFont,wontFit?12:labelWidth,true);
        if (Settings.selectedIndex!=-1) {
            aPanel.addStyledText(selectedLabel,labelFont,4,wontFit);
            aPanel.addStyledText(routeCountText,Screen.bodyFont,wontFit?12:labelWidth,true);
        }
        aPanel.addSpace(4);
        if (speed!=-1) {
            aPanel.addStyledText(speedLabel,labelFont,4,wontFit);
            aPanel.addStyledText(speedText,Screen.bodyFont,wontFit?12:labelWidth,true);
        }

        // Session statistics
        aPanel.addStyledText(sessionLabel,labelFont,4,wontFit);
        aPanel.addStyledText(sessionText,Screen.bodyFont,wontFit?12:labelWidth,true);

        // Server error statistics
        if (Settings.errorCount+Settings.retryCount>0) {
            aPanel.addSpace(4);
            aPanel.addStyledText(queueLabel,labelFont,4,wontFit);
            aPanel.addStyledText(queueText,Screen.bodyFont,wontFit?12:labelWidth,true);
        }
    }

    private void savePositions() {
        try {
            // Save pending report data
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            DataOutputStream dos=new DataOutputStream(baos);
            int posCount=reportPositions.size();
            // Written as a short; addPosition keeps the queue at no more than 26 entries.
            dos.writeShort(posCount);
            for (int p=0;p<posCount;p++) {
                Object obj[]=(Object[])reportPositions.elementAt(p);
                GpsPoint pt=(GpsPoint)obj[0];
                int heading=((Integer)obj[1]).intValue();
                pt.writeTo(dos,true);
                dos.writeInt(heading);
            }
            Lightpilot.saveRecord(10,baos.toByteArray(),true);
        } catch (Exception e) {
            Lightpilot.logError("saveRepPosData",e); // NON-NLS
        }
    }

    @Override
    public void onItemChanged(int aIndex) {
        // Reset PIN counter
        pinPosition=0;

        GpsTracker tracker=Lightpilot.gpsTracker;

        if (tracker.isProviderReady()) {
            String statusText;
            // A ready provider enables the button, with text chosen by whether a provider name is
            // reported.
            boolean hasProvider=(tracker.getProviderName()!=null);
            if (hasProvider) {
                statusText=StringTable.strings[206];
            } else {
                statusText=StringTable.strings[205];
            }
            if (statusButton!=null) {
                statusButton.enabled=true;
                statusButton.setText(statusText);
            }
        } else {
            if (statusButton!=null) {
                statusButton.enabled=false;
            }
        }
        // Count 2 gives text 220 and command 97, count 1 gives text 221 and command 98; any other
        // value disables the button.
        int bt=tracker.getSatelliteCount();
        String btText=null;
        int btState;
        if (bt==2) {
            btText=StringTable.strings[220];
            btState=97;
        } else if (bt==1) {
            btText=StringTable.strings[221];
            btState=98;
        } else {
            btState=0;
        }
        if (btText!=null) {
            noFixButton.enabled=true;
            noFixButton.setText(btText);
            noFixButton.setCommandId((short)btState);
        } else {
            noFixButton.enabled=false;
        }
        requestRepaint(false);
    }

    @Override
    public void onResult(Request aRequest,int aError,int aCount,Object aResults) {
        // The entries stay queued; with pendingSaves back at 0 the next addPosition submits them
        // again together with the new point.
        synchronized (reportPositions) {
            // Reset the pending count, the positions stay queued
            pendingSaves=0;
            savePositions();
        }
    }

    @Override
    public void onStatus(Request aRequest,int aError,Object aInfo) {
        synchronized (reportPositions) {
            // Remove the positions that were sent
            for (int n=0;n<pendingSaves;n++) {
                // Sent entries are the first pendingSaves ones, so they are removed from the head
                // one by one.
                reportPositions.removeElementAt(0);
            }
            pendingSaves=0;
            savePositions();
        }
    }

    /** Adds a position to the reporting queue.
     * @param pt the position to send to the server
     * @param dir the current heading
     */
    public void addPosition(GpsPoint pt,int dir) {
        // The size check runs before adding, so the queue reaches at most 26 entries. The whole
        // Vector is submitted only when pendingSaves is 0, and pendingSaves then becomes its size,
        // so later points wait for the next round.
        synchronized (reportPositions) {
            // Pair point and heading
            Object obj[]={pt,new Integer(dir)};
            // If list is full, discard oldest record
            if (reportPositions.size()>25) {
                // While a request runs, keep pendingSaves covering only the entries it sent
                reportPositions.removeElementAt(pendingSaves==1?1:0);
                // With one entry in flight, index 1 is removed so the sent entry stays at the
                // head; with more, a sent head entry is removed and the count drops to match. E.g.
                // 26 queued with 5 pending: index 0 goes, pendingSaves becomes 4, the new point
                // makes 26 again, and onStatus later removes 4.
                if (pendingSaves>1) {
                    pendingSaves--;
                }
            }
            // Add point to the list
            reportPositions.addElement(obj);

            // If no other request is running
            if (pendingSaves==0) {
                // Send positions to server
                Request.submit(reportPositions,this);
                // Save number of submitted positions (acknowledged when request finished)
                pendingSaves=reportPositions.size();
            }
        }
    }

    @Override
    public void onCommand(short aId,Object aData) {
        GpsTracker tracker=Lightpilot.gpsTracker;

        switch (aId) {
            case 0:
                Lightpilot.popNavigation();
                break;

            case 22:
                processKey(8,false);
                break;

            case 97:
                // Command 97 sets provider mode 1 and 98 sets mode 2; onItemChanged then re-reads
                // the satellite count so the button text and command follow.
                tracker.provider.setMode(1);
                onItemChanged(1);
                requestRepaint(false);
                break;
            case 98:
                tracker.provider.setMode(2);
                onItemChanged(1);
                requestRepaint(false);
                break;
            case 1101:
                Lightpilot.gpsTracker.provider.restartProvider();
                requestRepaint(false);
                break;
            case 18:
                // The GPS source button opens the source list
                Lightpilot.navigateTo(16,false);
                break;
            default:
                super.onCommand(aId,aData);
                break;
        }
    }

    @Override
    public boolean processKey(int aKey,boolean aRepeat) {
        // Is key a numeric key?
        if (aKey>=48&&aKey<=57&&pinPosition<=6) {
            // Numeric input state?
            if (pinPosition>3) {
                int multFactor=0;
                // Is it the first number?
                if (pinPosition==4) {
                    // The first interval digit discards any earlier value; e.g. keys '0','3','0'
                    // give 0*100000 + 3*10000 + 0*1000 = 30000.
                    lastFixTime=0;
                    multFactor=100000;
                } else if (pinPosition==5) {
                    // Ten thousands
                    multFactor=10000;
                } else if (pinPosition==6) {
                    // Thousands
                    multFactor=1000;
                }
                // Add digit to number
                lastFixTime+=(long)(multFactor*(aKey-48));
                // Last digit entered?
                if (pinPosition==6) {
                    // An all-zero entry sets the deadline to Long.MAX_VALUE; any other value is
                    // stored as entered.
                    Settings.deadline=(lastFixTime==0)?Long.MAX_VALUE:lastFixTime;
                    String statusText=AppUtil.getGpsIntervalText();
                    // The fixed English text is shown when getGpsIntervalText returns null.
                    Lightpilot.showMessage(StringTable.strings[5],statusText==null?"No position reporting":statusText,null);
                }
                pinPosition++;
            } else {
                // PIN state, check if PIN matches current digit
                if (pinDigits[pinPosition]==aKey) {
                    // pinDigits holds characters, so the comparison is against the same key codes;
                    // a mismatch restarts the PIN from its first digit.
                    pinPosition++;
                } else {
                    pinPosition=0;
                }
            }
        } else {
            pinPosition=0;
        }
        // Every key is still passed on, whatever the PIN state.
        return super.processKey(aKey,aRepeat);
    }

    @Override
    public void paintContent(Graphics g) {
        int width=getWidth();

        // Snapshot changing info
        GpsTracker tracker=Lightpilot.gpsTracker;
        GpsPoint gp=tracker.currentPosition;
        // State, provider name and position are read once so the whole paint uses one consistent
        // snapshot.
        byte intStatus=gp.state;
        String mode=tracker.getProviderName();

        g.setColor(Theme.activePalette[3]);
        TextPanel tp=new TextPanel(Screen.bodyFont,width-4);

        if (mode==null) {
            mode="-"; // NON-NLS
        }
        // Is there space for two columns?
        if (labelFont.getTextWidth(StringTable.strings[617]+':')+4+Screen.bodyFont.getTextWidth(mode)>tp.getWidth()) {
            // When label, 4-pixel gap and name exceed the panel width, the name goes on its own
            // line indented 12; otherwise it follows the label on the same line.
            tp.addStyledText(StringTable.strings[617]+": ",labelFont,0,true); // NON-NLS
            tp.addStyledText(mode,Screen.bodyFont,12,true);
        } else {
            tp.addStyledText(StringTable.strings[617]+':',labelFont,0,false);
            tp.addStyledText(mode,Screen.bodyFont,labelFont.getTextWidth(StringTable.strings[617]+':')+4,true);
        }
        // Buttons are stacked from just below the provider line.
        int y=contentTop+8+tp.computeHeight()+4;

        int buttonWidth;

        if (noFixButton.enabled) {
            // Each enabled button is at most width/2-5 wide and centered; the same height plus 4
            // is added as space to the panel so the text drawn later starts below the buttons.
            buttonWidth=noFixButton.fitWidth(width/2-4-1);
            noFixButton.setBounds((width-buttonWidth)/2,y,buttonWidth,Screen.buttonHeight);
            tp.addSpace(Screen.buttonHeight+4);
            y+=Screen.buttonHeight+4;
        }

        if (statusButton!=null&&statusButton.enabled) {
            buttonWidth=statusButton.fitWidth(width/2-4-1);
            statusButton.setBounds((width-buttonWidth)/2,y,buttonWidth,Screen.buttonHeight);
            tp.addSpace(Screen.buttonHeight+4);
            y+=Screen.buttonHeight+4;
        }
        if (reportButton!=null) {
            buttonWidth=reportButton.fitWidth(width/2-4-1);
            reportButton.setBounds((width-buttonWidth)/2,y,buttonWidth,Screen.buttonHeight);
            tp.addSpace(Screen.buttonHeight+4);
            y+=Screen.buttonHeight+4;
        }

        // Extra space
        tp.addSpace(8);

        // Do we have a valid fix?
        if (intStatus==3||intStatus==0||intStatus==4) {
            // States 3, 0 and 4 show coordinates; lat and lon share a line only when both fit with
            // the 12-pixel indent.
            String lat=gp.formatLat();
            String lon=gp.formatLon();
            // Do we have room for both latitude and longitude?
            if (Screen.bodyFont.getTextWidth(lat+", "+lon)+12>tp.getWidth()) {
                tp.addStyledText(lat,Screen.bodyFont,12,true);
                tp.addStyledText(lon,Screen.bodyFont,12,true);
            } else {
                tp.addStyledText(lat+", "+lon,Screen.bodyFont,12,true); // NON-NLS
            }

            String speedText=AppUtil.formatSpeedDecimal(gp.speed,true,true);
            String headingText;
            if (gp.course==-1) {
                headingText="?"; // NON-NLS
            } else {
                headingText=Integer.toString(gp.headingFromNorth())+"\u00b0";
            }
            int accuracy=gp.accuracy;
            int satellites=gp.satellites;
            StringBuffer accSatCountBuffer=new StringBuffer(25);
            if (accuracy!=0||satellites!=0) {
                // Accuracy 0 shows "--"; e.g. accuracy 0 with 7 satellites gives "-- (7 sat.)",
                // and 12 with 0 satellites gives "12 m".
                accSatCountBuffer.append(accuracy==0?"--":Integer.toString(accuracy)+" m"); // NON-NLS
                if (satellites!=0) {
                    accSatCountBuffer.append(" ("); //NON-NLS
                    accSatCountBuffer.append(satellites);
                    accSatCountBuffer.append(" sat.)"); //NON-NLS
                }
            }
            String accSatCount=accSatCountBuffer.toString();
            int valueWidth=Math.max(Screen.bodyFont.getTextWidth(speedText),0);
            valueWidth=Math.max(Screen.bodyFont.getTextWidth(headingText),valueWidth);
            valueWidth=Math.max(Screen.bodyFont.getTextWidth(accSatCount),valueWidth);
            // Same column rule as in drawInfo, using valueColumnWidth and the widest of speed,
            // heading and accuracy text.
            boolean wontFit=valueColumnWidth>(tp.getWidth()-4-valueWidth);

            // Display speed, heading, GPS accuracy and satellites used for fix
            tp.addSpace(4);
            if (gp.speed!=-1) {
                tp.addStyledText(StringTable.strings[26]+':',labelFont,0,wontFit);
                tp.addStyledText(speedText,Screen.bodyFont,wontFit?12:valueColumnWidth,true);
            }
            if (gp.course!=-1) {
                tp.addStyledText(StringTable.strings[615]+':',labelFont,0,wontFit);
                tp.addStyledText(headingText,Screen.bodyFont,wontFit?12:valueColumnWidth,true);
            }
            if (accuracy>0||satellites>0) {
                tp.addStyledText(StringTable.strings[616]+':',labelFont,0,wontFit);
                tp.addStyledText(accSatCount,Screen.bodyFont,wontFit?12:valueColumnWidth,true);
            }
        }

        // Status message for the current fix type
        String errorMsg=null;
        // State 2 picks string 586 when getInUseSatellites returns 1 and 613 otherwise; state 1
        // gives 612 and state 3 gives 614 below its coordinates.
        if (intStatus==2) {
            if (tracker.getInUseSatellites()==1) {
                errorMsg=StringTable.strings[586];
            } else {
                errorMsg=StringTable.strings[613];
            }
        } else if (intStatus==1) {
            errorMsg=StringTable.strings[612];
        } else if (intStatus==3) {
            errorMsg=StringTable.strings[614];
        }
        if (errorMsg!=null) {
            tp.addSpace(4);
            tp.addTextWithFont(errorMsg,Screen.bodyFont);
        }
        // Provider status text
        String connectionState=tracker.getStatus();
        if (connectionState!=null) {
            tp.addSpace(4);
            tp.addLine(connectionState);
        }
        // drawItems returns the drawn height, and contentTop+8 is added back so the result
        // measures from the top of the screen.
        contentHeight=tp.drawItems(g,4,contentTop+8-scrollOffset)+contentTop+8;
        // Fill back button text if all buttons are inactive
        if (!statusButton.enabled&&!noFixButton.enabled&&!reportButton.enabled) {
            // With all three buttons disabled the back text is set together with command 0;
            // otherwise only the message text is shown.
            setMessage(StringTable.strings[148],(short)0,null,(short)-1);
        }
        else {
            showMessage(StringTable.strings[148]);
        }
        super.paintContent(g);
    }

    @Override
    public boolean layout() {
        // Widget bounds depend on the text measured while painting, so they are set in
        // paintContent and nothing is done here.
        return true;
    }
}
