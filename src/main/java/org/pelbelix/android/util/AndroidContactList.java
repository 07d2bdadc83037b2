/*
 * Exposes a ready-made vector of contacts as a read-only PIM contact list. The vector passed to
 * the constructor replaces the empty default and is what items() enumerates. isSupportedField
 * accepts only the telephone and formatted-name fields, the two fields that AndroidPIMImpl fills
 * in. The other members return null, zero or false, or do nothing.
 */
package org.pelbelix.android.util;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public class AndroidContactList implements PIMList , ContactList {
	/**
	 * Overwritten by the constructor, so the list holds whatever vector the caller passes.
	 */
	private Vector items = new Vector();
	
	private final String name;

	/**
	 * Keeps a reference to the caller's vector rather than a copy, so later changes to it show
	 * through items().
	 */
	public AndroidContactList(String name, Vector items) {
		this.name = name;
		this.items = items;
	}
	public void addCategory(String category) throws PIMException
	{
		
	}
	public void close() throws PIMException
	{
		
	}
	public void deleteCategory(String category, boolean removeFromItems)
	throws PIMException
	{
		
	}
	public String getArrayElementLabel(int field, int arrayElement)
	{
		return null;
	}
	public String getAttributeLabel(int attribute)
	{
		return null;
	}
	public String[] getCategories()
	throws PIMException
	{
		return null;
	}
	public int getFieldDataType(int field)
	{
		return 0;
	}
	public String getFieldLabel(int field)
	{
		return null;
	}
	public String getName()
	{
		return null;
	}
	public int[] getSupportedArrayElements(int field)
	{
		return null;
	}
	public int[] getSupportedAttributes(int field)
	{
		return null;
	}
	public int[] getSupportedFields()
	{
		return null;
	}
	public boolean isCategory(String category)
	throws PIMException
	{
		return false;
	}
	public boolean isSupportedArrayElement(int field, int arrayElement)
	{
		return false;
	}
	public boolean isSupportedAttribute(int field, int attribute)
	{
		return false;
	}
	public boolean isSupportedField(int field)
	{
		if ( field == Contact.TEL  || field == Contact.FORMATTED_NAME) {
			return true;
		}
		return false;
	}
	public Enumeration items()
	throws PIMException
	{
		// A null vector from the constructor makes this throw NullPointerException.
		return items.elements();
	}
	public Enumeration items(PIMItem matchingItem)
	throws PIMException
	{
		return null;
	}
	public Enumeration items(String category)
	throws PIMException
	{
		return null;
	}
	public Enumeration itemsByCategory(String category)
	throws PIMException
	{
		return null;
	}
	public int maxCategories()
	{
		return 0;
	}
	public int maxValues(int field)
	{
		return 0;
	}
	public void renameCategory(String currentCategory, String newCategory)
	throws PIMException
	{
		
	}
	public int stringArraySize(int field)
	{
		return 0;
	}
	
	/* ContactList 
	 */ 

	public Contact createContact()
	{
		return null;
	}
	
	public Contact importContact(Contact contact)
	{
		return null;
	}
	
	public void removeContact(Contact contact)
	throws PIMException
	{
		
	}

}
