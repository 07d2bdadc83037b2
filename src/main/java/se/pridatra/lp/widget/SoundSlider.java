/*
 * Implements a horizontal slider between two speaker icons whose 0 to 100 value is stored in
 * Settings.brightness and written only through setVolume, which clamps it. Pressing the knob
 * starts a drag that maps finger travel to a value relative to the value at press time. Pressing
 * left or right of the knob, or sending the left/right actions, steps the value by 10. zoneOf,
 * hitsSlider and paint all place the knob with the same formula, so they must change together.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;

public class SoundSlider extends BaseWidget {
	private String label;
	private byte savedVolume;
	private int pressX;
	private boolean dragging = false;
	private int sliderWidth;
	private int sliderHeight;

	public SoundSlider(Screen screen, String label) {
		super(screen);
		setLabel(label);
		Image img = AppUtil.loadImage("/soundSliderSelected.png");
		sliderWidth  = img.getWidth();
		sliderHeight = img.getHeight();
	}
	private int zoneOf(int x) {
		// The knob travels over the bar width (width minus 60) less 83% of the knob image,
		// starting 30 px in and shifted left by 17% of its width. With width 260, knob 40 and
		// value 50, the zone is 167 and sliderX is 30+83-6 = 107.
		int zoneSize = (width - 44 - 16 - sliderWidth * 83 /100);
		int off = 30;
		int sliderScroll = (int)(zoneSize*(Settings.brightness/100f));
		int sliderX = off + sliderScroll - sliderWidth * 17/100;
		// Returns -1 left of the knob, 1 right of it and 0 on it; a point exactly on the left edge
		// counts as left.
		return x <= sliderX ? -1 : x >= sliderX + sliderWidth ? 1 : 0;
	}
	private boolean hitsSlider(int x, int y) {
		int zoneSize = (width - 44 - 16 - sliderWidth * 83 /100);
		int off = 30;
		int sliderScroll = (int)(zoneSize*(Settings.brightness/100f));
		int sliderX = off + sliderScroll - sliderWidth * 17/100;
		return x >= sliderX && x <= sliderX + sliderWidth && y >= 0 && y <= sliderHeight;
	}
	public void setVolume(int v) {
		// Out-of-range values clamp to 0 or 100 before the byte cast.
		Settings.brightness = (byte) (v < 0 ? 0 : v > 100 ? 100 : v);
	}
	// type: 0 pressed, 1 dragged, 2 released
	@Override
	public void onEvent(int x, int y, int type) {
		int barWidth = width - 44 - 16;
		boolean hadFocus = this.focused;
		if(!this.focused) {
			// An unfocused slider takes focus on any event and then still handles the event.
			screen.setActiveWidget(this);
			requestRepaint();
		}
		if(type == 0) {
			AppUtil.noOp();
			if(hitsSlider(x, y)) {
				dragging = true;
				pressX = x;
				savedVolume = Settings.brightness;
			}
			else if(zoneOf(x) > 0) {
				setVolume(Settings.brightness+10);
				requestRepaint();
			}
			else if(zoneOf(x) < 0) {
				setVolume(Settings.brightness-10);
				requestRepaint();
			}
		}
		else if(type == 1) {
			if(dragging) {
				// Finger travel over the knob's travel length, times 100, is added to the value at
				// press; with travel 167 px and 50 px moved from value 20, the result is 20+29 =
				// 49.
				setVolume((int)(100*(x - pressX)/(float)(barWidth - sliderWidth * 83 /100) + savedVolume));
				requestRepaint();
			}
		}
		else if(type == 2) {
			dragging = false;
		}
		else if(!hadFocus){
			requestRepaint();
		}
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	public void paint(Graphics g, int xpos, int ypos) {
		boolean selected = this.focused && screen.isActive() && (screen.isFocusVisible() || this.highlighted);
		// The 22 px icons are centred on the knob's vertical centre.
		int iy = (sliderHeight/2+ypos-11); // icon y
		int barWidth = width - 44 - 16;
		
		g.setColor(Theme.activePalette[3]);

		if(selected) {
			AppUtil.drawPaletteBox(g, xpos, ypos, width, height, 69, 70);
			g.setColor(Theme.activePalette[47]);
		}
		// No sound icon
		AppUtil.drawIcon(g, xpos + 8, iy, "soundNoSound_22x22", 20);
		// loud sound icon
		AppUtil.drawIcon(g, xpos + width - 8, iy, "soundLoudSound_22x22", 24);
		// progress up, progress lower
		int volPos = (int)(((barWidth - 17)*Settings.brightness)*1f/100f);
		int offset = 8 + 22;// is icon width
		g.setColor(Theme.activePalette[272]); // default progress up

		// Rounded end and filled bar of the progress line
		g.fillArc(offset + xpos + 9, iy + 11 - 7/2, 7, 7, 0, 360);
		g.fillRect(offset + xpos + 9 + 7/2, iy + 11 - 7/2, volPos - 7/2 - 9, 7);
		
		g.setColor(Theme.activePalette[273]); // default progress lower
		g.fillArc(offset + xpos + barWidth - 9 - 7, iy + 11 - 7/2, 7, 7, 0, 360);
		g.fillRect(offset + xpos  + volPos, iy + 11 - 7/2, barWidth - volPos - 7/2 - 9, 7);

		AppUtil.drawIcon(g, xpos + 8 + 11, iy, "soundProgressbarLeft_22x22", 20);
		// The middle tiles are clipped to the bar interior between the end tiles, and the original
		// horizontal clip is restored afterwards.
		int ox = g.getClipX(), ow = g.getClipWidth();
		g.clipRect(xpos + 8 + 11 + 22, g.getClipY(), barWidth - 22, g.getClipHeight());
		int i, iw = barWidth/22;
		for(i = 0; i < iw; i++) {
			AppUtil.drawIcon(g, xpos + 8 + 11 + (i+1)*22, iy, "soundProgressbarMiddle_22x22", 20);
		}
		g.setClip(ox, g.getClipY(), ow, g.getClipHeight());
		AppUtil.drawIcon(g, xpos + 8 + 11 + barWidth, iy, "soundProgressbarRight_22x22", 20);
		
		// slider
		if(selected) {
			// The knob x uses the same formula as zoneOf, shifted by xpos.
			AppUtil.drawIcon(g, (int)((barWidth-sliderWidth * 83 /100)*(Settings.brightness/100f)) + offset + xpos - sliderWidth * 17/100, ypos, "soundSliderSelected", 20);
		}
		else {
			AppUtil.drawIcon(g, (int)((barWidth-sliderWidth * 83 /100)*(Settings.brightness/100f)) + offset + xpos - sliderWidth * 17/100, ypos, "soundSlider", 20);
		}
		if(this.label != null) {
			g.setColor(Theme.activePalette[101]);
			// The label is drawn one small-font line above the widget top.
			int ty = ypos - Screen.smallFont.lineHeight;
			// set text x according to layout
			if(Settings.getLanguage().rightToLeft) {
				int tx = xpos + width - Screen.smallFont.getTextWidth(this.label) - 8;
				Screen.smallFont.drawPlainText(g, this.label, tx, ty);
			}
			else {
				Screen.smallFont.drawPlainText(g, this.label, xpos + 8, ty);
			}
		}
	}
	@Override
	public boolean handleAction(int action, boolean hasRequested) {
		switch(action) {
			// Actions 2 and 268435209 step the value down by 10; 5 and 268435208 step it up.
			case 2:
			case 268435209:
				setVolume(Settings.brightness-10);
				requestRepaint();
				return true;
			case 5:
			case 268435208:
				setVolume(Settings.brightness+10);
				requestRepaint();
				return true;
			default:
				break;
		}
		return false;
	}
	public int getSliderHeight() {
		return sliderHeight;
	}
}
