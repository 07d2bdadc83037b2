/*
 * Background thread that, until Lightpilot.destroyed is set, wakes on the worker thread's monitor
 * every 700 ms or when notified, and keeps the display backlight flashing while
 * Lightpilot.shouldFlashBacklight() holds.
 */
package se.pridatra.lightpilot;

import javax.microedition.lcdui.Display;

class BacklightFlasher extends Thread
{
	private final Lightpilot owner;
	
	Display display;
	
	private BacklightFlasher(Lightpilot owner) {
        this.owner = owner;
		display = Lightpilot.instance.display;
	}
	
	// Package entry point to the private constructor; the second argument is unused
	BacklightFlasher(Lightpilot lightpilot, UpdateThread unused) {
		this(lightpilot);
	}
	
	@Override
	public void run() {
		setPriority(Thread.MAX_PRIORITY);
		
		boolean flashing = false;
		
		try {
			while (!Lightpilot.destroyed) {
				synchronized (Lightpilot.getWorkerThread()) {
					// The 700 ms wait is shorter than the 800 ms flash, so repeated calls keep the
					// light on without gaps.
					Lightpilot.getWorkerThread().wait(700);
				}
				if (Lightpilot.shouldFlashBacklight()) {
					display.flashBacklight(800);
					flashing = true;
				}
				else {
					if (flashing) {
						display.flashBacklight(0);
						flashing = false;
					}
				}
			}
		}
		catch (InterruptedException ignore) {}
	}
}
