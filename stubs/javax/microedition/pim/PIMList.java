// Stand-in for JSR-75 javax.microedition.pim.PIMList (not served by MicroEmulator 2.0.4). Only the
// members the project calls.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	void close() throws PIMException;
}
