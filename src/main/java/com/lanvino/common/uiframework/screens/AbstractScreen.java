/*
 * Provides the shared base for screens that UiManager shows. The constructor takes singletons from
 * UiManager, PresenterManager, UiStorage and Controllers, runs the annotation pass, inflates the
 * layout and builds the toolbar menu. Most lifecycle callbacks only log. onStart refreshes the
 * title, up arrow and colors and registers the screen as UiManager's menu listener, and onStop
 * removes that listener. The nested state enum says which lifecycle moves are legal, and setState
 * records whatever the caller decides. No field holds the presenter: each getPresenter call asks
 * PresenterManager, and toString and hashCode depend on that lookup.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.util.Log;
import com.solmetro.gd.R;

import java.util.Arrays;

/**
 * 
 * View part of MVP.
 *
 * @param <Presenter> presenter type backing this screen
 */
public abstract class AbstractScreen<Presenter extends AbstractPresenter> implements
                                                                      PopupMenu.OnMenuItemClickListener,
                                                                      Toolbar.OnMenuItemClickListener,
                                                                      View.OnClickListener, View.OnLongClickListener,
                                                                      IPresenterObserver<Presenter>, IScreenActions<Presenter>
{
	
	/**
	 * Toolbar menu resource that inflateMenu uses; a value of -1 skips the screen-specific menu.
	 */
	protected int								mMenuId;
	protected int								mLayoutId;
	protected String							mName;
	protected ViewGroup							mLayout;
	protected ICoordinator						mCoordinator;
	protected IScreenEnum						mDescriptor;
	protected Context							mContext;
	protected boolean							mIsCached;
	protected boolean							mIsShown;
	protected IScreenEnum						mParent;
	protected FragmentManager                   mChildFragmentManager;
	/**
	 * Holds the one open popup; showPopup replaces it, and dismissPopup closes it and sets it back
	 * to null.
	 */
	protected PopupMenu						    mPopupMenu;
	
	/**
	 * The annotation pass fills this from the screen_toolbar_left name; if it is still null,
	 * getToolbar looks up the same id itself.
	 */
	@Inject (back = ESetting.ColorNavBar, col = true, name = "screen_toolbar_left")
	private com.lanvino.common.customelements.internal.views.Toolbar	mToolbar;
		
	// ----------------------------------------
	// Fields
	// ----------------------------------------

	protected EScreenState	mScreenState	= EScreenState.NONE;

	// ----------------------------------------
	// State thangs
	// ----------------------------------------

	public enum EScreenState
	{
		/** Created, not yet started. */
		CREATED,

		/** Checkpoint: Started again after being stopped. */
		RESTARTED,

		/** Checkpoint: Started, not yet resumed (User Interaction). */
		STARTED,

		/** Checkpoint: Started and Resumed (User Interaction) */
		RESUMED,

		/** Checkpoint: Paused and No longer receiving calls. */
		PAUSED,

		/** Checkpoint: Stopped. */
		STOPPED,

		/** Checkpoint: Ready to be gc'd. */
		DESTROYED,

		/**
		 * No state. I.e. Non-existent. Could be either entirely new or it had
		 * been gc'd.
		 */
		NONE;

		/**
		 * This is used for screens tracking the creation/destruction of
		 * screens. Once the user traverses to a screen callbacks will be called
		 * in order. We need to ensure this method can be traversed in this
		 * order, and that we don't try to destroy something that's already been
		 * destroyed.
		 * 
		 * @param startState
		 *            Initial state.
		 * @param newState
		 *            State we are trying to shift to. If it's valid it will
		 *            return true and the caller should set the new state. If
		 *            not valid it returns false, and the caller should ignore
		 *            the given call.
		 * 
		 * @return boolean - see param descriptions for details.
		 */
		public static boolean canTransition(EScreenState startState, EScreenState newState)
		{
			// The result depends on explicit lists and on enum position, so reordering the
			// constants changes which moves pass.
			boolean canTransition = true;
			switch (newState)
			{
				case CREATED:
				{
					// Only a fresh screen (NONE) can be created; a second CREATED call is
					// rejected.
					if (!(startState == NONE))
					{
						canTransition = false;
					}
					break;
				}

				case RESTARTED:
				{
					if (!(startState == STOPPED))
					{
						canTransition = false;
					}
					break;
				}

				case STARTED:
				{
					// STARTED accepts CREATED, RESTARTED or STOPPED, so a move straight from
					// STOPPED to STARTED without a restart also passes.
					if (!((startState == STOPPED) || (startState == RESTARTED) || (startState == CREATED)))
					{
						canTransition = false;
					}
					break;
				}

				case RESUMED:
				{
					// A resume must follow either a start or a pause.
					if (!((startState == PAUSED) || (startState == STARTED)))
					{
						canTransition = false;
					}
					break;
				}

				case PAUSED:
				case STOPPED:
				case DESTROYED:
				{
					// Teardown states need a start state other than CREATED with a lower ordinal
					// (CREATED is 0, DESTROYED is 6, NONE is 7). For example, RESUMED(3) to
					// PAUSED(4) passes, STOPPED(5) to PAUSED(4) fails, DESTROYED to DESTROYED
					// fails, and NONE(7) can never be torn down.
					if (!((startState != CREATED) && startState.ordinal() < newState.ordinal()))
					{
						canTransition = false;
					}
					break;
				}

				default:
				{
					// Only NONE reaches here as a target, so a move back to NONE is always
					// refused.
					canTransition = false;
					break;
				}
			}

			return canTransition;
		}
	}

	// ----------------------------------------
	// Utility classes
	// ----------------------------------------

	protected UiStorage		mCache;
	protected UiManager		mScreenManager;
	protected PresenterManager	mPresenterManager;
	protected Controllers		mControllers;
	protected Handler       	mHandler;
	
	/**
	 * Marks the first inflation, done in the constructor; invalidateMenu() passes an empty string
	 * instead, so updateMenuItems overrides can tell the two apart.
	 */
	private static final String MENU_INFLATION_COMPLETE = "inflation complete";

	protected AbstractScreen()
	{
		mCache = UiStorage.get();
		mScreenManager = UiManager.get();
		mPresenterManager = PresenterManager.get();
		mControllers = Controllers.get();
		// Inflation uses UiManager's context; setContext may replace it later, but by then the
		// layout is already inflated with this one.
		mContext = mScreenManager.getContext();
		mHandler = mScreenManager.getHandler();
		
		// This runs before getLayoutId() is read, so values it assigns are seen below; a subclass
		// constructor body runs only after this constructor returns, so assignments made there
		// come too late for inflation.
		AnnotationParser.parsePredefinedFields(this);
		
		// A zero layout id leaves mLayout null, and then no views are parsed and no menu is built.
		if(getLayoutId() > 0)
		{
		    mLayout = (ViewGroup) View.inflate(mContext, getLayoutId(), null);
		    AnnotationParser.parseViews(this, mLayout, false);
		    
		    inflateMenu(MENU_INFLATION_COMPLETE);
		}
	}	
	
	private void inflateMenu(String inflationState) 
	{
		boolean useDefault = false;
		MenuInflater inflater = new SupportMenuInflater(mContext);
		
		if(mToolbar != null) 
		{
			Menu menu = mToolbar.getMenu();
			if(menu != null) 
			{
				// Any value other than -1 is inflated as a menu resource into the toolbar's own
				// menu.
				if(mMenuId != -1) 
				{
					inflater.inflate(mMenuId, menu);
					useDefault = true;
				}
				
				// We need to combine some menus in the screen/activity.
				if(mScreenManager.isDefaultMenuInUse()) 
				{
					// The default menu is inflated into a detached MenuBuilder and copied across.
					// Each copy keeps only group, id, order and title, so icons and other item
					// attributes are not carried over.
					MenuBuilder defaultMenu = new MenuBuilder(mContext);
					inflater.inflate(mScreenManager.getDefaultMenuId(), defaultMenu);
					
					// Add them all to the toolbar menu
					for(int i=0; i<defaultMenu.size(); i++) 
					{
						MenuItem item = defaultMenu.getItem(i);
						menu.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle());
					}
				
					useDefault = true;
				}
				
				
				if(useDefault) 
				{
					// When either menu added items, clicks go to UiManager's handler rather than
					// to this screen.
					mToolbar.setOnMenuItemClickListener(mScreenManager.getScreenManagerMenuItemClickHandler());
				}
				
				// The hook runs after every inflation, even when nothing was added.
				updateMenuItems(menu, inflationState);
			}
		}
	}

	private void updateUpNavigation()
	{
		if(mToolbar != null)
		{
			// A screen with no parent gets no arrow and no listener.
			if (getParent() == null)
			{
				mToolbar.setNavigationOnClickListener(null);
				mToolbar.setNavigationIcon(null);
			}
			else
			{
				mToolbar.setNavigationIcon(R.drawable.ic_navigation_arrow);
				mToolbar.setNavigationOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						
						// The screen set is popped only while this screen is on top of UiManager's
						// stack, compared by enum name.
						if(mDescriptor.name().equals(mScreenManager.peek().name()))
						{
							UiManager.get().pop(mDescriptor.getScreenSet());
						}
						
						onUpNavigationClicked(v);
					}
				});
			}
		}
	}
	
	/**
	 * Allows you to destroy this screen's presenter preemptively.
	 * 
	 * @return boolean - Whether we actually destroyed it, or not
	 */
	@Override
	public boolean destroyPresenter()
	{
		return mPresenterManager.destroyPresenter(this);
	}
	
	protected void dismissPopup()
	{
		if(mPopupMenu != null)
		{
			mPopupMenu.dismiss();
			mPopupMenu = null;
		}
	}

	@Override
	public ICoordinator getCoordinator()
	{
		return mCoordinator;
	}

	@Override
	public IScreenEnum getDescriptor()
	{
		return mDescriptor;
	}

	@Override
	public ViewGroup getLayout()
	{
		return mLayout;
	}

	@Override
	public int getLayoutId()
	{
		return mLayoutId;
	}
	
	@Override
	public String getName()
	{
		return mName;
	}

	@Override
	public IScreenEnum getParent()
	{
		return mParent;
	}

	@Override
	public Presenter getPresenter()
	{
		// PresenterManager is asked on every call, with this screen as the key; nothing is cached
		// here.
		return mPresenterManager.getPresenter(this);
	}

	@Override
	public String getPresenterName()
	{
		return getPresenterClass().getName();
	}

	@Override
	public EScreenState getState()
	{
		return mScreenState;
	}

	@Override
	public com.lanvino.common.customelements.internal.views.Toolbar getToolbar()
	{
		// Returns null while there is no layout, even if mToolbar was injected; otherwise it looks
		// up the toolbar once and keeps it.
		com.lanvino.common.customelements.internal.views.Toolbar toolbar = null;
		
		if(mLayout != null)
		{
			if(mToolbar == null)
			{
				mToolbar = (com.lanvino.common.customelements.internal.views.Toolbar) mLayout.findViewById(R.id.screen_toolbar_left);
			}
			
			toolbar = mToolbar;			
		}
		
		return toolbar;
	}

	@Override
	public int hashCode()
	{
		// The hash comes from mName and the presenter's class name, so renaming a screen changes
		// its hash. Through toString it also dereferences getPresenter(), which must not return
		// null.
		return this.toString().hashCode();
	}

	public void invalidateMenu()
	{
		invalidateMenu("");
	}
	
	public void invalidateMenu(String inflationState)
	{
		if(mToolbar != null)
		{
			// Clearing first keeps re-inflation from adding items twice.
			mToolbar.getMenu().clear();
		}
		
		inflateMenu(inflationState);
	}
	
	@Override
	public boolean isCached()
	{
		return mIsCached;
	}

	@Override 
	public boolean isShown()
	{
		return mIsShown;
	}

	protected void log(String message)
	{
		// Logs only when ClientConfig reports debug mode; the lifecycle methods below call Log.d
		// directly and log regardless.
		if (ClientConfig.get().isDebugMode())
		{
			Log.d(getName(), message);
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// Only logs; a screen that needs the result overrides this.
		log(String.format("Activity result! Activity = %s, requestCode = %s, resultCode = %s, data = %s", activity, requestCode, resultCode, data));
	}
	
	@Override
	public void onClick(View view) {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(mName, "Screen creating... Bundle is " + savedInstanceState);
	}
	
	@Override
	public void onDestroy(boolean finishing)
	{
		Log.d(mName, "Screen destroying, activity is " + (finishing ? "" : "not ") + "finishing...");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean onLongClick(View view)
	{
		return false;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) { return false; }
	
	@Override
	public void onPause(boolean finishing)
	{
		Log.d(mName, "Screen pausing, activity is " + (finishing ? "" : "not ") + "finishing...");
		// The popup is closed on pause so it does not stay open once the screen stops taking
		// input.
		dismissPopup();
	}
	
	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) 
	{
		log(String.format("Permission result ready! Activity = %s, requestCode = %s, permissions = %s, grantResults = %s", activity, requestCode, Arrays.toString(permissions), Arrays.toString(grantResults) ));
	}
	
	@Override
	public void onRestart()
	{
		Log.d(mName, "Screen restarting...");
	}

	@Override
	public void onResume()
	{
		Log.d(mName, "Screen resuming...");
	}
	
	@Override
	public void onStart(Bundle savedInstanceState)
	{
		Log.d(mName, "Screen starting... Bundle is " + savedInstanceState);
		
		updateTitle();
		
		// Makes this screen UiManager's menu-item target while it is started; onStop clears it
		// with null.
		mScreenManager.setScreenMenuItemClickListener(this);
		updateUpNavigation();	
		
		// Runs the annotation pass again with recoloring each time the screen starts.
		recolorAll();
		
	}	
	
	@Override
	public void onStop(boolean finishing)
	{
		Log.d(mName, "Screen stopping, activity is " + (finishing ? "" : "not ") + "finishing...");
		
		mScreenManager.setScreenMenuItemClickListener(null);
	}

	protected void onUpNavigationClicked(View v)
	{
		if (mCoordinator == null)
		{
			// The Exception is passed only so the log gets a stack trace; nothing is thrown.
			Log.e(getName(), "Coordinator is {null}. Cannot flow from here.", new Exception("Cannot transition screens"));
		}
		else if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
		{
			Log.e(getName(), "Not transitioning, activity is finishing");
		}
		else
		{
			// The ORIGIN entry records which screen and method started the flow.
			Bundle bundle = new Bundle(1);
			bundle.putString("ORIGIN", getName() + "#onUpNavigationClicked()");
			// UiManager's stack is popped before flowing to the parent; if goTo returns null, no
			// transition happened, and this is only logged.
			mScreenManager.pop();
			
		
			if( mCoordinator.useBundle( bundle ).flow().goTo( getParent() ) == null )
			{
				Log.e(getName(), "Not transitioning, parent screen is " + getParent());
			}
		}
	}
	
	public void recolorAll() 
	{
		// Same pass as in the constructor, but with the third argument true.
		AnnotationParser.parseViews(this, mLayout, true);			
	}

	protected Object restore(int key)
	{
		// save and restore delegate to the UiStorage instance taken in the constructor, with
		// separate overloads for int and String keys.
		return mCache.restore(key);
	}

	protected Object restore(String key)
	{
		return mCache.restore(key);
	}

	protected void save(int key, Object data)
	{
		mCache.save(key, data);
	}

	protected void save(String key, Object data)
	{
		mCache.save(key, data);
	}

	@Override
	public void setCached(boolean cached)
	{
		mIsCached = cached;
	}

	@Override 
	public void setChildFragmentManager(FragmentManager fm)
	{
	    mChildFragmentManager = fm;
	}
	
	@Override
	public void setContext(Context mContext)
	{
		this.mContext = mContext;
	}

	@Override
	public void setCoordinator(ICoordinator coordinator)
	{
		mCoordinator = coordinator;
	}

	@Override
	public void setDescriptor(IScreenEnum descriptor)
	{
		mDescriptor = descriptor;
	}

	@Override
	public void setIsShown(boolean isShown)
	{
		mIsShown = isShown;
	}

	@Override 
	public void setName(String name)
	{
		mName = name;
	}

	@Override
	public void setParent(IScreenEnum parent)
	{
		mParent = parent;
	}

	@Override
	public void setState(EScreenState state)
	{
		// Stores the state without calling canTransition; callers check the move first, as that
		// method's contract describes.
		mScreenState = state;
	}
	
	protected void showPopup(int menuId, View pinholderView)
	{
		// Closing the previous popup keeps at most one open; its item clicks land in
		// onMenuItemClick, which returns false unless overridden.
		dismissPopup();
		
		mPopupMenu = new PopupMenu(mContext, pinholderView);
		mPopupMenu.getMenuInflater().inflate(menuId, mPopupMenu.getMenu());
	
		mPopupMenu.setOnMenuItemClickListener(this);
		mPopupMenu.show();
	}
	
	protected void showPopup(int menuId, View pinholderView, int horizontalGravity)
	{
		dismissPopup();
		
		// Same as the two-argument form, but the gravity goes to PopupMenu to align the popup
		// against the anchor.
		mPopupMenu = new PopupMenu(mContext, pinholderView, horizontalGravity);
		mPopupMenu.getMenuInflater().inflate(menuId, mPopupMenu.getMenu());
		mPopupMenu.setOnMenuItemClickListener(this);
		mPopupMenu.show();
	}
	
	@Override
	public String toString()
	{
		return mName + " <" + getPresenter().getClass().getSimpleName() + ">";
	}
	
	/**
	 * Empty hook; overrides can edit the toolbar menu after each inflation, using the passed
	 * state.
	 */
	protected void updateMenuItems(Menu menu, String inflationState) {}
	

	@Override
	public void updateTitle() 
	{
		if(mToolbar != null)
		{	
			// A null title is shown as an empty string, which clears any previous title.
			mToolbar.setTitle(getTitle() == null ? "" : getTitle());
		}
		
	}
}
