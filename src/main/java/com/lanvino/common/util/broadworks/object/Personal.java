/*
 * Serializable, list-backed page of Entry records with the paging figures startIndex,
 * numberOfRecords and totalAvailableRecords stored alongside the list. These figures are set by
 * callers and are never synced to entryList, so getEntryCount can differ from numberOfRecords.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class Personal implements Serializable {

	private static final long serialVersionUID = -2682325359244237149L;

	private int startIndex;
	
	private int numberOfRecords;
	
	private int totalAvailableRecords;

	 /**
	  * Starts empty, so getEntry() returns a zero-length array and getEntryCount returns 0 until
	  * entries are added.
	  */
	 private List<Entry> entryList = new ArrayList<Entry>();

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public int getTotalAvailableRecords() {
		return totalAvailableRecords;
	}

	public void setStartIndex(int vStartIndex) {
		startIndex = vStartIndex;
	}

	public void setNumberOfRecords(int vNumberOfRecords) {
		numberOfRecords = vNumberOfRecords;
	}

	public void setTotalAvailableRecords(int vTotalAvailableRecords) {
		totalAvailableRecords = vTotalAvailableRecords;
	}

	/**
	 * Returns this so calls can be chained, for example p.addEntry(a).addEntry(b).
	 */
	public Personal addEntry(Entry vEntry)
	       throws IndexOutOfBoundsException {
		entryList.add(vEntry);
		return this;
	} // -- Personal addEntry( Entry ) 

	public Personal addEntry(int index, Entry vEntry)
	       throws IndexOutOfBoundsException {
		entryList.add(index, vEntry);
		return this;
	} // -- Personal addEntry( int, Entry ) 

	public Enumeration<Entry> enumerateEntry() {
		return Collections.enumeration(entryList);
	} // -- java.util.Enumeration<Entry> enumerateEntry() 

	public Entry getEntry(int index)
	        throws IndexOutOfBoundsException {
		// On an empty list the message reads "[0..-1]", because the upper bound printed is size
		// minus one.
		if ((index < 0) || (index >= entryList.size())) {
			throw new IndexOutOfBoundsException("getEntry: Index value '" + index + "' not in range [0.." + (entryList.size() - 1) + "]");
		}
		return entryList.get(index);
	} // -- Entry getEntry( int )

	/**
	 * Returns a new array sized to the list, so changing the array does not change entryList.
	 */
	public Entry[] getEntry() {
		int size = entryList.size();
		Entry[] mArray = new Entry[size];
		entryList.toArray(mArray);
		return mArray;
	} // -- Entry[] getEntry() 

	public int getEntryCount() {
		return entryList.size();
	} // -- int getEntryCount() 

	public Iterator<Entry> iterateEntry() {
		return entryList.iterator();
	} // -- java.util.Iterator<Entry> iterateEntry() 

	public void removeAllEntry() {
		entryList.clear();
	} // -- void removeAllEntry() 

	public boolean removeEntry(Entry vEntry) {
		return entryList.remove(vEntry);
	} // -- boolean removeEntry(Entry) 

	/**
	 * Relies on ArrayList's own bounds check, so a bad index throws without the custom message
	 * that getEntry and setEntry build.
	 */
	public Entry removeEntryAt(int index) {
		Object obj = entryList.remove(index);
		return (Entry) obj;
	} // -- Entry removeEntryAt(int) 

	public void setEntry(int index, Entry vEntry)
	        throws IndexOutOfBoundsException {
		if ((index < 0) || (index >= entryList.size())) {
			throw new IndexOutOfBoundsException("setEntry: Index value '" + index + "' not in range [0.." + (entryList.size() - 1) + "]");
		}
		entryList.set(index, vEntry);
	} // -- void setEntry(int, Entry) 

	/**
	 * Clears the list before reading the array, so a null array throws only after the old entries
	 * are already gone.
	 */
	public void setEntry(Entry[] vEntryArray) {
		//-- copy array
		entryList.clear();

		for (int i = 0; i < vEntryArray.length; i++) {
			entryList.add(vEntryArray[i]);
		}
	} // -- void setEntry(Entry[]) 
}
