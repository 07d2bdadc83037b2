// Stand-in for JSR-75 javax.microedition.pim.PIMException (the PIM API is not served by
// MicroEmulator 2.0.4). Only the message constructor is used.
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException(String detailMessage) {
		super(detailMessage);
	}
}
