// Part of the JSR-75 stand-in (javax.microedition.pim is not served by MicroEmulator 2.0.4): the
// desktop's contact book in place of the phone's, read from the file named by the system property
// lightpilot.contacts; without such a file, an empty contact book.
//
// File format (UTF-8), one phone number a line: "name;number;type", where type is the JSR-75
// attribute value of the number (e.g. 16 mobile, 8 home, 512 work, 4 fax, 64 pager, 32 other,
// 0 none). Lines with the same name make one contact with several numbers, in file order. Blank
// lines are skipped. Like the Android implementation it serves only the contact list in READ_ONLY
// mode, and reads the file afresh on each open. The list is the project's own AndroidContactList
// of AndroidContact objects (they use no Android class).
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.pelbelix.android.util.AndroidContact;
import org.pelbelix.android.util.AndroidContactList;

class ContactsFilePIM extends PIM {

	private final String path;

	ContactsFilePIM(String path) {
		this.path = path;
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType != CONTACT_LIST) {
			throw new PIMException("Only the contact list is supported");
		}
		if (mode != READ_ONLY) {
			throw new PIMException("Only READ_ONLY mode is supported");
		}
		Vector items = new Vector();
		Hashtable byName = new Hashtable();
		int lineNo = 0;
		if (path == null) {
			return new AndroidContactList("default", items);
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					lineNo++;
					if (line.trim().length() == 0) {
						continue;
					}
					int a = line.indexOf(';');
					int b = line.indexOf(';', a + 1);
					if (a < 0 || b < 0) {
						throw new PIMException(path + ":" + lineNo + ": expected name;number;type");
					}
					String name = line.substring(0, a).trim();
					String number = line.substring(a + 1, b).trim();
					int type = Integer.parseInt(line.substring(b + 1).trim());
					AndroidContact contact = (AndroidContact) byName.get(name);
					if (contact == null) {
						contact = new AndroidContact();
						contact.addString(Contact.FORMATTED_NAME, 0, name);
						byName.put(name, contact);
						items.addElement(contact);
					}
					contact.addString(Contact.TEL, type, number);
				}
			} finally {
				in.close();
			}
		} catch (NumberFormatException e) {
			throw new PIMException(path + ":" + lineNo + ": type is not a number");
		} catch (IOException e) {
			throw new PIMException("Cannot read " + path + ": " + e.getMessage());
		}
		return new AndroidContactList("default", items);
	}
}
