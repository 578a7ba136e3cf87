package com.lanvino.common.controller.contact.bw;

import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;

public interface IBWContactCtrlEvents {

	void reloadContactData();

	void setSearchString(String aSearchString);

	int getListSize();

	BWContactDataObject getContactItem(int position);

	IFilterableSimpleDataProvider<BWContactDataObject> getDataProvider();
}
