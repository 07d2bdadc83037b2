/*
 * Picks the bundled splash or background image whose size lies closest to a given screen size,
 * measured as the sum of the width and height differences. Each finder remembers the last size it
 * searched for in static fields, and when called again with the same size it skips the search and
 * returns the cached path.
 */
package se.pridatra.lp.util;

public class ScreenImage {
	
	private static int lastWidth = 0;
	private static int lastHeight = 0;
	private static String splashPath = null;
	
	private static int lastBgWidth = 0;
	private static int lastBgHeight = 0;
	private static String backgroundPath = null;
	private static String extraPath = null;

	public String path;
	public int width;
	public int height;
	
	public ScreenImage(String path, int width, int height) {
		this.path = path;
		this.width = width;
		this.height = height;
	}
	
	static ScreenImage[] splashSizes = new ScreenImage[] {
		new ScreenImage("/splash_240x320.png", 240, 320),
		new ScreenImage("/splash_320x240.png", 320, 240)
	};
	
	static ScreenImage[] backgroundSizes = new ScreenImage[] {
		new ScreenImage("/background_240x320.png", 240, 320),
		new ScreenImage("/background_320x240.png", 320, 240)
	};
	
	static ScreenImage[] extraSizes = new ScreenImage[0];
	
	public static String findSplash(int width, int height) {
		if (lastWidth != width || lastHeight != height) {
			lastWidth = width;
			lastHeight = height;
			// Ties keep the earlier entry because the test is strictly less than; a 360x640 screen
			// is 440 from both sizes and gets the portrait image.
			int minDist = 1000000;
			for (int i = 0; i < splashSizes.length; i++) {
				ScreenImage si = splashSizes[i];
				int dist = Math.abs(si.width - width) + Math.abs(si.height - height);
				if (dist < minDist) {
					minDist = dist;
					splashPath = si.path;
				}
			}
		}
		return splashPath;
	}
	
	public static String findBackground(int width, int height, boolean checkExtra) {
		if (lastBgWidth != width || lastBgHeight != height) {
			lastBgWidth = width;
			lastBgHeight = height;
			int minDist = 1000000;
			for (int i = 0; i < backgroundSizes.length; i++) {
				ScreenImage si = backgroundSizes[i];
				int dist = Math.abs(si.width - width) + Math.abs(si.height - height);
				if (dist < minDist) {
					minDist = dist;
					backgroundPath = si.path;
				}
			}
			// While extraSizes is empty extraPath stays null, so findBackground returns the
			// nearest standard background even when checkExtra is set.
			int minBoost = 1000000;
			for (int i = 0; i < extraSizes.length; i++) {
				ScreenImage si = extraSizes[i];
				int dist = Math.abs(si.width - width) + Math.abs(si.height - height);
				if (dist < minBoost) {
					minBoost = dist;
					extraPath = si.path;
				}
			}
		}
		
		if (checkExtra && extraPath != null) {
			return extraPath;
		}
		return backgroundPath;
	}
}
