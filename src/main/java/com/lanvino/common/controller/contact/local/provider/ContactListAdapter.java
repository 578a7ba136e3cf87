/*
 * Binds contact rows from a cursor into a recycler list. Each row gets an avatar from the shared
 * ImageLoader and the contact's name, split at its first space, across two text views; when
 * instant-messaging presence is on, it also gets presence data from a PresenceLoader. The global
 * display-order and sort-order settings are read on every bind and decide the name layout and
 * which part is bold. New view holders have their avatar shifted by half the presence-icon width.
 */
package com.lanvino.common.controller.contact.local.provider;

import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.uiframework.anyncbitmap.ImageLoader;
import com.lanvino.common.uiframework.anyncbitmap.PresenceLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractCursorRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

public class ContactListAdapter extends AbstractCursorRecyclerAdapter<ContactListItem, ContactListAdapter.ViewHolder>
{
    private ImageLoader mImageLoader;
    /**
     * Stays null unless both IMPS checks pass at construction; rows then get no presence data.
     */
    private PresenceLoader mPresenceLoader;
    /**
     * Half of buddy_list_presence_width in pixels, rounded down by integer division, e.g. 45 px
     * gives 22.
     */
    private final int mHalfOfPresenceWidth;

    public ContactListAdapter(RecyclerView parentView, ImageLoader imageLoader)
    {
        super(parentView, R.layout.person_list_item_relative);
        
        mImageLoader = imageLoader;

        // Checked once here, so a later change to either IMPS flag does not affect an adapter
        // already built.
        if (ImpsUtils.isImpsFeatureEnabled() && ImpsUtils.isImpsEnabled())
            mPresenceLoader = new PresenceLoader(mContext.get());
        
        mHalfOfPresenceWidth = mContext
                .get()
                .getResources()
                .getDimensionPixelSize(R.dimen.buddy_list_presence_width) / 2;
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder viewHolder, int position)
    {
        // Only the left margin changes; the cast throws if the avatar's layout params are not
        // RelativeLayout ones.
        RelativeLayout.LayoutParams layoutParams = 
                ((RelativeLayout.LayoutParams)viewHolder.itemPhoto.getLayoutParams());           
            
        layoutParams.setMargins(
                mHalfOfPresenceWidth, 
                layoutParams.topMargin, 
                layoutParams.rightMargin, 
                layoutParams.bottomMargin);
    }

    @Override
    protected void onContentChanged()
    {
    }
    
