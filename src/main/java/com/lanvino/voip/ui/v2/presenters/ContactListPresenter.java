/*
 * Supplies a contact list screen with a contacts cursor loaded in the background through the
 * support LoaderManager, and with an image loader for contact photo thumbnails. requestCursor
 * starts loader id 1, and onCreateLoader builds its query from the search string set beforehand
 * with setSearchQuery. onLoadFinished and onLoaderReset store or clear the cursor and fire
 * CURSOR_LOADED or CURSOR_RESET, so listeners then read it through getCursor. The image loader
 * calls back into loadContactThumbnail with each photo URI string, sized to the list item
 * dimension.
 */
package com.lanvino.voip.ui.v2.presenters;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.provider.ContactsQuery;
import com.lanvino.common.uiframework.anyncbitmap.ImageLoader;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.Log;
import com.solmetro.gd.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContactListPresenter extends AbstractPresenter implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String 	TAG 		= ContactListPresenter.class.getSimpleName();
	/**
	 * Captured once at construction and used for resources, the CursorLoader and the content
	 * resolver.
	 */
	private Context 				mContext 	= UiManager.get().getContext();
	/**
	 * Latest cursor delivered by a loader; null before the first load and after a reset.
	 */
	private Cursor 					mCursor;
	private ImageLoader 			mImageLoader;
	/**
	 * Null means the unfiltered contacts URI is queried.
	 */
	private String 					mSearchQuery;
	
	public static enum Events implements IPresenterEventTypeEnum {
		CURSOR_LOADED,
		CURSOR_RESET;

		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}
	}
	
	public ContactListPresenter() {
		// Set up image loader for contact thumbnails
		int iContactThumbnailsSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_size);
		// Each requested item is turned into a string with String.valueOf and decoded by
		// loadContactThumbnail at the loader's configured size.
		mImageLoader = new ImageLoader(mContext, iContactThumbnailsSize) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadContactThumbnail(String.valueOf(data), getImageSize());
			}
		};
		// Set loading fade effect
		mImageLoader.setImageFadeIn(true);
		// Set default loading image
		mImageLoader.setLoadingImage(R.drawable.default_avatar);
	}

	// ****************************************************** \\
	// ***************** IPresenter interface *************** \\
	// ****************************************************** \\
	
	@Override
	public Events[] getAvailableEvents() {
		return Events.values();
	}

	// ****************************************************** \\
	// ************* LoaderManager.LoaderCallbacks ********** \\
	// ****************************************************** \\

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
			case 1:
				// With no search query the full contacts URI is used; otherwise the encoded query
				// is appended to the filter URI, so "Ann Lee" becomes the path segment
				// "Ann%20Lee".
				Uri uri = (getSearchQuery() == null) ? ContactsQuery.CONTENT_URI : Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(getSearchQuery()));
				String sortOrder = Controllers.get().contacts.getSortOrderQuery();
				loader = new CursorLoader(mContext, uri, ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null, sortOrder);
				break;
			default:
				// Any id other than 1 is only logged, and null is returned.
				Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
				break;
		}
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cursor is dropped for every loader id, but only loader 1 notifies listeners.
		mCursor = null;
		if (loader.getId() == 1) {
			firePresenterEvent(Events.CURSOR_RESET);
		}
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The cursor is kept whatever the id; the event fires only for loader 1.
		mCursor = cursor;
		if (loader.getId() == 1) {
			firePresenterEvent(Events.CURSOR_LOADED);
		}
	}
	
	// ****************************************************** \\
	// *************** ContactListPresenter ***************** \\
	// ****************************************************** \\
	
	public void requestCursor() {
		LoaderManager lm = UiManager.get().getLoaderManager();
		// initLoader reuses an existing loader with the same id. An existing loader is destroyed first
		// so that onCreateLoader runs again with the current search query.
		if (lm.getLoader(1) != null) {
			lm.destroyLoader(1);
		}
		lm.initLoader(1, null, this);
	}

	public boolean isLoadingCursor() {
		LoaderManager lm = UiManager.get().getLoaderManager();
		// hasRunningLoaders covers every loader in this manager, so true means some loader is
		// running while loader 1 exists.
		return lm.hasRunningLoaders() && lm.getLoader(1) != null;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
	
	public Cursor getCursor() {
		return mCursor;
	}
	
	public String getSearchQuery() {
		return mSearchQuery;
	}
	
	/**
	 * Takes effect only at the next requestCursor, because the query is built in onCreateLoader.
	 */
	public void setSearchQuery(String query) {
		mSearchQuery = query;
	}
	
	/**
	 * Decodes a thumbnail from a photo URI, either as a full-size stream or as a file descriptor
	 * sampled down to an imageSize square. Returns null when the photo is missing or nothing could
	 * be opened.
	 */
	private Bitmap loadContactThumbnail(String photoStr, int imageSize) {
		Bitmap thumb = null;
		InputStream input = null;
		android.content.res.AssetFileDescriptor afd = null;
		try {
			Uri uri = Uri.parse(photoStr);
			if (Controllers.get().contacts.isBuggyOs()) {
				input = mContext.getContentResolver().openInputStream(uri);
			} else {
				afd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
			}

			FileDescriptor fileDescriptor = null;
			if (!Controllers.get().contacts.isBuggyOs() && afd != null) {
				fileDescriptor = afd.getFileDescriptor();
			}
			// The stream path is used only when isBuggyOs is true and a stream opened; otherwise
			// the descriptor is decoded if there is one.
			if (Controllers.get().contacts.isBuggyOs() && input != null) {
				thumb = BitmapFactory.decodeStream(input);
			} else if (fileDescriptor != null) {
				thumb = ImageLoader.decodeSampledBitmapFromDescriptor(fileDescriptor, imageSize, imageSize);
			}
		} catch (FileNotFoundException e) {
			// A missing photo is expected for many contacts, so it is logged only in debug mode.
			if (ClientConfig.get().isDebugMode()) {
				Log.d(TAG, "Contact photo thumbnail not found for contact " + photoStr + ": " + e.toString());
			}
		} finally {
			// Whichever handle was opened is closed here even after a failure; close errors are
			// ignored.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
				}
			}
		}
		return thumb;
	}
	
}
