// Stand-in for JSR-75 javax.microedition.pim.PIM (not served by MicroEmulator 2.0.4). Only the
// members the project calls; the constants have the JSR-75 values.
// getInstance() returns the implementation in use: every PIM that is constructed registers itself
// (on Android the port constructs AndroidPIMImpl). On the desktop, when none is registered and the
// system property lightpilot.contacts names a file, a ContactsFilePIM over that file is made;
// without a file it serves an empty contact book (as the spec has it, getInstance() never gives null).
package javax.microedition.pim;

public abstract class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int EVENT_LIST = 2;

	public static final int READ_ONLY = 1;
	public static final int READ_WRITE = 3;

	/** System property naming the desktop contacts file (format in ContactsFilePIM). */
	public static final String CONTACTS_PROPERTY = "lightpilot.contacts";

	private static PIM instance;

	protected PIM() {
		synchronized (PIM.class) {
			instance = this;
		}
	}

	public static synchronized PIM getInstance() {
		if (instance == null) {
			String path = System.getProperty(CONTACTS_PROPERTY);
			new ContactsFilePIM(path != null && new java.io.File(path).isFile() ? path : null);
		}
		return instance;
	}

	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
