package org.pelbelix.android.util;

import java.util.Vector;

/**
 * The values of one contact field, each with its attributes, kept in two parallel lists in the
 * order they were added.
 */
public class AndroidPIMField {

	private final Vector values = new Vector();

	private final Vector attributes = new Vector();

	public AndroidPIMField() {
	}

	public int getValueCount() {
		return values.size();
	}

	/**
	 * The field id is not known here, so every field may hold several values (a contact keeps all
	 * its phone numbers).
	 */
	public boolean isScalar() {
		return false;
	}

	public Object getValue(int index) {
		return values.elementAt(index);
	}

	public int getAttributes(int index) {
		return ((Integer) attributes.elementAt(index)).intValue();
	}

	public void addValue(int attributes, Object value) {
		this.values.addElement(value);
		this.attributes.addElement(new Integer(attributes));
	}
}
