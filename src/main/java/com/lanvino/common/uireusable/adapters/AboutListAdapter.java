/*
 * Binds AboutText items into a caller-given row layout: the text colour is applied once per
 * holder, and each bind shows the item's spanned text, falling back to its plain text when
 * getSpanned returns null.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.AboutText;
import com.solmetro.gd.R;

/**
 * Shows the lines of an about list in one text colour.
 */
public class AboutListAdapter extends AbstractRecyclerAdapter<AboutText, AboutListAdapter.ViewHolder> {
	private final int mTextColor;

	public AboutListAdapter(RecyclerView recyclerView, int layoutId, int textColor) {
		super(recyclerView, layoutId);
		mTextColor = textColor;
	}

	@Override
	protected ViewHolder provideNewViewHolder(View view, int viewType) {
		return new ViewHolder(view);
	}

	@Override
	protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
		// onUpdateNeeded never sets the colour, so this hook is the only place it is applied.
		holder.text.setTextColor(mTextColor);
	}

	@Override
	protected void onUpdateNeeded(ViewHolder holder, int position) {
		AboutText item = getDataProvider().getItemAt(position);
		holder.text.setText(item.getSpanned() != null ? item.getSpanned() : item.getText());
	}

	public static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
		final TextView text;

		public ViewHolder(View view) {
			super(view);
			// The constructor's layout must contain tvAboutText, else text is null and binding
			// throws.
			text = (TextView) view.findViewById(R.id.tvAboutText);
		}
	}
}
