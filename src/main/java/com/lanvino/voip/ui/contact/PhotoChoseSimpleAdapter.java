/*
 * Renders each PhotoChooseType from the list given at construction as a single text row showing
 * its Name in black.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.voip.ui.contacts.helpers.PhotoChooseType;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvino.voip.R;

import java.util.ArrayList;

class PhotoChoseSimpleAdapter extends ArrayAdapter<PhotoChooseType>
{
    private ArrayList<PhotoChooseType>              mTypes;
    private Context                         mContext;
    private int                             mTextViewResourceId;

    public PhotoChoseSimpleAdapter(Context aContext, int aTextViewResourceId, ArrayList<PhotoChooseType> aTypes)
    {
        super(aContext, aTextViewResourceId, aTypes);
        mTypes = aTypes;
        mContext = aContext;
        mTextViewResourceId = aTextViewResourceId;
    }
    
    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent)
    {
        // Every call inflates a new row rather than reusing aConvertView, so the layout passed in
        // must hold a TextView with id android.R.id.text1, and positions index straight into the
        // constructor's list.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(mTextViewResourceId, aParent, false);
        PhotoChooseType lType = mTypes.get(aPosition);
        TextView lTextView = (TextView) rowView.findViewById(android.R.id.text1);
        lTextView.setText(lType.Name);
        
        // Black text is set explicitly, overriding the layout's default text color.
        lTextView.setTextColor(mContext.getResources().getColor(R.color.black));
        return rowView;
    }
}
