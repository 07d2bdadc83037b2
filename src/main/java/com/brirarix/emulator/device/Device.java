/*
 * Extends DeviceImpl with a device whose two init overloads pass their arguments straight to the
 * superclass, while the UI factory and every manager accessor return null and setting an intent
 * listener has no effect.
 */
package com.brirarix.emulator.device;

import com.barteo.emulator.EmulatorContext;

import org.pelbelix.device.IntentListener;
import org.pelbelix.device.LocationManager;
import org.pelbelix.device.MessagingManager;
import org.pelbelix.device.PowerManager;
import org.pelbelix.device.SoundManager;
import org.pelbelix.device.VirtualKeyboardManager;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.ui.UIFactory;

public class Device extends DeviceImpl {

	public Device() {
	}

	public void init(EmulatorContext eContext)  {
		super.init(eContext);
	}

	/**
	 * The resource name is passed on unchanged, so DeviceImpl does all the configuration.
	 */
	public void init(EmulatorContext eContext, String configResource)  {
		super.init(eContext, configResource);
	}

	public UIFactory getUIFactory() {
		return null;
	}

	public LocationManager getLocationManager() {
		return null;
	}

	public SoundManager getSoundManager() {
		return null;
	}

	public MessagingManager getMessagingManager() {
		return null;
	}
	
	public PowerManager getPowerManager() {
		return null;
	}
	
	public VirtualKeyboardManager getVirtualKeyboardManager() {
		return null;
	}

	/**
	 * The listener is not stored, so this class never calls it.
	 */
	public void setIntentListener(IntentListener intentListener)
	{
	}
}
