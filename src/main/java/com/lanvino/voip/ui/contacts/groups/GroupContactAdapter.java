/*
 * Lists contact groups as checkboxes, with an extra first row for all contacts, and tracks which
 * ones are ticked. The selection map is keyed by group index, with key -1 standing for all
 * contacts. The constructor seeds it from group names, onClick updates it, and getView reads it to
 * set each checkbox. Ticking all contacts clears the individual groups, and ticking a group
 * removes the all-contacts entry.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.lanvino.voip.ui.MainActivity;
import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupContactAdapter extends BaseAdapter implements View.OnClickListener {

    
    private LayoutInflater mInflater;
    private MainActivity mMainAct;
    private ArrayList<String> mGroups;
    
    private int _position = -1;
    
    /**
     * Group index to group name; key -1 holds the all-contacts label.
     */
    private HashMap<Integer, String> mSelectedGroups;

    public GroupContactAdapter(MainActivity mainAct, ArrayList<String> selectedGroups) {
        mMainAct = mainAct;
        mInflater = LayoutInflater.from(mMainAct);
        
        mGroups = mMainAct.getController().getContactsCtrl().getEvents().getContactGroups();
        
        mSelectedGroups = new HashMap<Integer, String>();
        
        // A selected name that is not in the group list is stored under -1, so several unknown
        // names collapse into one all-contacts entry.
        for ( String group : selectedGroups) {
        	
        	int indexInGroup = mGroups.indexOf(group);
        
        	if ( indexInGroup == -1 ) {
        		mSelectedGroups.put(indexInGroup, mMainAct.getString(R.string.tAllContactsGroup) );
        	} else {
        		mSelectedGroups.put(indexInGroup, group);
        	}
        }
    }

    @Override
    public int getCount() {
        // One extra row for the all-contacts entry at position 0; group i appears at position i+1.
        return mGroups != null ? mGroups.size() + 1: 0;
    }

    @Override
    public Object getItem(int position) {
        return mGroups != null ? mGroups.get(position - 1): null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getItemPosition() {
    	return _position;
    }

    public HashMap<Integer, String> getSelectedGroups()
    {
    	return mSelectedGroups;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      
        View v;
        // The click listener is attached only on inflation. A recycled row keeps it, so only the
        // tag, text and check state are reset here.
        if(convertView == null){
            v = mInflater.inflate(com.solmetro.gd.R.layout.contacts_groups_list_item, null);
            CheckBox cbox = (CheckBox) v.findViewById(com.solmetro.gd.R.id.group_cb);
            
            if ( position == 0 ){
            	cbox.setText(mMainAct.getString(R.string.tAllContactsGroup));
                cbox.setTag(position);
                cbox.setChecked(mSelectedGroups.containsKey(-1)? true: false); 
            } else {
            	cbox.setText(mGroups.get(position-1));
                cbox.setTag(position);
                cbox.setChecked(mSelectedGroups.containsValue(mGroups.get(position-1))? true: false);
            }
            cbox.setOnClickListener(this);
            
        } else {
            v = convertView;
			CheckBox cbox = (CheckBox) v.findViewById(com.solmetro.gd.R.id.group_cb);

			cbox.setTag(position);
			if ( position == 0 ){
				cbox.setText(mMainAct.getString(R.string.tAllContactsGroup));
				cbox.setChecked(mSelectedGroups.containsKey(-1)? true: false);
			} else {
				cbox.setText(mGroups.get(position-1));
				cbox.setChecked(mSelectedGroups.containsValue(mGroups.get(position-1))? true: false);
			}			
        }
      
        return v;
    }
    
    @Override
    public void onClick(View v) {
    	
        if(v != null){
            CheckBox ch = (CheckBox) v;
            // The tag holds the row position, so subtracting one gives the group index, and the
            // all-contacts row gives -1.
            int groupPosition = (Integer) ch.getTag() - 1;
            if ( ch.isChecked() ){
            	
            	// Ticking a real group adds it and drops the all-contacts entry; ticking all
            	// contacts clears the map so that only -1 remains.
            	if ( groupPosition >= 0 ){
            		mSelectedGroups.put(groupPosition, mGroups.get(groupPosition));
					if ( mSelectedGroups.containsKey(-1) ){
						mSelectedGroups.remove(-1);
					}
            	}
            	else
            	{
            		mSelectedGroups.clear();
            		mSelectedGroups.put(groupPosition, mMainAct.getString(R.string.tAllContactsGroup));
            	}
            }
            else
            {
            	// Unticking removes just that key, which for the all-contacts row is -1.
            	mSelectedGroups.remove(groupPosition);
            }
            refreshData();
        }
    }
    
    public void refreshData()
    {
    	notifyDataSetChanged();
    }
    
    public void setItemPosition(int pos) {
    	_position = pos;
    }
}
