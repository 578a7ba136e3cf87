/*
 * Toast built on a custom layout, with the brand colour as background and its contrast colour for
 * the text. The static factories mirror the platform Toast ones, and each creates a new instance
 * through the public constructor.
 */
package com.lanvino.voip.ui.custom;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.R;

public class CustomToast extends Toast {
	
	/**
	 * Aliases of the platform duration constants, so callers can pass them without referring to
	 * Toast.
	 */
	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG  = Toast.LENGTH_LONG;
	
	@SuppressWarnings("unused")
	private CustomToast(Context context) {
		super(context);
	}
	
	/**
	 * Toast with a custom layout: brand colour background and its contrast colour for the text,
	 * both taken from the colour settings at construction time.
	 */
	public CustomToast(Context context, CharSequence text, int duration) {
		super(context);
		
		// The brand colour string is read from settings and decoded to a colour int, and the text
		// colour is derived from it so the two contrast.
		int primaryColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		int textColor = Coloring.get().getContrastColor(primaryColor);

		View customToast = View.inflate(context, R.layout.custom_toast, null);
		
		// customize toast
		View lltoast = customToast.findViewById(R.id.llCustomToast);
	    lltoast.setBackgroundColor(primaryColor);
		TextView toast_text = (TextView) customToast.findViewById(R.id.tvCustomToastText);
		toast_text.setTextColor(textColor);
		toast_text.setText(text);
        
        // Replacing the default view means show() displays this layout; the duration is one of
        // LENGTH_SHORT or LENGTH_LONG.
        setView(customToast);
        setDuration(duration);
	}
	
	public static CustomToast makeText(Context context, CharSequence text, int duration)
	{
		return new CustomToast(context, text, duration);
	}

	public static CustomToast makeText(Context context, int resId, int duration)
	{
		// getText keeps any styling in the string resource.
		return makeText(context, context.getText(resId), duration);
	}

	/** Same as {@link #makeText(Context, CharSequence, int)}. */
	public static CustomToast makeCustText(Context context, CharSequence text, int duration)
	{
		return makeText(context, text, duration);
	}

	public static CustomToast makeCustText(Context context, int resId, int duration)
	{
		return makeText(context, resId, duration);
	}
	
}
