/*
 * Builds a sorted list of place entries from the device contact book through the PIM API. Mode 1
 * makes one entry per postal address and mode 0 one entry per nonblank phone number. getContacts
 * is the entry point: it calls loadContacts and keeps the resulting Route in a static cache, so
 * later calls get that same object back. Each contact's display name comes from its formatted name
 * when there is one, otherwise from the joined parts of its structured name, and every entry made
 * from that contact shares it.
 */
package se.pridatra.lp.util;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;

/**Reads names with addresses or phone numbers from the phone's contact book.*/
public class ContactBookManager
{
private static ContactBookManager instance = null;
private static Route cachedContacts = null;

/**
 * Opens the contact list read-only, walks every contact and collects PlaceEntry2 objects in a
 * Vector. Any mode other than 0 or 1 adds nothing and yields a Route with an empty array. The
 * finally block closes the list even when an exception escapes.
 */
private Route loadContacts(int mode) throws PIMException
{

PIM pim = PIM.getInstance();
PIMList list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
try
	{

Enumeration contacts = list.items();

Vector liste = new Vector();

while (contacts.hasMoreElements())
	{
	Contact Kontakt = (Contact) contacts.nextElement();
	int fields = Kontakt.countValues(Contact.NAME);
	String name = null;

	// A formatted name wins; a contact without one uses its structured name parts, and a contact
	// with neither keeps name null for all its entries.
	boolean isSe = list.isSupportedField(Contact.FORMATTED_NAME);
	if (isSe && Kontakt.countValues(Contact.FORMATTED_NAME) > 0)
		{
		String formattedName = Kontakt.getString(Contact.FORMATTED_NAME, 0);
		name = formattedName;
		}
		else
		{

		// Each NAME value overwrites name, so the last value that reads without an exception is
		// used; a failing value is logged and skipped.
		for (int j = 0; j < fields; j++)
			{
			// Progress here is reported against the name values of the current contact, not
			// against the whole list.
			Lightpilot.setProgress(j, fields);
			try
				{
				String[] contactName = Kontakt.getStringArray(Contact.NAME, j);


				StringBuffer nameBuffer = new StringBuffer();


				// Prefix, given, other and family parts are joined in that order with single
				// spaces, skipping null parts; given "A" and family "B" give "A B".
				if (contactName[Contact.NAME_PREFIX] != null) nameBuffer.append(contactName[Contact.NAME_PREFIX]);
				if (contactName[Contact.NAME_GIVEN] != null)
					{
					if (nameBuffer.length() > 0) nameBuffer.append(" ");
					nameBuffer.append(contactName[Contact.NAME_GIVEN]);
					}
				if (contactName[Contact.NAME_OTHER] != null)
					{
					if (nameBuffer.length() > 0) nameBuffer.append(" ");
					nameBuffer.append(contactName[Contact.NAME_OTHER]);
					}
				if (contactName[Contact.NAME_FAMILY] != null)
					{
					if (nameBuffer.length() > 0) nameBuffer.append(" ");
					nameBuffer.append(contactName[Contact.NAME_FAMILY]);
					}
				name = nameBuffer.toString();
				}
				catch (Exception e)
				{
				Lightpilot.logError("ContactBookManager.getPimContacts ",e);


				}
			}
		}
	if(mode==1)
		{
		String ContactStreet = "";
		String ContactZipCode = "";
		String ContactLocality = "";
		String ContactCategory = "";
		int addressFileds = Kontakt.countValues(Contact.ADDR);

		for (int i = 0; i < addressFileds; i++)
			{
			String[] adrDetails = Kontakt.getStringArray(Contact.ADDR, i);

			Address adr = new Address();
			int adrCount = 0;


			// A nonnull slot 6 becomes the address key, replaced by the matching Category key when
			// Category.findByName finds one.
			ContactCategory = adrDetails[6];
			if (ContactCategory != null)
				{
				Category cat = Category.findByName(ContactCategory);
				adr.key = cat != null ? cat.key : ContactCategory;
				}

			// Slots 3, 5 and 2 fill area, extra and street after trimming, and each nonblank one
			// raises adrCount.
			ContactZipCode = adrDetails[3];
			if (ContactZipCode != null)
				{
				if (ContactZipCode.trim().length() > 0)
					{
					adrCount++;
					adr.area = ContactZipCode.trim();
					}

				}

			ContactLocality = adrDetails[5];
			if (ContactLocality != null)
				{
				if (ContactLocality.trim().length() > 0)
					{
					adrCount++;
					adr.extra = ContactLocality.trim();
					}
				}

			ContactStreet = adrDetails[2];
			if (ContactStreet != null)
				{
				if (ContactStreet.trim().length() > 0)
					{
					adrCount++;
					adr.street = ContactStreet.trim();
					}
				}

			// An address whose three slots are all null or blank is dropped, even when it set a
			// key.
			if (adrCount > 0)
				{
				PlaceEntry2 newAdrEntry = new PlaceEntry2();
				newAdrEntry.name = name;
				newAdrEntry.details = adr;
				newAdrEntry.kind = 0;
				liste.addElement(newAdrEntry);
				}
			}
		}

	// Phone entries are only made when the list supports the TEL field.
	if (mode == 0 && list.isSupportedField(Contact.TEL))
		{
		int phoneNumbers = Kontakt.countValues(Contact.TEL);
		for (int i = 0; i < phoneNumbers; i++)
			{
			String num = Kontakt.getString(Contact.TEL, i);

			if(num!=null)
				{
				if(num.trim().length()>0)
					{
					PlaceEntry2 newNumberEntry = new PlaceEntry2();
					newNumberEntry.name = name;
					// extras holds the trimmed number with separators stripped, while title shows
					// the untrimmed number followed by a label in parentheses.
					newNumberEntry.extras = AppUtil.stripSeparators(num.trim());

					newNumberEntry.title = num + " (" +phoneLabel(Kontakt.getAttributes(Contact.TEL,i)) +")";

					newNumberEntry.kind = 0;
					liste.addElement(newNumberEntry);
					}
				}
			}
		}
	}


int cnt = liste.size();
PlaceEntry2[] items = new PlaceEntry2[cnt];
for (int i=0; i<cnt; i++)
	{
	items[i] = (PlaceEntry2)liste.elementAt(i);
	}
// The array is sorted before being wrapped in a Route with mode 0.
AppUtil.sortArray(items,0);


Route tmp = new Route(0, items);
tmp.mode = 0;
return tmp;
}
finally
	{
	list.close();
	}
}

/**
 * Creates the single instance on the first call; the contact cache is a static field, so it is
 * shared with every caller.
 */
public static ContactBookManager getInstance()
{
if (instance == null)
	{
	instance = new ContactBookManager();
	}

return instance;

}

/**Returns a label for the attributes of a phone number.*/
private String phoneLabel(int s)
{
// s is the attribute bit set of one number and only exact values match, so a number with two bits
// set falls to the default label, which is the same string as for 32.
switch(s)
	{
		case 0 : return StringTable.strings[521];
		case 1 : return StringTable.strings[519];
		case 4 : return StringTable.strings[518];
		case 8 : return StringTable.strings[507];
		case 16 : return StringTable.strings[513];
		case 32 : return StringTable.strings[524];
		case 64 : return StringTable.strings[517];
		case 128 : return StringTable.strings[520];
		case 512 : return StringTable.strings[508];
		default : return StringTable.strings[524];
	}
}
/**
 * The first load that returns is cached whatever mode it used, and later calls get that Route even
 * when they pass another mode. If loading throws, the error is logged, nothing is cached and null
 * is returned, so the next call tries again.
 */
public Route getContacts(int mode)
{
if (cachedContacts == null)
	{
	try
		{
		cachedContacts = loadContacts(mode);
		}
		catch (Exception se)
		{
		Lightpilot.logError("[ContactBookManager. getContacts()] Failed to get contacts!", se);
		}
	}

return cachedContacts;
}

}
