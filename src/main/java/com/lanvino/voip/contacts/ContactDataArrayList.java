/*
 * List of ContactData kept in ascending key order when filled through addInOrder, with removal of
 * the first entry that matches an id or a number.
 */
package com.lanvino.voip.contacts;

import java.util.ArrayList;

public class ContactDataArrayList extends ArrayList<ContactData>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Key is the display name, else the primary number, else "". Inserts before the first entry
	 * with a strictly greater key under case-sensitive compareTo, so equal keys go after existing
	 * ones: keys Alice, Carol plus Bob puts Bob at index 1.
	 */
	public void addInOrder(ContactData tcd)
	{
		String newName = tcd.getDisplayName();
		if (newName == null)
		{
			if (tcd.getPrimaryNumber() == null)
				newName = "";
			else
				newName = tcd.getPrimaryNumber();
		}

		boolean fAdded = false;
		for(int i=0; i<size(); ++i)
		{
			ContactData curCD = get(i);
			String curName = curCD.getDisplayName();
			if (curName == null)
				curName = (curCD.getPrimaryNumber() == null) ? "" : curCD.getPrimaryNumber();
			if (newName.compareTo(curName) < 0)
			{
				add(i, tcd);
				fAdded = true;
				break;
			}
		}

		if(!fAdded)
		{
			add(tcd);
		}
	}
	
	public boolean removeById(long id)
	{
		boolean fRemoved = false;
		for(int i=0; i<size(); ++i)
		{
			ContactData curCD = get(i);
			if (curCD.getId() == id)
			{
				remove(i);
				fRemoved = true;
				break;
			}
		}
		
		return fRemoved; 
	}
	
	public boolean removeByNumber(String number)
	{
		boolean fRemoved = false;
		for(int i=0; i<size(); ++i)
		{
			ContactData curCD = get(i);			
			if (curCD.containsNumber(number))
			{
				remove(i);
				fRemoved = true;
				break;
			}
		}
		
		return fRemoved;		
	}
}
