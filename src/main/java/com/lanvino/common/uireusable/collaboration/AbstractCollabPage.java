/*
 * Base fragment for collaboration pages that builds its root view from the layout ID in mLayoutId.
 * When that ID is still negative, it builds a full-size centered TextView naming the class and a
 * bad-state message instead. An inflated root goes through AnnotationParser.parseViews twice: once
 * in onCreateView, and again in onStart. getView() throws instead of returning null, so it may
 * only be called once onCreateView has produced a view.
 */
package com.lanvino.common.uireusable.collaboration;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.util.Log;
import com.google.android.gms.R;

public abstract class AbstractCollabPage extends Fragment implements View.OnClickListener, View.OnLongClickListener
{
	
	private static final String TAG = AbstractCollabPage.class.getSimpleName();

	/**
	 * You must set this field in your constructor! <p /> If #mLayoutId is under 0, a new empty {@link TextView} with a message that
	 * fragment wasn't properly set up, will be created and returned instead of the original layout.
	 */
	protected int mLayoutId = -1;

	//------------------------------------------------------------------------------------------------

	@Deprecated
	public AbstractCollabPage()
	{
		Log.d(TAG, "Calling empty constructor! Errors may occur.");

		// The field initializer has already set mLayoutId to -1 when this runs, so any value
		// parsePredefinedFields assigns there is kept. setRetainInstance(true) keeps this instance
		// across activity re-creation instead of building a new one.
		AnnotationParser.parsePredefinedFields(this);
		setRetainInstance(true);
	}

	//------------------------------------------------------------------------------------------------

	@Override
	public View getView()
	{
		View rootView = super.getView();
		// Throws instead of returning null, so onStart and other callers never get a missing root.
		if (rootView == null)
			throw new RuntimeException("Do not invoke #getView() before #onCreateView() is called!");
		return rootView;
	}

	//------------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View rootView;
		if (mLayoutId < 0)
		{
			// Without an attached activity the context comes from the base controller, so the
			// fallback view and its string can still be built.
			Context c = getActivity() == null ? Controllers.get().base.getContext() : getActivity();

			TextView errorText = new TextView(c);
			String errorMessage = getClass().getSimpleName() + ": ";
			errorMessage += c.getString(R.string.tCollab_FragmentBadState);
			errorText.setText(errorMessage);
			errorText.setGravity(Gravity.CENTER);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			errorText.setLayoutParams(params);
			Log.w(TAG, "Asking for a new root View without setting the #mLayoutId. This may crash the app in the future.");
			rootView = errorText;
		}
		else
		{
			// The cast requires the layout's root to be a ViewGroup; any other root throws
			// ClassCastException.
			rootView = (ViewGroup) inflater.inflate(mLayoutId, container, false);
			AnnotationParser.parseViews(this, rootView, false);	
		}

		String tag = this.getClass().getSimpleName() + "_layout";
		// Every instance of the same subclass gets the same root ID: the tag is the simple class
		// name plus "_layout", and the ID is that String's hashCode.
		rootView.setId(tag.hashCode());
		Log.i(TAG, "Setting #onCreateView() layout ID to \"" + tag + "\"#hashCode(): " + tag.hashCode());

		return rootView;
	}

	//------------------------------------------------------------------------------------------------
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The fallback TextView is not a ViewGroup, so only an inflated layout gets this second
		// parseViews pass.
		if (getView() instanceof ViewGroup)
		{
			AnnotationParser.parseViews(this, getView(), true);	
		}
	}

}
