/*
 * Base fragment for login-flow pages that holds a Context and an ILoginFlow passed to its
 * two-argument constructor. It builds its root view from mLayoutId, or from a centered error
 * TextView when that ID is negative. The two-argument constructor throws when no layout ID was set
 * after annotation parsing. The no-argument constructor only logs and leaves context and flow null
 * until the setters are called. Views are parsed in onCreateView and again in onStart. Click and
 * long-click handlers do nothing until a subclass overrides them.
 */
package com.lanvino.common.uireusable.featurex;

import android.annotation.SuppressLint;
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

public abstract class PageFragmentFeatureX extends Fragment implements View.OnClickListener, View.OnLongClickListener, ILoginPage
{

	private static final String TAG = PageFragmentFeatureX.class.getSimpleName();

	/**
	 * You must set this field in your constructor! <p /> If #mLayoutId is under 0, a new empty {@link TextView} with a message that
	 * fragment wasn't properly set up, will be created and returned instead of the original layout.
	 */
	protected int mLayoutId = -1;

	//------------------------------------------------------------------------------------------------

	/**
	 * Empty constructor, needed when the {@link Fragment} is restored by Android itself. Do not use it directly;
	 * use {@link #PageFragmentFeatureX(Context, ILoginFlow)} instead, which sets the login flow and the context.
	 */
	@Deprecated
	public PageFragmentFeatureX()
	{
		Log.d(TAG, "Calling empty constructor! Errors may occur.");
		
		// No layout check follows here, so an instance built this way with a negative mLayoutId
		// falls back to the error TextView in onCreateView.
		AnnotationParser.parsePredefinedFields(this);
	}
	
	//------------------------------------------------------------------------------------------------

	/**
	 * Sets the context and the login flow, then checks that the layout ID was set.
	 */
	@SuppressLint("ValidFragment")
	public PageFragmentFeatureX(Context context, ILoginFlow flow)
	{
		setContextInternal(context);
		setLoginFlow(flow);
		
		AnnotationParser.parsePredefinedFields(this);
		// Runs after parsePredefinedFields because the thrown message expects a @Layout annotation
		// to supply mLayoutId; a value still below 0 here aborts construction.
		checkLayoutOrCrash();
	}

	//------------------------------------------------------------------------------------------------
	
	private void checkLayoutOrCrash()
	{
		if(mLayoutId < 0)
			throw new RuntimeException(this.getClass().getSimpleName() + " must have a @Layout annotation above the class name in order to inflate the layout.");	
	}

	//------------------------------------------------------------------------------------------------

	public Context getContextInternal()
	{
		// Null when the no-argument constructor was used and setContextInternal was never called;
		// getLoginFlow behaves the same way for the flow.
		return mContextInternal;
	}

	public ILoginFlow getLoginFlow()
	{
		return mFlow;
	}
	
	@Override
	public View getView()
	{
		View rootView = super.getView();
		// Throws instead of returning null, so a call made before onCreateView, or after the view
		// has been destroyed, fails immediately.
		if (rootView == null)
			throw new RuntimeException("Do not invoke #getView() before #onCreateView() is called!");
		return rootView;
	}

	//------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v)
	{
		
	}

	//------------------------------------------------------------------------------------------------
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View rootView;
		if (mLayoutId < 0)
		{
			// Falls back to the base controller's context when the fragment has no activity, so
			// the error view and its string can still be built.
			Context c = getActivity() == null ? Controllers.get().base.getContext() : getActivity();

			TextView errorText = new TextView(c);
			String errorMessage = getClass().getSimpleName() + ": ";
			errorMessage += c.getString(R.string.tFeatureX_bad_state);
			errorText.setText(errorMessage);
			errorText.setGravity(Gravity.CENTER);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			errorText.setLayoutParams(params);
			Log.w(TAG, "Asking for a new root View without setting the #mLayoutId. This may crash the app in the future.");
			rootView = errorText;
		}
		else
		{
			// The cast requires the inflated root to be a ViewGroup, otherwise ClassCastException
			// is thrown; the first parseViews pass then runs on the freshly inflated tree.
			rootView = (ViewGroup) inflater.inflate(mLayoutId, container, false);
			AnnotationParser.parseViews(this, rootView, false);	
		}

		String tag = this.getClass().getSimpleName() + "_layout";
		// All instances of one subclass share this ID: the simple class name plus "_layout" is
		// hashed with String.hashCode, which can be negative.
		rootView.setId(tag.hashCode());
		Log.i(TAG, "Setting #onCreateView() layout ID to \"" + tag + "\"#hashCode(): " + tag.hashCode());

		return rootView;
	}

	//------------------------------------------------------------------------------------------------
	
	@Override
	public boolean onLongClick(View v)
	{
		// Returning false reports the long click as not consumed.
		return false;
	}

	//------------------------------------------------------------------------------------------------
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The error TextView is not a ViewGroup, so only an inflated layout gets the second
		// parseViews pass.
		if (getView() != null && getView() instanceof ViewGroup)
		{
			AnnotationParser.parseViews(this, getView(), true);	
		}
	}

	//------------------------------------------------------------------------------------------------
	
	public void setContextInternal(Context context)
	{
		mContextInternal = context;
	}

	//------------------------------------------------------------------------------------------------
	
	public void setLoginFlow(ILoginFlow flow)
	{
		mFlow = flow;
	}
	
	//------------------------------------------------------------------------------------------------
	//	fields
	//------------------------------------------------------------------------------------------------
	
	private Context mContextInternal;
	private ILoginFlow mFlow;

}
