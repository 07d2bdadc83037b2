/*
 * Holds an image with the time it was created or last touched, in milliseconds.
 */
package se.pridatra.lp.util;

import javax.microedition.lcdui.Image;

class CachedImage {
	
	Image image = null;
	long timestamp = 0L;
	
	CachedImage(Image image) {
		this.image = image;
		this.timestamp = System.currentTimeMillis();
	}
	
	void touch() {
		this.timestamp = System.currentTimeMillis();
	}

}
