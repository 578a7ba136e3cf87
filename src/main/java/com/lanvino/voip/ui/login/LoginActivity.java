/*
 * Hosts the login pages in a single fragment container and picks the page from the provisioning
 * login state. onStart maps that state through convertState: logged in starts MainActivity and
 * finishes, trying to log in shows page 1, and otherwise page 0 is pushed or a page stack saved in
 * UiStorage is restored. Pages switch through changeState, called by the pages through ILoginFlow,
 * and through onBackPressed, which pops mPageStack. Page fragments are built by reflection and
 * kept in mPages. doOnStopOperation drops that cache and saves the stack unless the activity is
 * finishing.
 */
package com.lanvino.voip.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.ILoginPage;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.login.pages.LoggingInFragment;
import com.lanvino.voip.ui.login.pages.LoginAboutFragment;
import com.lanvino.voip.ui.login.pages.LoginFragment;
import com.solmetro.gd.R;

import java.lang.reflect.Constructor;
import java.util.Stack;

public class LoginActivity extends AbstractLifecycleActivity implements ILoginFlow{
	private static final String STACK_KEY = "stack_key";
	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Index of the page on screen; -1 until onStart or changeState sets it.
	 */
	private int mState = -1;
	/**
	 * Indexed by page number. Index 2 has no page because onStart leaves for MainActivity when the
	 * state is 2 instead of showing a fragment.
	 */
	Class<? extends PageFragmentFeatureX>[] PAGES = new Class[]{
			LoginFragment.class, 
			LoggingInFragment.class, 
			null,
			LoginAboutFragment.class};
	private Handler mHandler = new Handler();
	private SparseArray<Fragment> mPages = new SparseArray<Fragment>(4);
	/**
	 * History of page indices for back navigation; the top is the page on screen.
	 */
	private Stack<Integer> mPageStack = new Stack<Integer>();

	@Override
	protected void onStart() {
		super.onStart();

		EProvisioningLoginState state = Controllers.get().provisioning.getLoginState();
		int astate = convertState(state);
		if (astate == 2) {
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			finish();
		} else if (state == EProvisioningLoginState.TryingToLogin)
			changeState(1, false);
		 else {
			// States 1 and 2 are handled above, so astate is always 0 here and the login page is
			// pushed unless it is already on top.
			pushAndSet(astate, astate == 1 ? false : true);
			
			@SuppressWarnings("unchecked")
			Stack<Integer> savedStack = (Stack<Integer>) UiStorage.get().restore(STACK_KEY);
			
			// A saved stack replaces the one just built, and its top becomes the page shown; for
			// example, a saved [0, 3] reopens page 3, and back then returns to page 0.
			if (savedStack != null && !savedStack.isEmpty()) {
				mPageStack = savedStack;
				UiStorage.get().clear(STACK_KEY);
				mState = mPageStack.peek();
			} 
			
			Fragment fragment = getFragment(mState);
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        	ft.replace(R.id.activity_login_fragment_container, fragment);
	        	ft.disallowAddToBackStack();
	        // commitAllowingStateLoss lets the replace run even after state has been saved, and
	        // executePendingTransactions applies it immediately instead of on a later frame.
	        ft.commitAllowingStateLoss();
	        getSupportFragmentManager().executePendingTransactions();
		}
	}
	
	@Override
	public void doOnStopOperation() {
		// Cached fragments are dropped so the next onStart builds fresh pages, and any posted
		// back-navigation runnable is cancelled.
		mPages.clear();
		mHandler.removeCallbacksAndMessages(null);
		// The stack is kept only when the activity is expected to return; a finishing activity
		// leaves nothing behind in UiStorage.
		if (!isFinishing())
			UiStorage.get().save(STACK_KEY, mPageStack);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.featurex_activity_login);
		
		Log.i(TAG, TAG + " creating..");
		// finish() only schedules the close, so the rest of onCreate still runs after this.
		if (Controllers.isDestroyed() || Observables.isDestroyed()) {
			finish();
		}
	}

	// Maps the provisioning login state to a page index: 0 login, 1 logging in, 2 logged in
	public int convertState(EProvisioningLoginState aState) {
		int st;
		switch (aState) {
		case TryingToLogin:
			st = 1;
			break;
		case LoggedIn:
			st = 2;
			break;
		default:
			st = 0;
			break;
		}
		return st;
	}
	
	@Override
	public void doOnDestroyOperation() {
		Log.i(TAG,TAG +  " destroying..");
	}

	private void pushAndSet(int state, boolean aPush) {
		// Pushes only when asked and when the top differs, so calling changeState twice for the
		// same page leaves one entry on the stack.
		if ((mPageStack.isEmpty()
				|| mPageStack.peek() != state) && aPush) {
            mPageStack.push(state);
        }
		mState = state;
	}
	

	public int getState() {
		return mState;
	}

	@Override
	public void onBackPressed() {

		// Back on the logging-in page closes the activity instead of returning to the previous
		// page.
		if (mState == 1) {
			finish();
		} else if (mPageStack.isEmpty() || mPageStack.size() == 1) {
			finish();
		} else {
			// Drops the current page and shows the one below it; for example, [0, 3] becomes [0]
			// and page 0 is shown. The stack holds at least two entries here, so the fallback to 0
			// is not reached.
			mPageStack.pop();
			int backState = 0;
			try {
				backState = mPageStack.peek();
			} catch (Exception e) {}
			
			mState = backState;
			// The fragment swap is posted to run after the back handling returns;
			// doOnStopOperation cancels it if the activity stops first.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showFragment(mState, true);
				}
			});
		}
	}

	@Override
	public boolean changeState(int aState, boolean aPush) {
    	pushAndSet(aState, aPush);
		showFragment(mState, false);
		return true;
	}

	private void showFragment(int aState, boolean aDirection) {
		Fragment fragment = getFragment(aState);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.activity_login_fragment_container, fragment);
			ft.disallowAddToBackStack();
		ft.commitAllowingStateLoss();
		ft.setTransition(aDirection ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE: FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        getSupportFragmentManager().executePendingTransactions();
	}
	
	private Fragment getFragment(int aState) {
		ensureFragment(aState);
		return mPages.get(aState);
	}
	
	// Creates a new page instance through its (Context, ILoginFlow) constructor
	private void ensureFragment(int aState) {
        // The cached value is overwritten below, so every call creates and stores a new page
        // instance.
        ILoginPage instance = (ILoginPage)mPages.get(aState);
        Class<? extends PageFragmentFeatureX> clazz = PAGES[aState];
        	
        	Constructor<? extends PageFragmentFeatureX> constructor;
    		try {
    			// Needs a public (Context, ILoginFlow) constructor, and this activity is passed as
    			// both arguments. Any reflection failure is rethrown unchecked with the page class
    			// name.
    			constructor = clazz.getConstructor(Context.class, ILoginFlow.class);
    			constructor.setAccessible(true);
    			instance = (ILoginPage) constructor.newInstance(this ,this);
    		} catch (Exception e) {
    			throw new RuntimeException("Cannot create page " + clazz.getSimpleName(), e);
    		}
        	mPages.put(aState, (PageFragmentFeatureX) instance);
    }
	
}
