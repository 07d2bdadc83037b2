/*
 * Checks that constructing AndroidPIMImpl makes it the object PIM.getInstance() returns, and that
 * it serves Android's phone numbers as a read-only JSR-75 contact list. Each test registers a fake
 * provider under the "contacts" authority with Robolectric and sets an AndroidDevice on
 * DeviceFactory. Only then does it construct the implementation and open the list. The fakes
 * return fixed rows of id, name, number and type. The assertions pin how those rows become Contact
 * objects: grouping by name, the order of numbers, and the mapping of type codes to attributes.
 */
package org.pelbelix.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.DeviceFactory;
import org.pelbelix.android.device.AndroidDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's contacts as a JSR-75 contact list, through PIM.getInstance() on Android. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPIMImplTest {

	/** The phone's contacts provider: content://contacts/phones, one row per number, by name. */
	public static class PhonesProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Any query to another URI fails the test here, so the implementation must read
			// exactly the phones table.
			assertEquals("content://contacts/phones", uri.toString());
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "number", "type" });
			// Two rows share a name; the test expects them merged into one Contact whose TEL
			// values keep this row order.
			cursor.addRow(new Object[] { 1, "Anna Berg", "+46701112233", "2" }); // mobile
			cursor.addRow(new Object[] { 2, "Anna Berg", "+4681234567", "1" }); // home
			cursor.addRow(new Object[] { 3, "Bo Ek", "+46317654321", "3" }); // work
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** A number saved without a name, which sorts first, and a named contact. */
	public static class UnnamedProvider extends PhonesProvider {
		/**
		 * The URI is not checked here, so this fake answers any query with the same two rows.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "number", "type" });
			// A null name in the first row; the test expects that row to come out first, as a
			// contact known only by its number.
			cursor.addRow(new Object[] { 4, null, "+46709998877", "2" });
			cursor.addRow(new Object[] { 1, "Anna Berg", "+46701112233", "2" });
			return cursor;
		}
	}

	/** A number without a name is listed too, and does not keep the other contacts from being read. */
	@Test
	public void aNumberWithoutANameIsListedWithTheOthers() throws PIMException {
		Robolectric.setupContentProvider(UnnamedProvider.class, "contacts");
		DeviceFactory.setDevice(new AndroidDevice(RuntimeEnvironment.getApplication()));
		// The instance is not kept; construction alone must make PIM.getInstance() serve this
		// provider's rows.
		new AndroidPIMImpl();
		Enumeration items = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY).items();
		assertEquals("+46709998877", ((Contact) items.nextElement()).getString(Contact.TEL, 0));
		assertEquals("Anna Berg", ((Contact) items.nextElement()).getString(Contact.FORMATTED_NAME, 0));
		// Exactly two contacts: the unnamed number did not stop the named row after it from being
		// read.
		assertFalse(items.hasMoreElements());
	}

	@Test
	public void servesThePhonesContactsWithNumbersAndKindsAndNothingElse() throws PIMException {
		Robolectric.setupContentProvider(PhonesProvider.class, "contacts");
		DeviceFactory.setDevice(new AndroidDevice(RuntimeEnvironment.getApplication()));
		AndroidPIMImpl impl = new AndroidPIMImpl();
		// Construction alone registers this object as the one PIM.getInstance() returns.
		assertSame(impl, PIM.getInstance());
		PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		assertTrue(list.isSupportedField(Contact.TEL));

		Enumeration items = list.items();
		Contact anna = (Contact) items.nextElement();
		assertEquals("Anna Berg", anna.getString(Contact.FORMATTED_NAME, 0));
		assertEquals(2, anna.countValues(Contact.TEL));
		assertEquals("+46701112233", anna.getString(Contact.TEL, 0));
		// Type code "2" comes back as ATTR_MOBILE here, "1" as ATTR_HOME just below and "3" as
		// ATTR_WORK for the second contact.
		assertEquals(Contact.ATTR_MOBILE, anna.getAttributes(Contact.TEL, 0));
		assertEquals("+4681234567", anna.getString(Contact.TEL, 1));
		assertEquals(Contact.ATTR_HOME, anna.getAttributes(Contact.TEL, 1));

		Contact bo = (Contact) items.nextElement();
		assertEquals("Bo Ek", bo.getString(Contact.FORMATTED_NAME, 0));
		assertEquals(1, bo.countValues(Contact.TEL));
		assertEquals("+46317654321", bo.getString(Contact.TEL, 0));
		assertEquals(Contact.ATTR_WORK, bo.getAttributes(Contact.TEL, 0));
		// Three provider rows yield exactly two contacts, since the two rows with the same name
		// were merged.
		assertFalse(items.hasMoreElements());

		// Other lists, and writing, are refused.
		assertThrows(PIMException.class, () -> PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_ONLY));
		assertThrows(PIMException.class, () -> PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE));
	}
}
