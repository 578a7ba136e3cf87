package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Holds the text view of a call statistics row (R.layout.call_statistics_item) and shows a
 * CallStat in it as "name: value".
 */
class CallStatisticsItemWrapper
{
	private final TextView mText;

	CallStatisticsItemWrapper(View row, Context context)
	{
		if (row instanceof TextView) {
			mText = (TextView) row;
		} else {
			mText = new TextView(context);
			((ViewGroup) row).addView(mText);
		}
	}

	void setStatistics(CallStat stat)
	{
		mText.setText(stat.mName + ": " + stat.mValue);
	}
}
