/*
 * Sets up its contact list once in the constructor, and the choice between the list and the empty
 * text is not updated later. A click loads the full contact, marks it as a favourite and saves it,
 * then leaves the screen.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactTabScreenListAdapter;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;

/**
 * Add favourite (EScreen.AddFavouritesScreen): the list of contacts; the one picked is made a
 * favourite and the screen goes back to the favourites.
 */
public class AddFavouritesScreen extends BaseScreen implements AdapterView.OnItemClickListener {

	private final IContactsUICtrlEvents mContactsUiCtrl;
	private final ContactTabScreenListAdapter mAdapter;

	public AddFavouritesScreen(MainActivity mainActivity) {
		super(mainActivity);
		mContactsUiCtrl = mainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mAdapter = new ContactTabScreenListAdapter(mainActivity);
		ListView list = (ListView) getScreenLayout().findViewById(R.id.lv_cl_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		// Decided from the adapter's count at construction only.
		boolean empty = mAdapter.getCount() == 0;
		list.setVisibility(empty ? View.GONE : View.VISIBLE);
		getScreenLayout().findViewById(R.id.tv_cl_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contacts_list;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AddFavouritesScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactData picked = (ContactData) mAdapter.getItem(position);
		// A missing row or a contact that fails to load saves nothing, but the screen still
		// closes.
		ContactFullInfo contact = picked == null ? null : mContactsUiCtrl.getFullContactData(picked.getId());
		if (contact != null) {
			contact.setFavourite(true);
			mContactsUiCtrl.saveFavorite(contact);
		}
		// When removeScreen returns null, the favourites screen is shown without animation in
		// place of going back.
		if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null) {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.FavouritesScreen, false);
		}
	}
}
