/*
 * Builds a non-cancelable dialog with one import button per installed app, reported by the migrate
 * controller, followed by a cancel button. It reports the user's choice through OnClickListener.
 * Builder collects title, message, colors, theme, button gravity and listener through chained
 * setters. build() inflates the dialog layout, fills it, requires cancel text and a listener, and
 * wraps the created AlertDialog in a MigrationDialog. show() and dismiss() forward to that
 * AlertDialog, so they need mDialog set, which build() does through setDialog.
 */
package com.lanvino.common.uireusable.migration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.appcompat.R;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions.EMigrateApp;
import com.lanvino.common.controller.provisioning.EUserType;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MigrationDialog
{

	private static final String TAG = MigrationDialog.class.getSimpleName();

	/**
	 * Assigned only through setDialog; show() and dismiss() throw NullPointerException while it is
	 * unset.
	 */
	private Dialog mDialog;

	//------------------------------------------------------------------------------------------------

	public static Builder createBuilder(Context context)
	{
		return new Builder(context);
	}

	//------------------------------------------------------------------------------------------------

	public void dismiss()
	{
		mDialog.dismiss();
	}

	//------------------------------------------------------------------------------------------------

	void setDialog(final Dialog dialog)
	{
		mDialog = dialog;
	}

	//------------------------------------------------------------------------------------------------

	public void show()
	{
		mDialog.show();
	}

	//------------------------------------------------------------------------------------------------
	//	inner classes
	//------------------------------------------------------------------------------------------------

	public static class Builder
	{
	
		//------------------------------------------------------------------------------------------------
		
		public Builder(final Context context)
		{
			super();
			mContext = context;
		}
		
		//------------------------------------------------------------------------------------------------
		
		private Button createButton(final String text)
		{
			// Import and cancel buttons alike get the accent color as text color, one line
			// ellipsized at the end, all caps, and the theme's selectableItemBackground.
			Button btn = new Button(mContext);
			btn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			btn.setText(text);
			btn.setTextColor(mAccentColor);
			btn.setSingleLine();
			btn.setEllipsize(TruncateAt.END);
			
			btn.setAllCaps(true);
			
			// If the theme lacks selectableItemBackground, getResourceId returns 0 and the button
			// gets no background; recycle() returns the TypedArray and must come after the read.
			TypedArray attr = mContext.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
			btn.setBackgroundResource(attr.getResourceId(0, 0));
			attr.recycle();
			
			return btn;
		}

		//------------------------------------------------------------------------------------------------
		
		/**
		 * Stretto and StrettoTablet can't be shown in SOLO mode
		 */
		private void sanitizeList(final List<EMigrateApp> listApps)
		{
			// Removes entries through the iterator, which avoids ConcurrentModificationException
			// while looping, and changes the caller's list in place, so that list must support
			// removal. For any other user type the list is left unchanged.
			if (Controllers.get().provisioning.getUserType() == EUserType.SOLO)
			{
				for (Iterator<EMigrateApp> it = listApps.iterator(); it.hasNext();)
				{

					EMigrateApp app = it.next();

					if (app == EMigrateApp.BriaStretto || app == EMigrateApp.BriaStrettoTablet)
					{
						it.remove();
					}
				}
			}
		};

		//------------------------------------------------------------------------------------------------

		public MigrationDialog build()
		{
			// A theme ID left at -1 becomes 0, which makes AlertDialog.Builder use the context's
			// default dialog theme.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext, mThemeId != -1 ? mThemeId : 0);
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout rootView = (LinearLayout) inflater.inflate(com.solmetro.gd.R.layout.data_migration_dialog, null);
			
			//init title
			TextView title = (TextView) rootView.findViewById(com.solmetro.gd.R.id.data_migration_dialog_title_text_view);
			// Title and message IDs default to -1, which hides the matching TextView instead of
			// setting text; only the title takes the accent color.
			if (mTitleId != -1)
			{
				title.setTextColor(mAccentColor);
				title.setText(mTitleId);
			}
			else
			{
				title.setVisibility(View.GONE);
			}
			
			//init message
			TextView message = (TextView) rootView.findViewById(com.solmetro.gd.R.id.data_migration_dialog_message_text_view);
			if (mMessageId != -1)
			{
				message.setText(mMessageId);
			}
			else
			{
				message.setVisibility(View.GONE);
			}
			
			// Checked before create(), so a builder without cancel text or listener throws without
			// producing a dialog; both are required because the cancel button and each import
			// button call the listener.
			if (TextUtils.isEmpty(mCancelButtonText) || mListener == null)
			{
				throw new RuntimeException("You must define the cancel button text and listener!");
			}

			builder.setView(rootView);
			// The back key and outside touches do not close the dialog, so it closes through its
			// buttons or dismiss().
			builder.setCancelable(false);
			// Created before any button exists so the click handlers can capture it; buttons added
			// to rootView afterwards still appear because the dialog shows that same view.
			final AlertDialog dialog = builder.create();
			
			LinearLayout buttonsContainer = (LinearLayout) rootView.findViewById(com.solmetro.gd.R.id.data_migration_dialog_buttons_container);
			//set the layout gravity of the buttons container
			buttonsContainer.setGravity(mButtonsGravity);
			
			// With option buttons hidden, the migrate controller is not queried and the container
			// holds only the cancel button.
			if (!mHideOptionButtons)
			{
				//init the button container
				List<EMigrateApp> listApps = Controllers.get().migrate.getInstalledApps();
				// Filtering and sorting both change the list returned by getInstalledApps in
				// place, and Collections.sort also requires it to be modifiable.
				sanitizeList(listApps);
				Collections.sort(listApps, new Comparator<EMigrateApp>()
				{
					@Override
					public int compare(EMigrateApp lhs, EMigrateApp rhs)
					{
						// Orders buttons by the natural order of each app's title; for titles Zeta
						// and Alpha, the Alpha button is added first.
						return lhs.getTitle().compareTo(rhs.getTitle());
					}
				});
	
				for (final EMigrateApp eMigrateApp : listApps)
				{
					Button b = createButton(mContext.getString(com.google.android.gms.R.string.tImportDialogButtonTextFormat, eMigrateApp.getTitle()));
					// The tag carries the app to the click handler below, which reads it back with
					// getTag().
					b.setTag(eMigrateApp);
					b.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							EMigrateApp app = (EMigrateApp) v.getTag();
							// The listener runs before dismiss(), while the dialog is still
							// showing.
							mListener.onPerformImport(app);
	
							dialog.dismiss();
						}
					});
					
					buttonsContainer.addView(b);
				}
			}
			
			// Added after the loop, so cancel always follows every import button in the container.
			Button cancel = createButton(mCancelButtonText);
			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mListener.onCanceled();
					dialog.dismiss();
				}
			});
			buttonsContainer.addView(cancel);

			MigrationDialog migrationDialog = new MigrationDialog();
			migrationDialog.setDialog(dialog);

			return migrationDialog;
		}

		//------------------------------------------------------------------------------------------------

		public Builder hideOptionButtons()
		{
			// build() then skips the per-app import buttons and shows only the cancel button.
			mHideOptionButtons = true;
			return this;
		}

		//------------------------------------------------------------------------------------------------
		
		public Builder setAccentColor(final int accentColor)
		{
			mAccentColor = accentColor;
			return this;
		}
		
		//------------------------------------------------------------------------------------------------
		
		/**
		 * @see LinearLayout#setGravity(int)
		 */
		public Builder setButtonsGravity(int gravity)
		{
			mButtonsGravity = gravity;
			return this;
		}

		//------------------------------------------------------------------------------------------------

		/**
		 * For example it can be: <i>Cancel</i> or <i>Maybe later</i>
		 */
		public Builder setCancelButtonText(final String text)
		{
			mCancelButtonText = text;
			return this;
		}
		
		//------------------------------------------------------------------------------------------------
		
		public Builder setListener(final OnClickListener listener)
		{
			mListener = listener;
			return this;
		}
		
		//------------------------------------------------------------------------------------------------
		
		public Builder setMainColor(final int mainColor)
		{
			mMainColor = mainColor;
			return this;
		}
		
		//------------------------------------------------------------------------------------------------
		
		public Builder setMessage(final int messageId)
		{
			mMessageId = messageId;
			return this;
		}
		
		//------------------------------------------------------------------------------------------------
		
		public Builder setTheme(final int themeId)
		{
			mThemeId = themeId;
			return this;
		}

		//------------------------------------------------------------------------------------------------
		
		public Builder setTitle(final int titleId)
		{
			mTitleId = titleId;
			return this;
		}

		//------------------------------------------------------------------------------------------------
		//	fields
		//------------------------------------------------------------------------------------------------
		
		private String mCancelButtonText;
		private int mThemeId = -1;
		private int mMainColor = -1;
		private int mAccentColor = -1;
		private int mTitleId = -1;
		private int mMessageId = -1;
		private OnClickListener mListener;
		private Context mContext;
		/**
		 * False by default, so import buttons are shown unless hideOptionButtons() is called.
		 */
		private boolean mHideOptionButtons;
		/**
		 * Passed to the buttons container's setGravity in build(); stays END unless
		 * setButtonsGravity changes it.
		 */
		private int mButtonsGravity = Gravity.END;
	}

	//------------------------------------------------------------------------------------------------

	public interface OnClickListener
	{

		/**
		 * Importation has been canceled
		 */
		public void onCanceled();

		//------------------------------------------------------------------------------------------------

		public void onPerformImport(final EMigrateApp application);

	}

}
