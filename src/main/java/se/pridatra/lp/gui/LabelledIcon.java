/*
 * Pairs a label string with an image for a PoiDetailScreen; the constructor sets both once and the
 * getters return them unchanged, while owner is kept but not read here.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Image;

class LabelledIcon {

    private final PoiDetailScreen owner;

    private String label;

    private Image icon;

    public LabelledIcon(final PoiDetailScreen pPoiDetailScreen, final String pString, final Image pImage) {
        owner = pPoiDetailScreen;
        label = pString;
        icon = pImage;
    }

    public String getLabel() {
        return this.label;
    }

    public Image getIcon() {
        return this.icon;
    }

}
