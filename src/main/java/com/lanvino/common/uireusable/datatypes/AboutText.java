package com.lanvino.common.uireusable.datatypes;

import android.text.Spanned;

/**
 * One line of an about list: plain text, or a spanned text such as a link.
 */
public class AboutText {
	public final String text;
	public final Spanned spanned;

	public AboutText(String text) {
		this.text = text;
		this.spanned = null;
	}

	public AboutText(Spanned spanned) {
		this.text = null;
		this.spanned = spanned;
	}

	public String getText() {
		return text;
	}

	public Spanned getSpanned() {
		return spanned;
	}
}
