/*
 * Draws a splash image chosen for the canvas size and loads it on the first paint. The image field
 * is static, so it stays loaded for all instances until clearSplash drops it. If loading fails it
 * stays null, and the next paint tries again.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.ScreenImage;

/**
 * UI screen to show splash screen.
 */
public class SplashCanvas extends Canvas {

	/** The splash image */
	private static Image splashImage = null;

	/**
	 * Constructor
	 */
	public SplashCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Unload image when shutting down 
	 */
	public void clearSplash() {
		splashImage = null;
	}

	@Override
	public void paint(Graphics g) {
		try {
			int h = this.getHeight();
			int w = this.getWidth();
			if (splashImage == null) {
				synchronized (Lightpilot.settingsLock) {
					String splashName = ScreenImage.findSplash(w, h);
					Lightpilot.logMessage("splash " + w + "x" + h);
					try {
						splashImage = Image.createImage(splashName);
					} catch (IOException ioex) {
						splashImage = null;
					}
				}
			}
			if (splashImage != null) {
				int x = (w - splashImage.getWidth()) / 2;
				// Centres the image vertically unless it is taller than the canvas, in which case
				// its bottom is aligned with the bottom of the canvas: with h 320 and an image of
				// 400, the values are -40 and -80, so y is -80.
				int y = Math.min((h - splashImage.getHeight()) / 2,
						h - splashImage.getHeight());
				g.drawImage(splashImage, x, y, 0);
			}
		} catch (Exception ex) {
			Lightpilot.logError("splash", ex);
		}
	}
}
