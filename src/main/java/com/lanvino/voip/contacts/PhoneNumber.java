/*
 * Holds one phone number with a numeric type code and an extension flag. The type code drives
 * getTypeString, isMobile and isCustom. isNonEmptyNumber decides whether the number string counts
 * as a real number.
 */
package com.lanvino.voip.contacts;

public class PhoneNumber
{
    /**
     * A number that trims to exactly this string is treated as empty by isNonEmptyNumber.
     */
    private static final String RESERVED_NUMBER = "0";
	
	private int mType;
	private String mNumber;
	private boolean mIsExtension;

	
	private void init(int type, String number, boolean isExtension)
	{	
		mType = type;
		mNumber = number;
		mIsExtension = isExtension;
	}
	
	public PhoneNumber() {
		// Type -1 falls to the default branch of getTypeString, giving "Unknown".
		init(-1, null, false);
	}
	
	public PhoneNumber(int type, String number, boolean isExtension) {
		init(type, number, isExtension);
	}
	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	public String getTypeString() 
	{
		String typeStr = "";
		
		// Codes 0 to 7 map to fixed labels. Any other code gives "Unknown", for example -1 from
		// the no-argument constructor or 9.
		switch(mType)
		{
		  case 0:
		     typeStr = "Custom";
		     break;
		  case 1:
		     typeStr = "Home";
		     break;
		  case 2:
		     typeStr = "Mobile";
		     break;
		  case 3:
		     typeStr = "Work";
		     break;
		  case 4:
		     typeStr = "Work Fax";
		     break;
		  case 5:
		     typeStr = "Home Fax";
		     break;
		  case 6:
		     typeStr = "Pager";
		     break;
		  case 7:
		     typeStr = "Other";
		     break;
		  default:
		     typeStr = "Unknown";
		}
		
		return typeStr;
	}
	
	public boolean isMobile()
	{
		return (mType == 2); 
	}
	
	public boolean isCustom()
	{
		return (mType == 0);
	}
	
	public boolean containsNumber()
	{
		// True for any non-null string, even "" or "0". Use containsNonEmptyNumber to also reject
		// blank and reserved values.
		return (mNumber != null);
	}
	
	public boolean containsNonEmptyNumber()
	{
		return isNonEmptyNumber(mNumber);
	}
	
	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		this.mNumber = number;
	}
	
	public boolean isExtension() {
		return mIsExtension;
	}

	public void setExtension(boolean isExtension) {
		this.mIsExtension = isExtension;
	}
	
	/**
	 * Check if number is empty, contain 0 or all spaces
	 * @param number - number to check. Can be null
	 * @return - true if number contains non empty string, false in other case 
	 */
	public static boolean isNonEmptyNumber(String number) {
		boolean ret = false;
		if(null != number) {
			String trimmedNumber = number.trim();
			// Examples: " 0 " trims to "0" and is rejected as reserved, "   " trims to "" and is
			// rejected, " 123 " becomes "123" and is accepted.
			if((0 != trimmedNumber.length()) && (false == trimmedNumber.equals(PhoneNumber.RESERVED_NUMBER))) {
				ret = true;
			}
		}
		
		return ret;
	}
}
