/*
 * Binds ImListItemData rows into message bubbles and resolves incoming senders lazily. A bind that
 * finds no match in the ParticipantMatcher asks it to load one. When the matcher reports a match
 * through onParticipantMatched, the whole list is bound again and each row looks its sender up
 * anew. The constructor registers the adapter as the matcher's listener and installs the data
 * provider, so it is ready to bind at once.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey;
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ImListItemData;
import com.solmetro.gd.R;

/**
 * The messages of a conversation: the user's own on the right, incoming ones on the left with the
 * sender's name and photo (looked up through the participant matcher), time stamps alone.
 */
public class ImMessageListAdapter extends AbstractRecyclerAdapter<ImListItemData, ImMessageListAdapter.ViewHolder>
		implements OnParticipantMatchedListener {

	private final ParticipantMatcher mMatcher;

	public ImMessageListAdapter(RecyclerView recyclerView, ParticipantMatcher matcher, ISimpleDataProvider<ImListItemData> provider) {
		super(recyclerView, R.layout.im_message_item);
		mMatcher = matcher;
		// Without this registration, lookups started in onUpdateNeeded would never trigger a
		// redraw.
		mMatcher.setListener(this);
		setDataProvider(provider);
	}

	@Override
	protected ViewHolder provideNewViewHolder(View view, int viewType) {
		return new ViewHolder(view);
	}

	@Override
	protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
	}

	@Override
	protected void onUpdateNeeded(ViewHolder holder, int position) {
		ImListItemData item = getDataProvider().getItemAt(position);
		// Any type other than TimeStamp and Incoming counts as the user's own message, with the
		// bubble at the end and no avatar.
		boolean timeStamp = item.getType() == EInstantMessageType.TimeStamp;
		boolean incoming = item.getType() == EInstantMessageType.Incoming;

		// Time stamp rows hide the bubble and show only the time.
		holder.bubble.setVisibility(timeStamp ? View.GONE : View.VISIBLE);
		// START and END rather than left and right, so right-to-left layouts mirror the sides.
		holder.bubble.setGravity(incoming ? Gravity.START : Gravity.END);
		holder.time.setText(item.getDeliveredDate());
		// Text is cleared for time stamps so a recycled holder does not keep an old message.
		holder.text.setText(timeStamp ? null : item.getMessage());

		// Stays null unless a match is found, which hides the sender line below.
		String sender = null;
		holder.avatar.setVisibility(incoming ? View.VISIBLE : View.GONE);
		// The default avatar is reset on every bind so a recycled row never shows another sender's
		// photo; it stays when the match has no photo.
		holder.avatar.setImageResource(R.drawable.default_avatar);
		if (incoming && item.getRemoteAddress() != null) {
			// Keyed only by the remote address as an XMPP JID; no other MatcherKey field is set
			// here.
			MatcherKey key = new MatcherKey();
			key.xmppJid = item.getRemoteAddress();
			ParticipantMatch match = mMatcher.getMatchedInfo(key);
			if (match == null) {
				// No match yet: each bind of this row starts the lookup again, and the row shows
				// no sender name until onParticipantMatched redraws.
				mMatcher.loadParticipantInfo(key, item.getRemoteAddress());
			} else {
				sender = match.displayName;
				if (match.photo != null) {
					holder.avatar.setImageBitmap(match.photo);
				}
			}
		}
		holder.state.setText(sender);
		// A null sender hides the line, so own messages and unmatched incoming ones show none.
		holder.state.setVisibility(sender == null ? View.GONE : View.VISIBLE);
	}

	/** A sender was found: redraw the rows with its name and photo. */
	@Override
	public void onParticipantMatched(ParticipantMatch match) {
		// Redraws every row, not only those of the matched sender, since the adapter keeps no map
		// from address to position.
		notifyDataSetChanged();
	}

	public static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
		final LinearLayout bubble;
		final TextView text;
		final TextView time;
		final TextView state;
		final ImageView avatar;

		public ViewHolder(View view) {
			super(view);
			bubble = (LinearLayout) view.findViewById(R.id.im_message_item_llBubble);
			text = (TextView) view.findViewById(R.id.im_message_item_tvMessageText);
			time = (TextView) view.findViewById(R.id.im_message_item_tvMessageTime);
			state = (TextView) view.findViewById(R.id.im_message_item_tvMessageState);
			avatar = (ImageView) view.findViewById(R.id.im_message_item_iv_avatarImage);
		}
	}
}
