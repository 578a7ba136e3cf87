/*
 * Supplies the rows of a presence status chooser and tracks which row is selected. The constructor
 * picks the status list once from two settings flags. The Genband flag wins and offers eConnected
 * in place of eAvailable. Passive presence drops eOnThePhone, and otherwise all six statuses are
 * offered. The setSelectedItem overloads fall back to index 0 when their argument does not match,
 * then notify the view. getView shows the check image only on the selected row.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;

class ImPresenceStatusAdapter extends BaseAdapter{

    /**
     * Holds the status of the row most recently bound in getView.
     */
    private Presence.EPresenceStatus mPresenceStatus;
    private Presence.EPresenceStatus _data[];
    private MainAct mContext;
    /**
     * Index into _data of the selected row; it starts at the first entry.
     */
    private int mSelectedItem = 0;

    public ImPresenceStatusAdapter(ImTab aImTab) {
        mContext = aImTab.getMainAct();
        // Both flags are read only here, so a later settings change has no effect until a new
        // adapter is built.
        boolean genbandEnable =  mContext.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();
        boolean passivePresence =  mContext.getUIController().getSettingsUICBase().getUICtrlEvents().getBool( ESetting.FeaturePassivePresence );

        // When both flags are set, the Genband list is used and the passive presence flag is
        // ignored.
        if ( genbandEnable )
        {
            _data = new Presence.EPresenceStatus[] 
               { Presence.EPresenceStatus.eConnected, Presence.EPresenceStatus.eAway, 
                        Presence.EPresenceStatus.eBusy, Presence.EPresenceStatus.eDoNotDisturb, Presence.EPresenceStatus.eAppearOffline };
        } 
        else if ( passivePresence )
        {
            _data = new Presence.EPresenceStatus[] 
                { Presence.EPresenceStatus.eAvailable, Presence.EPresenceStatus.eAway, 
                        Presence.EPresenceStatus.eBusy, Presence.EPresenceStatus.eDoNotDisturb, Presence.EPresenceStatus.eAppearOffline };            
        }
        else
        {
            _data = new Presence.EPresenceStatus[] 
                 { Presence.EPresenceStatus.eAvailable, Presence.EPresenceStatus.eAway, 
                    Presence.EPresenceStatus.eBusy, Presence.EPresenceStatus.eDoNotDisturb, Presence.EPresenceStatus.eOnThePhone,
                    Presence.EPresenceStatus.eAppearOffline };
        }
    }

    @Override
    public int getCount() {
        return _data.length;
    }

    @Override
    public Object getItem(int aPosition) {
        return _data[aPosition];
    }

    @Override
    public long getItemId(int aPosition) {
        return aPosition;
    }

    /**
     * Returns the status at the selected index, not a row the user may be tapping at that moment.
     */
    public Presence.EPresenceStatus getSelectedItem(){
        return _data[mSelectedItem];
    }
    
    /**
     * Searches the current list for the status. For example, eOnThePhone is absent from the
     * passive presence list, so the selection falls back to index 0, which is eAvailable.
     */
    public void setSelectedItem(Presence.EPresenceStatus aPresenceStatus){
        mSelectedItem = 0;
        for(int i =0; i < _data.length; i++){
            if( _data[i].equals(aPresenceStatus) ){
                mSelectedItem = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An index at or past the end resets the selection to 0. For example, 7 with six entries
     * selects the first row.
     */
    public void setSelectedItem(int aSelectedItem){

        mSelectedItem = 0;
        if(aSelectedItem < _data.length) { 
            mSelectedItem = aSelectedItem;
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int aPosition, View aView, ViewGroup aParent ) {
        View lRow = aView;
        PresenceStatusItemWrapper lItem = null;
        if (lRow == null)
        {
            LayoutInflater lInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            lRow = lInflater.inflate(R.layout.im_personal_status_item, null);
            lItem = new PresenceStatusItemWrapper(lRow);
            lRow.setTag(lItem);
        }
        else
        {
            lItem = (PresenceStatusItemWrapper)lRow.getTag();
        }

        mPresenceStatus = _data[aPosition];
        Drawable lDrawable = mPresenceStatus.getIcon();
        lItem.getPresenceImage().setImageDrawable(lDrawable);
        lItem.getPresenceText().setText(mPresenceStatus.getString());
        
        // Visibility is set both ways because rows are recycled; otherwise an old check mark could
        // remain on another row.
        if(aPosition == mSelectedItem) {
            lItem.getSelectedImage().setVisibility(View.VISIBLE);
        }
        else {
            lItem.getSelectedImage().setVisibility(View.GONE);
        }

        return lRow;
    }
}
