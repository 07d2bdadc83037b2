/*
 * Keeps a contact's values in memory, keyed by integer field id. Field ids sit in fieldKeys in
 * ascending order, with the matching AndroidPIMField at the same index in fieldValues.
 * findFieldKey binary-searches the keys, and putField inserts new keys in sorted order. Strings,
 * string arrays and booleans are added through addValue and read back through getValue; the
 * remaining members return fixed values or do nothing.
 */
package org.pelbelix.android.util;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public class AndroidContact implements Contact, PIMItem {

	/**
	 * Always the same length as fieldValues; both arrays are replaced together when a key is
	 * inserted.
	 */
	private int[] fieldKeys = new int[0];

	private AndroidPIMField[] fieldValues = new AndroidPIMField[0];

	private String[] categories = null;

	/**
	 * Creates the field on first use. When isScalar() is true, the stored field is swapped for a
	 * new one holding at most the old first value, so values past index 0 are dropped before the
	 * new value is appended.
	 */
	public void addValue(int field, int attributes, Object value, boolean replace) {
		// do we already have the field
		AndroidPIMField pimField = getField(field, true, true);
		int currentValues = pimField.getValueCount();

		if (pimField.isScalar()) {
			if (currentValues == 0) {
				pimField = new AndroidPIMField();
				putField(field, pimField);
			} else {
				Object value0 = pimField.getValue(0);
				int attributes0 = pimField.getAttributes(0);

				pimField = new AndroidPIMField();
				pimField.addValue(attributes0, value0);
				putField(field, pimField);
			}
		}
		pimField.addValue(attributes, value);
	}

	public int getPreferredIndex(int field) {
		return 0;
	}

	public void addBinary(int field, int attributes, byte[] value, int offset, int length) {

	}

	public void addBoolean(int field, int attributes, boolean value) {
		addValue(field, attributes, new Boolean(value), false);

	}

	public void addDate(int field, int attributes, long value) {

	}

	public void addInt(int field, int attributes, int value) {

	}

	public void addString(int field, int attributes, String value) {
		addValue(field, attributes, value, false);

	}

	public void addStringArray(int field, int attributes, String[] value) {
		addValue(field, attributes, value, false);

	}

	public void addToCategory(String category) throws PIMException {

	}

	public void commit() throws PIMException {

	}

	/**
	 * Creates and stores an empty field when the id is absent, so afterwards the field exists with
	 * zero values.
	 */
	public int countValues(int field) {
		// do we already have the field
		AndroidPIMField pimField = getField(field, true, true);
		return pimField.getValueCount();
	}

	public int getAttributes(int field, int index) {
		return getField(field, true, true).getAttributes(index);
	}

	public byte[] getBinary(int field, int index) {
		return null;
	}

	public boolean getBoolean(int field, int index) {
		return ((Boolean) getValue(field, index)).booleanValue();
	}

	public String[] getCategories() {
		return null;
	}

	public long getDate(int field, int index) {
		return 0;
	}

	public int[] getFields() {
		return null;
	}

	/**
	 * Without create, an absent key yields null.
	 */
	AndroidPIMField getField(int field, boolean create, boolean strict) {
		AndroidPIMField f = getField(field);
		if (f == null && create) {
			f = new AndroidPIMField();
			putField(field, f);

		}
		return f;
	}

	public AndroidPIMField getField(int key) {
		int index = findFieldKey(key);

		return index >= 0 ? fieldValues[index] : null;
	}

	/**
	 * Replaces the entry if the key exists; otherwise it complements findFieldKey's negative
	 * result into an insertion point and rebuilds both arrays one slot longer.
	 */
	public void putField(int key, AndroidPIMField field) {
		int index = findFieldKey(key);

		if (index >= 0) {
			fieldValues[index] = field;
		} else {
			index = ~index;

			int[] newKeys = new int[fieldKeys.length + 1];
			AndroidPIMField[] newFields = new AndroidPIMField[fieldValues.length + 1];

			System.arraycopy(fieldKeys, 0, newKeys, 0, index);
			System.arraycopy(fieldValues, 0, newFields, 0, index);

			newKeys[index] = key;
			newFields[index] = field;

			System.arraycopy(fieldKeys, index, newKeys, index + 1, fieldKeys.length - index);
			System.arraycopy(fieldValues, index, newFields, index + 1, fieldKeys.length - index);

			fieldKeys = newKeys;
			fieldValues = newFields;
		}
	}

	/**
	 * Returns the key's index, or the bitwise complement of its insertion point, which is always
	 * negative. Example: for keys [3, 7, 9] and key 8, the midpoints 1, 2 and 1 narrow the range
	 * to lowerBound 2, so ~2 (-3) is returned, and putField inserts at 2.
	 */
	private int findFieldKey(int key) {
		int lowerBound = 0;
		int upperBound = fieldKeys.length;

		while (lowerBound != upperBound) {
			int index = lowerBound + (upperBound - lowerBound) / 2;
			int indexKey = fieldKeys[index];

			if (indexKey > key) {
				if (index == upperBound) {
					--upperBound;
				} else {
					upperBound = index;
				}
			} else if (indexKey == key) {
				return index;
			} else { // indexKey < key
				// Stepping by one when the midpoint equals lowerBound stops the loop from reusing
				// the same midpoint.
				if (index == lowerBound) {
					++lowerBound;
				} else {
					lowerBound = index;
				}
			}
		}

		return ~lowerBound;
	}

	/**
	 * Does not create the field; an absent field or an index outside 0 to count-1 throws
	 * IndexOutOfBoundsException.
	 */
	private Object getValue(int field, int index) {
		AndroidPIMField pimField = getField(field, false, true);
		if (pimField == null) {
			throw new IndexOutOfBoundsException("Empty field: " + field);
		}

		int currentValues = pimField.getValueCount();
		if (index < 0 || index >= currentValues) {
			throw new IndexOutOfBoundsException("0 <= index < " + currentValues + ", " + index + " not in range");
		}
		return pimField.getValue(index);
	}

	public int getInt(int field, int index) {
		return 0;
	}

	public PIMList getPIMList() {
		return null;
	}

	public String getString(int field, int index) {
		return (String) getValue(field, index);
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) getValue(field, index);

	}

	public boolean isModified() {
		return false;
	}

	public int maxCategories() {
		return 0;
	}

	public void removeFromCategory(String category) {

	}

	public void removeValue(int field, int index) {

	}

	public void setBinary(int field, int index, int attributes, byte[] value, int offset, int length) {

	}

	public void setBoolean(int field, int index, int attributes, boolean value) {

	}

	public void setDate(int field, int index, int attributes, long value) {

	}

	public void setInt(int field, int index, int attributes, int value) {

	}

	public void setString(int field, int index, int attributes, String value) {

	}

	public void setStringArray(int field, int index, int attributes, String[] value) {

	}
}
