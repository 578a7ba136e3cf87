/*
 * List adapter that shows one row per CallStat in a list held by reference. getView() reuses a
 * recycled row when given one and keeps its CallStatisticsItemWrapper in the row tag, so inflation
 * happens only for new rows. setData() replaces the list without notifying observers, and item ids
 * are simply positions.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvino.voip.R;

import java.util.ArrayList;

class CallStatisticsAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<CallStat> _data;

	CallStatisticsAdapter(Context c)
	{
		mContext = c;
		_data = new ArrayList<CallStat>();
	}

	ArrayList<CallStat> getData()
	{
		return _data;
	}

	void setData(ArrayList<CallStat> data)
	{
		// Replaces the reference only; the caller must trigger a refresh for the list to redraw.
		_data = data;
	}

	public int getCount()
	{
		return _data.size();
	}

	public CallStat getItem(int aPosition)
	{
		return _data.get(aPosition);
	}

	public long getItemId(int aPosition)
	{
		return aPosition;
	}

	public View getView(int aPosition, View aView, ViewGroup aParent)
	{
		CallStatisticsItemWrapper lItem;
		View lRow = aView;
		if (lRow == null)
		{
			LayoutInflater lInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lRow = lInflater.inflate(R.layout.call_statistics_item, null);
			lItem = new CallStatisticsItemWrapper(lRow, mContext);
			// The wrapper is stored in the tag so a recycled row can be filled again without
			// another inflate.
			lRow.setTag(lItem);
		}
		else
		{
			lItem = (CallStatisticsItemWrapper)lRow.getTag();
		}
		lItem.setStatistics(_data.get(aPosition));
		return (lRow);
	}
}
