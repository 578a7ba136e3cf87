package com.lanvino.voip.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.voip.R;

public class CustomToast extends Toast {
	
	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG  = Toast.LENGTH_LONG;
	
	/**
	 * Private so every CustomToast is built with its text.
	 */
	@SuppressWarnings("unused")
	private CustomToast(Context context) {
		super(context);
	}
	
	/**
	 * Toast with a custom layout: primary colour background and gray text, both taken from
	 * ColorHelper at construction time.
	 */
	public CustomToast(Context context, CharSequence text, int duration) {
		super(context);
		
		int primaryColor = ColorHelper.getPrimaryColor(); 
		int textColor = ColorHelper.getTextGrayColor();

		View customToast = View.inflate(context, R.layout.custom_toast, null);
		
		// customize toast
		View lltoast = customToast.findViewById(R.id.llCustomToast);
	    lltoast.setBackgroundColor(primaryColor);
		TextView toast_text = (TextView) customToast.findViewById(R.id.tvCustomToastText);
		toast_text.setTextColor(textColor);
		toast_text.setText(text);
        
        setView(customToast);
        setDuration(duration);
	}
	
	/**
	 * Like Toast.makeText, the result is not shown until show() is called.
	 */
	public static CustomToast makeText(Context context, CharSequence text, int duration)
	{
		CustomToast toast = new CustomToast(context, text, duration);
		return toast;
	}
	
}
