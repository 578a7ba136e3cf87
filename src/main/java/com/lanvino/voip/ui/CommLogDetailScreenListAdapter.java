/*
 * Lists the actions offered on a call-log detail screen and carries them out when tapped. getView
 * renders each CommLogEntry as a button showing its icon and text. onItemClick reads the entry's
 * action and number, then places a call, adds a contact, opens a matching contact or updates an
 * existing one. The phone events interface is fetched once in the constructor and reused for every
 * call.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.contacts.ContactData;
import com.lanvino.voip.contacts.ContactsHelper;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.List;

/**
 * The adapter used for the Call Log detail screen.
 */
public class CommLogDetailScreenListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = "CommLogDetailAdapter";

	private final List<CommLogEntry> mActions;
	private CommLogTab mCallLogTab;
	private IPhoneUIEvents mPhoneUic;
	private final LayoutInflater mInflater;
	private Context mCtx;

	/**
	 * These are the values of CommLogEntry.action. An entry left at its default action of 0
	 * matches none of them and only logs a warning.
	 */
	public static final int CALL = 1;
	public static final int ADD = 2;
	public static final int VIEW = 3;
	public static final int UPDATE_EXISTING = 4;

	public CommLogDetailScreenListAdapter(CommLogTab callLogTab, Context ctx, List<CommLogEntry> actions) {

		mActions = actions;
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCtx = ctx;
		mCallLogTab = callLogTab;
		// This is resolved once here, so the tab's UI controller chain must already be available
		// when the adapter is built.
		mPhoneUic = mCallLogTab.getUIController().getPhoneUICBase().getUICtrlEvents();
	}

	@Override
	public int getCount() {

		return mActions.size();
	}

	@Override
	public Object getItem(int position) {

		return mActions.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		// A recycled row is reused instead of inflating a new one; its icon and text are
		// overwritten below for this position.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.commlog_detail_list_item, parent, false);
		} else {
			view = convertView;
		}

		CommLogEntry entry = mActions.get(position);
		Button btn = (Button) view.findViewById(R.id.btn_comm_log_detail_list_item);

		// The icon goes to the left of the text; the zeros mean no drawable on the other three
		// sides.
		btn.setCompoundDrawablesWithIntrinsicBounds(entry.icon, 0, 0, 0);
		btn.setText(entry.text);

		return view;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		CommLogEntry entry = mActions.get(position);

		int action = entry.action;
		String number = entry.number;

		switch (action) {
		// The phone tab is made active before dialing; if call returns false, the controller's
		// last error is posted to the status bar.
		case CALL:
			mCallLogTab.getMainAct().setActiveTab(EBriaTab.ePhoneTab);
			if (!mPhoneUic.call(number, "")) {
				BriaError error = mPhoneUic.getLastError();
				mCallLogTab.getStBarUICtrlEvents().sendNewMsg(
						new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
			break;
		case ADD:
			ContactsHelper.addFullContact(mCtx, number, entry.name);
			break;
		// Opens the contact matching the number when one is found.
		case VIEW: {
			ContactData cData = ContactsHelper.getContactByPhoneNumber(number);
			if (cData != null) {
				long cId = cData.getId();
				ContactsHelper.viewContactActivity(mCtx, cId);
			} else {
				ContactsHelper.deleteByNumber(number);
			}
			break;
		}
		case UPDATE_EXISTING:
			ContactsHelper.updateExistingContact(mCtx, number);
			break;
		default:
			Log.w(LOG_TAG, "No proper action assigned to this item!");
		}
	}
}