    @SuppressWarnings("ResourceType")
    @Override
    protected void onUpdateNeeded(final ViewHolder viewHolder, Cursor cursor)
    {
        // Columns are read by position: 0 the id, 2 the name, 3 the image path, 4 the image type,
        // which is handed to the image loader as a string.
        final String imagePath = cursor.getString(3);
        final int type = cursor.getInt(4);
        // A null name column is read as an empty name, which keeps trim() from throwing.
        final String trimmedName = cursor.isNull(2) ? "" : cursor.getString(2).trim();

        String nameFirst;
        String nameSecond;

        // Example: "Anna Maria Lee" gives nameFirst "Anna" and nameSecond " Maria Lee", keeping
        // the leading space; a name without a space goes wholly into nameSecond with nameFirst
        // empty.
        int firstSpaceIndex = trimmedName.indexOf(' ');

        if (firstSpaceIndex == -1)
        {
            nameFirst = "";
            nameSecond = trimmedName;
        }
        else
        {
            nameFirst = trimmedName.substring(0, firstSpaceIndex);
            nameSecond = trimmedName.substring(firstSpaceIndex);
        }

        mImageLoader.loadImage(imagePath, String.valueOf(type), viewHolder.itemPhoto);
                
        if (Utils.getContactDisplayOrder() == 2)
        {
            // nameSecond is empty only for an empty name, because in the split case it starts with
            // the space; nameFirst is then "", so the first view shows ", ".
            if (TextUtils.isEmpty(nameSecond))
            {
                //comma marks that name is missing
                viewHolder.itemName1.setText(nameFirst == null ? "" : ", " + nameFirst);
                viewHolder.itemName2.setText("");
                viewHolder.itemName1.setTypeface(Typeface.create(viewHolder.itemName1.getTypeface(), Typeface.NORMAL));
            }
            else
            {
                // Last-name-first form: "John Smith" shows " Smith," then "John", and "Cher" shows
                // "Cher," with an empty second view.
                viewHolder.itemName1.setText((nameSecond == null ? "" : nameSecond) + ",");
                viewHolder.itemName2.setText(nameFirst == null ? "" : nameFirst);
                if (Utils.getContactSortOrder() == 1)
                    viewHolder.itemName2.setTypeface(viewHolder.itemName2.getTypeface(), Typeface.BOLD);
                else
                    viewHolder.itemName1.setTypeface(viewHolder.itemName1.getTypeface(), Typeface.BOLD);
            }
        }
        else
        {
            // First-name-first form: "John Smith" shows "John" and "Smith"; a single word goes
            // alone into the first view.
            if (nameFirst.trim().isEmpty())
            {
                viewHolder.itemName1.setText(nameSecond.trim());
                viewHolder.itemName2.setText("");
            }
            else
            {           
                viewHolder.itemName1.setText(nameFirst.trim());
                viewHolder.itemName2.setText(nameSecond.trim());       
            }
            if (Utils.getContactSortOrder() == 1) //Bold only in that case
            {
                viewHolder.itemName1.setTypeface(viewHolder.itemName1.getTypeface(), Typeface.BOLD);
                // An empty name leaves the first view at normal weight instead of bold.
                if (TextUtils.isEmpty(nameSecond))
                    viewHolder.itemName1.setTypeface(Typeface.create(viewHolder.itemName1.getTypeface(), Typeface.NORMAL));
            }
            else
                viewHolder.itemName2.setTypeface(viewHolder.itemName2.getTypeface(), Typeface.BOLD);                    
        }

        viewHolder.itemName1.setGravity(Gravity.CENTER);
        viewHolder.itemName2.setGravity(Gravity.CENTER);
        // Reset on each bind; the presence loader receives this view in the bundle below and may
        // use it.
        viewHolder.itemAdditionalNote.setVisibility(View.GONE);

        // The long id is narrowed to int for the presence loader, so ids above Integer.MAX_VALUE
        // wrap.
        int id = (int) cursor.getLong(0);
        
        PresenceLoader.PresenceLoaderLayoutBundle bundle = new PresenceLoader.PresenceLoaderLayoutBundle(
                viewHolder.itemName1, 
                viewHolder.itemName2, 
                viewHolder.itemAdditionalIcon, 
                viewHolder.itemAdditionalNote);
        
        // Without a presence loader the bundle is unused and the row shows names only.
        if (mPresenceLoader != null)
            mPresenceLoader.loadData(id, bundle);

    }

    @Override
    protected ViewHolder provideNewViewHolder(View view, int viewType)
    {
        return new ViewHolder(view);
    }
    
    public static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder
    {
        public ImageView itemAdditionalIcon;
        public ImageView itemPhoto;
        public TextView itemName1;
        public TextView itemName2;
        public TextView itemAdditionalNote;

        
        public ViewHolder(View view)
        {
            super(view);

            itemAdditionalIcon = (ImageView)view.findViewById(R.id.person_list_item_relative_presence);
            itemPhoto = (ImageView)view.findViewById(R.id.person_list_item_relative_avatar);
            // itemName1 is the first_name view and itemName2 the last_name view, but
            // onUpdateNeeded puts either name part in either view depending on display order.
            itemName1 = (TextView)view.findViewById(R.id.person_list_item_relative_first_name);
            itemName2 = (TextView)view.findViewById(R.id.person_list_item_relative_last_name);
            itemAdditionalNote = (TextView)view.findViewById(R.id.person_list_item_relative_last_presence_note);
        }
    }
}
