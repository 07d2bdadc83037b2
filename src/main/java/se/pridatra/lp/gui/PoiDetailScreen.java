/*
 * Shows detail text and icons for one place that are fetched over the network. showFor stores the
 * place on the shared screen 22 and navigates there. onItemChanged then clears old content and
 * starts a Request, with an alert shown while it runs. Each status reply for protocol 31 appends a
 * LabelledIcon block and rebuilds the TextPanel, and the final result for that protocol leaves the
 * screen. layout and every new block recreate the panel from the stored blocks, so the text wraps
 * to the current width.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.TextPanel;

public class PoiDetailScreen extends TitledScreen {

    private TextPanel textLayout;

    private PlaceEntry2 selectedPoint;
    private Vector blocks;    
    /**
     * The pending request; it is cleared when a status reply arrives empty or the final result
     * arrives.
     */
    private Request request = null;

    public PoiDetailScreen(MainCanvas canvas) {
        super(canvas, 7, 22);

        setMessage(StringTable.strings[148], (short) 0, null, (short) -1);
    }
    
    /**
     * Appends one block: 8 pixels of space unless it is the first block, then the wrapped text,
     * then the icon followed by space as tall as the icon. contentHeight adds 16 for the 8-pixel
     * margins above and below the panel that paintContent uses, so scrolling reaches the last
     * block.
     */
    private void addTextBlock(String text, Image icon) {
        if (textLayout.computeHeight() > 0) {
            textLayout.addSpace(8);
        }
        textLayout.addParagraph(text,true);
        textLayout.addImage(icon,1);
        textLayout.addSpace(icon.getHeight());
        
        contentHeight = contentTop +  textLayout.computeHeight()+16;
        scrollable = true;        
    }    
    
    public static void showFor(PlaceEntry2 point) {
        PoiDetailScreen screen = (PoiDetailScreen)Lightpilot.getScreen(22);
        screen.selectedPoint = point;
        Lightpilot.navigateTo(22, true);
    }    

    private void rebuildBlocks() {
                
        // A fresh panel 16 pixels narrower than the screen, filled with all stored blocks in the
        // order they arrived.
        textLayout = new TextPanel(Screen.bodyFont, getWidth()-16);
        if (blocks != null) {

            for (int i = 0; i < blocks.size(); i++) {
                LabelledIcon li = (LabelledIcon)blocks.elementAt(i);
                addTextBlock(li.getLabel(), li.getIcon());
            }            
        }
    }

    @Override
    public void onItemChanged(int newIx) {
        scrollOffset = 0;
        blocks = null;

        // The request gets the available height (screen height minus the 16 pixels of margin), the
        // body line height and the text colour.
        int height = getScreenHeight()-16;
        request = Request.create(selectedPoint.location, 5, height, Screen.bodyFont.lineHeight, Theme.activePalette[3], true, this);
        Lightpilot.createAlert(StringTable.strings[272], request);
        
        setTitleOnly(StringTable.strings[460]);
    }

    @Override
    public void onResult(Request poiRequest, int protocolId, int statusCode, Object result) {
        request = null;
        if (protocolId == 31) {
            Lightpilot.popNavigation();
        }
        super.onResult(poiRequest, protocolId, statusCode, result);
    }
    
    @Override
    public void onStatus(Request poiRequest, int protocolId, Object result) {
        if (protocolId == 31) {
            if (result != null) {               
                if (blocks == null) {
                    blocks = new Vector();
                }
                // The reply array holds the title at index 0, the description at index 2 and the
                // image at index 3; a null title keeps the current one.
                Object[] res = (Object[])result;
                String name = (String)res[0];                    
                String desc = (String)res[2];
                Image img = (Image)res[3];
                
                blocks.addElement(new LabelledIcon(this,desc,img));
                if (name != null) {
                    setTitleOnly(name);
                }

                rebuildBlocks();
                
                // While the loading alert is up, the reply closes it; otherwise a repaint is
                // enough.
                if (Lightpilot.isAlertShown()) {
                    Lightpilot.closeCurrentDialog();
                } else {
                    requestRepaint(false);
                }
            } else {                
                request = null;
            }                
        }
    }

    @Override
    public void onCommand(short commandId, Object sender) {
        if (commandId == 0) {
            Lightpilot.popNavigation();
        }
    }

    @Override
    public boolean processKey(int action, boolean repeated) {
        switch (action) {
        // Action 8 is consumed here without further effect; every other action goes to the
        // superclass.
        case 8:
            return true;
        default:
            // Not interested
            return super.processKey(action, repeated);
        }
    }

    @Override
    public void paintContent(Graphics g) {
        if (textLayout != null) {
            g.setColor(Theme.activePalette[3]);
            textLayout.drawItems(g, 8, contentTop+8-scrollOffset);
        }        
        super.paintContent(g);
    }

    @Override
    public boolean layout() {
        
        rebuildBlocks();
        
        return true;
    }
}
