/*
 * Builds a read-only contact list from the phone rows of the Android contacts provider.
 * openPIMList checks the list type and mode, then runs a managed query through the current
 * AndroidDevice, sorted by name. getColumnData folds consecutive rows with the same name into one
 * AndroidContact, which holds a formatted name and one telephone value per row. getPhoneType maps
 * each provider phone type to a contact attribute.
 */
package org.pelbelix.android.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import org.pelbelix.android.device.AndroidDevice;
import org.microemu.device.DeviceFactory;

public class AndroidPIMImpl extends PIM {

	public AndroidPIMImpl() {
		super();
	}

	public PIMItem[] fromSerialFormat(InputStream is, String enc) throws PIMException,
			UnsupportedEncodingException {
		return null;
	}

	public String[] listPIMLists(int pimListType) {
		return null;
	}

	/**
	 * Lists other than CONTACT_LIST and modes other than READ_ONLY are rejected before any query
	 * runs.
	 */
	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType != PIM.CONTACT_LIST) {
			throw new PIMException("Only contact list supported in Android Emulator");
		}
		if (mode != PIM.READ_ONLY) {
			throw new PIMException("Android emulator implementation of PIM only supports Read Only mode");
		}
		Vector items = new Vector();
		AndroidContactList contactList = null;
		String[] projection = new String[] { android.provider.Contacts.Phones._ID,
				android.provider.Contacts.Phones.NAME, android.provider.Contacts.Phones.NUMBER,
				android.provider.Contacts.Phones.TYPE };
		Uri contacts = android.provider.Contacts.Phones.CONTENT_URI;

		// Throws ClassCastException unless the current device is an AndroidDevice.
		AndroidDevice device = (AndroidDevice) DeviceFactory.getDevice();

		// Sorting by name ascending puts each person's rows next to each other, and getColumnData
		// relies on that to group them.
		Cursor managedCursor = device.doManagedQuery(contacts, projection, null, null,
				android.provider.Contacts.People.NAME + " ASC");

		this.getColumnData(managedCursor, items);
		contactList = new AndroidContactList("default", items);

		return contactList;

	}

	/**
	 * Example: rows (Ann, 111, home), (Ann, 222, mobile), (Bob, 333, work) give Ann with two TEL
	 * values and Bob with one; an empty cursor adds nothing.
	 */
	private void getColumnData(Cursor cur, Vector items) {
		AndroidContact contact = null;
		String oldName = "";

		if (cur.moveToFirst()) {
			int nameColumn = cur.getColumnIndex(android.provider.Contacts.People.NAME);

			int phoneColumn = cur.getColumnIndex(android.provider.Contacts.Phones.NUMBER);

			int phoneTypeColumn = cur.getColumnIndex(android.provider.Contacts.Phones.TYPE);

			do {
				// Get the field values
				String name = cur.getString(nameColumn);
				// Unnamed rows that sit next to each other merge into one contact.
				if (name == null) {
					name = "";
				}
				// rows are sorted by name, so a new name starts a new contact
				if (contact == null || !name.equals(oldName)) {
					if (contact != null) {
						items.addElement(contact);
					}
					contact = new AndroidContact();
					contact.addString(javax.microedition.pim.Contact.FORMATTED_NAME, 106, name);
				}
				oldName = name;
				String phoneNumber = cur.getString(phoneColumn);
				String type = cur.getString(phoneTypeColumn);
				contact.addString(javax.microedition.pim.Contact.TEL, getPhoneType(type), phoneNumber);
			} while (cur.moveToNext());
		}

		// Inside the loop a contact is stored only when the next name differs, so the last contact
		// is stored here.
		if (contact != null) {
			items.addElement(contact);
		}

	}

	private int getPhoneType(String type) {
		// Throws NumberFormatException if the type column is null or not numeric.
		int phoneType = Integer.parseInt(type);
		int apeType = Contact.ATTR_OTHER;
		switch (phoneType) {
		case android.provider.Contacts.PhonesColumns.TYPE_CUSTOM:
		case android.provider.Contacts.PhonesColumns.TYPE_OTHER:
			break;
		case android.provider.Contacts.PhonesColumns.TYPE_HOME:
			apeType = Contact.ATTR_HOME;
			break;
		case android.provider.Contacts.PhonesColumns.TYPE_MOBILE:
			apeType = Contact.ATTR_MOBILE;
			break;
		case android.provider.Contacts.PhonesColumns.TYPE_WORK:
			apeType = Contact.ATTR_WORK;
			break;
		case android.provider.Contacts.PhonesColumns.TYPE_FAX_WORK:
		case android.provider.Contacts.PhonesColumns.TYPE_FAX_HOME:
			apeType = Contact.ATTR_FAX;
			break;
		case android.provider.Contacts.PhonesColumns.TYPE_PAGER:
			apeType = Contact.ATTR_PAGER;
			break;
		// Unlisted type codes map to 0, not to ATTR_OTHER.
		default:
			apeType = 0;
			break;
		}

		return apeType;

	}

	public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		return null;
	}

	public String[] supportedSerialFormats(int pimListType) {
		return null;
	}

	public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat) throws PIMException,
			UnsupportedEncodingException {

	}

}
