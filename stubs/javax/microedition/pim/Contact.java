// Stand-in for JSR-75 javax.microedition.pim.Contact (not served by MicroEmulator 2.0.4). Only the
// members the project calls; the constants have the JSR-75 values.
package javax.microedition.pim;

public interface Contact extends PIMItem {

	int ADDR = 100;
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int TEL = 115;

	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;
	int NAME_OTHER = 2;
	int NAME_PREFIX = 3;

	int ATTR_FAX = 4;
	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int ATTR_OTHER = 32;
	int ATTR_PAGER = 64;
	int ATTR_WORK = 512;

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	int getAttributes(int field, int index);
}
