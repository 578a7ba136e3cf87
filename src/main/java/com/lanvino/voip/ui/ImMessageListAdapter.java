/*
 * Renders the rows of a chat message list, one message per row, with a different layout for
 * incoming messages. A new row is inflated and given an ImMessageItemWrapper in its tag, and a
 * recycled row gets its wrapper back from the tag. getView then sets the avatar, bubble
 * background, layout rules, gravity, text colour, message text and time for the message at that
 * position. assignData stores the caller's list itself and does not call notifyDataSetChanged.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

class ImMessageListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Holds the message of the row most recently bound in getView; it is read only within that
     * call.
     */
    private InstantMessage mInstantMessage;
    /**
     * Replaced by reference in assignData, so getCount and getItem reflect whatever list the
     * caller last passed in.
     */
    private List<InstantMessage> _data = new ArrayList<InstantMessage>();

    /**
     * The context is the tab's main activity; it is used both for inflating rows and for colour
     * and dimension resources.
     */
    public ImMessageListAdapter(ImTab aImTab) {
        mContext = aImTab.getMainAct();
        _data = new ArrayList<InstantMessage>();
    }

    public void assignData(List<InstantMessage> aData){
        _data = aData;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Object getItem(int aPosition) {
        return _data.get(aPosition);
    }

    @Override
    public long getItemId(int aPosition) {
        // The position doubles as the id, so ids are only stable while the list order is
        // unchanged.
        return aPosition;
    }

    @Override
    public View getView(int aPosition, View aView, ViewGroup aParent ) {
        View lRow = aView;
        ImMessageItemWrapper lItem = null;
        // Looking the child views up through the tagged wrapper means a reused row skips the
        // inflate and the view lookups.
        if (lRow == null)
        {
            LayoutInflater lInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            lRow = lInflater.inflate(R.layout.im_message_item, null);
            lItem = new ImMessageItemWrapper(lRow);
            lRow.setTag(lItem);
        }
        else
        {
            lItem = (ImMessageItemWrapper)lRow.getTag();
        }

        mInstantMessage = _data.get(aPosition);
        // White is the default text colour. Only a non-incoming message with an error type other
        // than eNoError overrides it, and it is set again on every bind so a recycled error row
        // does not keep the error colour.
        int    liColor = mContext.getResources().getColor(R.color.white);
        int    avatarDimension = mContext.getResources().getDimensionPixelSize(R.dimen.im_message_item_avatar_dimension);
        int    margin =  mContext.getResources().getDimensionPixelSize(R.dimen.im_message_item_bubble_margin);

        // Each branch sets the avatar image and params, the bubble background and params, and both
        // gravities. This keeps a recycled row from carrying the other side's layout.
        if(mInstantMessage.getMessageType() == InstantMessage.EInstantMessageType.Incoming) {
            //  set avatar

            if(mInstantMessage.getImSession().getContactPhoto() != null) {
                // Incoming rows show the photo cached on the session, which the SMS screen stores
                // with setContactPhoto once it loads the contact's photo. Without one, the default
                // avatar is shown.
                lItem.getAvatarImage().setImageBitmap(mInstantMessage.getImSession().getContactPhoto());
            }
            else {
                lItem.getAvatarImage().setImageResource(R.drawable.default_avatar);
            }

            // A square avatar of avatarDimension pixels is pinned to the right edge.
            RelativeLayout.LayoutParams lLayoutParams =
                    new RelativeLayout.LayoutParams(avatarDimension, avatarDimension);
            lLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lItem.getAvatarImage().setLayoutParams(lLayoutParams);

            //  set text field

            lItem.getBubbleLayout().setBackgroundResource(R.drawable.panel_right_bkg);

            RelativeLayout.LayoutParams lLayoutParams1 =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The bubble fills the width to the left of the avatar, with a gap of margin pixels on
            // its right side.
            lLayoutParams1.addRule(RelativeLayout.LEFT_OF, lItem.getAvatarImage().getId());
            lLayoutParams1.setMargins(0, 0, margin, 0);
            lItem.getBubbleLayout().setLayoutParams(lLayoutParams1);

            lItem.getMessageText().setGravity(Gravity.RIGHT);
            lItem.getMessageTime().setGravity(Gravity.RIGHT);
        }
        else {
            //  set avatar

            lItem.getAvatarImage().setImageResource(R.drawable.default_avatar);

            RelativeLayout.LayoutParams lLayoutParams =
                    new RelativeLayout.LayoutParams(avatarDimension, avatarDimension);
            lLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lItem.getAvatarImage().setLayoutParams(lLayoutParams);

            //  set text field

            lItem.getBubbleLayout().setBackgroundResource(R.drawable.panel_left_bkg);

            RelativeLayout.LayoutParams lLayoutParams1 =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Mirrors the incoming case: the avatar sits on the left and the bubble fills the
            // width to its right, with the gap on its left.
            lLayoutParams1.addRule(RelativeLayout.RIGHT_OF, lItem.getAvatarImage().getId());
            lLayoutParams1.setMargins(margin,0,0,0);
            lItem.getBubbleLayout().setLayoutParams(lLayoutParams1);

            lItem.getMessageText().setGravity(Gravity.LEFT);
            lItem.getMessageTime().setGravity(Gravity.LEFT);

            // A null error type counts the same as eNoError.
            if (mInstantMessage.getErrorType() != null &&
                    mInstantMessage.getErrorType() != ImpsUtils.EImErrorType.eNoError) {
                liColor = mContext.getResources().getColor(R.color.textInstantMessageError);
            }
        }
        lItem.getMessageText().setText(mInstantMessage.getMessage());
        lItem.getMessageText().setTextColor(liColor);

        //  make urls and e-mail addresses clickable
        Linkify.addLinks(lItem.getMessageText(),
                Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES);

        lItem.getMessageTime().setText(mInstantMessage.getDeliveredDateString());

        return lRow;
    }
}
