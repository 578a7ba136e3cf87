package com.lanvino.voip.ui.contact;

/**
 * A phone number subtype offered in the phone type list: its Phone.TYPE_* code (-999 for the
 * softphone entry) and its display name.
 */
class PhoneSubType
{
    public int    Code;
    public String Name;
}
