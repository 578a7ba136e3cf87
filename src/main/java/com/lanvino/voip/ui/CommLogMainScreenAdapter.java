/*
 * Binds call-log cursor rows to list items and handles taps, context-menu actions and selection on
 * that list. getView moves the shared cursor to each position and fills each target view from its
 * matching source column. Dates are shown as relative time, numbers are optionally reformatted,
 * and icons come from four preloaded drawables. A call icon carries an "address,index" tag that
 * onClick reads to dial. The context menu offers call, delete and add-to-contacts, and a row click
 * opens the detail screen. Each handler moves mCursor before reading it, and mCurrentSelectedItem
 * decides which row gets the highlighted background.
 */
package com.lanvino.voip.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.contacts.ContactData;
import com.lanvino.voip.contacts.ContactsHelper;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;
import com.lanvino.voip.uicontroller.commlog.CommLogs;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.HashMap;

public class CommLogMainScreenAdapter extends
		SimpleCursorAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {

	private static final String LOG_TAG = "CommLogUICtrl";
	private static final int MENU_ITEM_DELETE = 1;
	private static final int MENU_ITEM_CALL = 2;
	private static final int MENU_ITEM_ADD_UPDATE = 3;

	private final static HashMap<String, String> mMths = new HashMap<String, String>();

	static {
		mMths.put("01", "Jan");
		mMths.put("02", "Feb");
		mMths.put("03", "Mar");
		mMths.put("04", "Apr");
		mMths.put("05", "May");
		mMths.put("06", "Jun");
		mMths.put("07", "Jul");
		mMths.put("08", "Aug");
		mMths.put("09", "Sep");
		mMths.put("10", "Oct");
		mMths.put("11", "Nov");
		mMths.put("12", "Dec");

	}

	/**
	 * -1 matches no position, so no row is drawn as selected.
	 */
	private int mCurrentSelectedItem = -1;
	/**
	 * Indexed by the cursor's icon column: 0 incoming, 1 outgoing, 2 missed, 3 call action. A
	 * value outside 0..3 throws ArrayIndexOutOfBoundsException in getView.
	 */
	private Drawable[] mArDrawables;
	private Cursor mCursor;
	/**
	 * mColsFrom[i] is the column bound to the view with id mViewTo[i]; the two arrays are read in
	 * parallel.
	 */
	private String[] mColsFrom;
	private int[] mViewTo;
	private int mLayoutRsc;
	private IUIController mUICtrl;

	private CommLogTab mLogTab;
	private Context context;

	public CommLogMainScreenAdapter(CommLogTab logTab, Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		mArDrawables = new Drawable[4];
		mUICtrl = logTab.getUIController();
		mLogTab = logTab;
		this.mCursor = c;
		this.context = context;
		mColsFrom = from;
		mViewTo = to;
		mLayoutRsc = layout;

		mArDrawables[0] = context.getResources().getDrawable(R.drawable.cl_call_incoming);
		mArDrawables[1] = context.getResources().getDrawable(R.drawable.cl_call_outgoing);
		mArDrawables[2] = context.getResources().getDrawable(R.drawable.cl_call_missed);
		mArDrawables[3] = context.getResources().getDrawable(R.drawable.cl_action_call);
	}

	/**
	 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View inView, ViewGroup parent) {
		View v = inView;
		// Only freshly inflated rows get the touch listener, since a recycled row already has it.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(mLayoutRsc, null);
			v.setOnTouchListener(this);
		}
		// The cursor is shared with the menu and click handlers, so it must be moved here before
		// any column is read for this row.
		mCursor.moveToPosition(position);

		int resIdBackground;
		// First is checked before last, so a one-row list gets the "first" background. Each branch
		// switches to its selected variant when the position equals mCurrentSelectedItem.
		if (mCursor.isFirst()) {
			resIdBackground = mCurrentSelectedItem == position ? R.drawable.list_item_bkg_first_selected
					: R.drawable.list_item_bkg_first;
		} else if (mCursor.isLast()) {
			resIdBackground = mCurrentSelectedItem == position ? R.drawable.list_item_bkg_last_selected
					: R.drawable.list_item_bkg_last;
		} else {
			resIdBackground = mCurrentSelectedItem == position ? R.drawable.list_item_bkg_selected
					: R.drawable.list_item_bkg;
		}

		v.setBackgroundResource(resIdBackground);

		int count = mViewTo.length;
		for (int i = 0; i < count; i++) {

			View vi = v.findViewById(mViewTo[i]);
			if (vi != null) {
				String txt = null;
				if (vi instanceof TextView) {

					// Dates are shown as an abbreviated span relative to now, in minute steps.
					if (vi.getId() == R.id.date) {
						long date = mCursor.getLong(mCursor.getColumnIndex(mColsFrom[i]));
						CharSequence cs = DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
						txt = cs.toString();
					} else {
						if (vi.getId() == R.id.number) {
							if (Utils.isMetaswitch()) {
								String formatedMetaswitchNumber = mCursor.getString(mCursor
										.getColumnIndex(mColsFrom[i]));
								txt = Validator.getMetaswitchFormattedNumber(formatedMetaswitchNumber);
							} else {
								txt = mCursor.getString(mCursor.getColumnIndex(mColsFrom[i]));
							}
						} else {
							txt = mCursor.getString(mCursor.getColumnIndex(mColsFrom[i]));
						}

					}
					vi = (TextView) vi;
					((TextView) vi).setText(txt);
				} else if (vi instanceof ImageButton || vi instanceof ImageView) {
					// This column holds an index into mArDrawables, not a resource id.
					int didx = mCursor.getInt(mCursor.getColumnIndex(mColsFrom[i]));
					((ImageView) vi).setImageDrawable(mArDrawables[didx]);
					// The tag joins the column at mColsFrom[3] with the drawable index, e.g.
					// "100,3", so from must have at least four entries; onClick splits it to
					// decide whether to dial.
					if (vi.getId() == R.id.call_icon) {
						String st = mCursor.getString(mCursor.getColumnIndex(mColsFrom[3]));
						vi.setTag(st + "," + didx);
						vi.setOnClickListener(this);
					}
				}
			}
		}
		return v;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Caches the row's child views in a holder stored as the row tag, and wires the call icon
		// to onClick.
		final View view = super.newView(context, cursor, parent);

		final RecentCallsListItemViews views = new RecentCallsListItemViews();
		views.line1View = (TextView) view.findViewById(R.id.line1);
		views.labelView = (TextView) view.findViewById(R.id.label);
		views.numberView = (TextView) view.findViewById(R.id.number);
		views.dateView = (TextView) view.findViewById(R.id.date);
		views.iconView = (ImageView) view.findViewById(R.id.call_type_icon);
		views.callView = view.findViewById(R.id.call_icon);
		views.callView.setOnClickListener(this);

		view.setTag(views);

		return view;
	}

	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
		Log.d(LOG_TAG, "onCreateContextMenu!");
		AdapterView.AdapterContextMenuInfo menuInfo;
		// Without adapter menu info no row position is known, so the menu is left empty.
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			Log.e(LOG_TAG, "bad menuInfoIn", e);
			return;
		}
		mCursor.moveToPosition(menuInfo.position);

		String number = mCursor.getString(mCursor.getColumnIndex("number"));
		menu.setHeaderTitle(number);

		menu.add(0, MENU_ITEM_CALL, 0, context.getText(R.string.callLog) + "     " + number)
				.setOnMenuItemClickListener(this);

		menu.add(0, MENU_ITEM_DELETE, 0, R.string.deletLog).setOnMenuItemClickListener(this);

		// Add-to-contacts is offered only when no existing contact matches the number.
		ContactData cData = ContactsHelper.getContactByPhoneNumber(number);
		if (cData == null) {
			menu.add(0, MENU_ITEM_ADD_UPDATE, 0, R.string.addLogToContacts).setOnMenuItemClickListener(this);
		}
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			// A wrong menu-info type returns false, so the click is not treated as handled.
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(LOG_TAG, "bad menuInfoIn", e);
			return false;
		}

		Log.d(LOG_TAG, "onContextItemSelected! Item id is: " + item.getItemId());
		mCursor.moveToPosition(menuInfo.position);
		// The number and name are read up front for the add and call branches; the delete branch
		// needs only _id.
		String number = mCursor.getString(mCursor.getColumnIndex("number"));
		String name = mCursor.getString(mCursor.getColumnIndex("name"));

		boolean result = true;
		switch (item.getItemId()) {

			case MENU_ITEM_DELETE: {

				mCursor.moveToPosition(menuInfo.position);
				// Deletion goes by the row's _id through the comm-log controller, not by number.
				final int id = mCursor.getInt(mCursor.getColumnIndex("_id"));

				CommLogUICtrl.get(mUICtrl).getUICtrlEvents().deleteLog(id);
				result = true;
				break;
			}
			case MENU_ITEM_ADD_UPDATE: {
				// A null number adds no contact, but the click still counts as handled.
				if (number != null) {
					ContactsHelper.addFullContact(context, number, name);
				} else {
					Log.d("Cannot add contact!");
				}
				return true;
			}
			case MENU_ITEM_CALL: {
				mLogTab.getMainAct().setActiveTab(EBriaTab.ePhoneTab);

				// Same flow as the call icon: switch to the phone tab, dial, and post the
				// controller's last error if call returns false.
				if (!mUICtrl.getPhoneUICBase().getUICtrlEvents().call(number, "")) {
					BriaError error = mUICtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
					mLogTab.getStBarUICtrlEvents().sendNewMsg(
							new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				}
				break;
			}
			default:
				Log.w(LOG_TAG, "onContextItemSelected! Wrong!");
				result = false;
		}

		return result;
	}

	/**
	 * Opens the detail screen for the clicked call log item.
	 */
	public void onItemClick(AdapterView<?> adapter, View v, int position, long rowId) {
		Log.d(LOG_TAG, "Clicked item View:" + v.getId() + " on position: " + position + " rowID:" + rowId);

		// The row id becomes the last path segment, e.g. rowId 7 gives CONTENT_URI followed by /7.
		final Uri uri = ContentUris.withAppendedId(CommLogs.CommLogColumns.CONTENT_URI, rowId);

		((LogMainScreen) mLogTab.getScreen(CommLogTab.ELogScreen.eMain)).setUri(uri);

		mLogTab.switchScreen(CommLogTab.ELogScreen.eLogDetail);
	}

	public void onClick(View v) {
		// The tag has the form "address,index"; the limit of 2 keeps any further commas inside the
		// second part.
		String[] nt = ((String) v.getTag()).split(",", 2);
		if (nt != null) {
			Log.d(LOG_TAG, "onClick. Address is: " + nt[0]);
			Log.d(LOG_TAG, "onClick. Action is: " + nt[1]);

			// Index 3 is the call-action drawable, so only that icon dials; other indexes are only
			// logged.
			if (nt[1].equals("3")) { // CALL
				mLogTab.getMainAct().setActiveTab(EBriaTab.ePhoneTab);

				if (!mUICtrl.getPhoneUICBase().getUICtrlEvents().call(nt[0], "")) {
					BriaError error = mUICtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
					mLogTab.getStBarUICtrlEvents().sendNewMsg(
							new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				}

			} else { // IM
				Log.d(LOG_TAG, "onClick. Action Type is IM.");
			}
		}
	}

	public boolean onTouch(View view, MotionEvent event) {
		// Any touch on a row clears the missed-call notification. Returning false leaves the event
		// to the normal click and long-press handling.
		mUICtrl.getStatusBarUICBase().getUICtrlEvents().cancelMissedCallNotification();

		return false;
	}

	private static final class RecentCallsListItemViews {

		TextView line1View;
		TextView labelView;
		TextView numberView;
		TextView dateView;
		ImageView iconView;
		View callView;
	}

	/**
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Redraws all rows so getView gives the new position the selected background and the old
		// one the plain background.
		mCurrentSelectedItem = position;
		notifyDataSetChanged();
	}

	/**
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		// Resets to -1 so no row keeps the selected background after the redraw.
		mCurrentSelectedItem = -1;
		notifyDataSetChanged();
	}

}
