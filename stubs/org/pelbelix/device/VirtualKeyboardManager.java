// Stand-in for the Android fork's org.pelbelix.device.VirtualKeyboardManager (it showed and hid
// the phone's on-screen keyboard; not in MicroEmulator 2.0.4). The desktop has a real keyboard, so
// it does nothing here.
package org.pelbelix.device;

public class VirtualKeyboardManager {

	public VirtualKeyboardManager() {
	}

	/** Would show (true) or hide (false) the on-screen keyboard; nothing to do on the desktop. */
	public void controlVirtualKeyboard(boolean show) {
	}
}
