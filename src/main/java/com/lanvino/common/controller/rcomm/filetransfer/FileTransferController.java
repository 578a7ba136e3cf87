/*
 * Connects the SIP SDK's file-transfer API to the app's observers. It binds to the file-transfer
 * API of the registered RCS account and tracks each SDK transfer as a FileTransferSession that
 * holds the data objects for its items. SDK callbacks are turned into observer notifications. For
 * outgoing files, sendFile reuses or creates a transfer, adds the item and participant, raises
 * pending and starts it. For incoming files, onNewFileTransfer records a session and accepts it
 * provisionally, and onFileTransferConfigured builds a data object and waits for accept or reject;
 * mSipFiletransfApi and mActiveAcc are set and cleared together, and onStartCtrl must run first
 * because it creates the session list.
 */
package com.lanvino.common.controller.rcomm.filetransfer;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipFileTransfer;
import com.rendator.sdk.SipFileTransferApi;
import com.rendator.sdk.SipFileTransferItem;
import com.rendator.sdk.handler.SipFileTransferHandler;
import com.rendator.sdk.pb.Filetransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileTransferController extends RCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions>
		implements IAccountsCtrlObserver, IRcsCapabilityCtrlObserver, IFileTransferCtrlActions, SipFileTransferHandler {

	private static final String		TAG					= "FileTransferController";
	/**
	 * SDK API of the bound RCS account, or null when none is bound; sendFile, accept, reject and
	 * cancelFileTransfer check it before use.
	 */
	private SipFileTransferApi		mSipFiletransfApi;
	private IController				mCtrl;
	/**
	 * One entry per SDK transfer, matched by its handle, by remote address or by any item handle
	 * it holds.
	 */
	private List<FileTransferSession>	mFileTransfers;
	/**
	 * Account paired with mSipFiletransfApi; its AccountName labels canceled, progress and
	 * completed objects, and its Nickname labels new incoming items.
	 */
	private Account					mActiveAcc;
	/**
	 * Maps app accounts to SDK SIP accounts, both when binding and when deciding whether an
	 * unavailable account is the bound one.
	 */
	private RegistrationManager		mRegMgr;

	public FileTransferController() {
		super();
	}

	@Override
	public void onStartCtrl(IController aCtrl, Context aContext) {

		mCtrl = aCtrl;
		
		// The list is created here, so no action or SDK callback may reach this controller before
		// onStartCtrl.
		mFileTransfers 		= new ArrayList<FileTransferController.FileTransferSession>();
		mSipFiletransfApi	= null;
		mActiveAcc			= null;

		mCtrl.getRcsCapabilityCtrl().getObservable().attachObserver(this);
		mRegMgr = SipStackManager.getInstance().getRegistrationManager();
		if (mRegMgr == null)
			Log.e(TAG, "No valid registratioManager instance!");
	}
	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
		mCtrl.getRcsCapabilityCtrl().getObservable().detachObserver(this);
	}

	@Override
	public IFileTransferCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onAccountStatusChanged(final Account aAccount) {
		// Only RCS accounts matter: Registered binds the account, and any other status unbinds it
		// if it is the bound one.
		if (mCtrl.getRcsCapabilityCtrl().getEvents().isRcsAccount(aAccount)) {
			if (aAccount.getAccountStatus() == EAccountStatus.Registered)
				rcsAccountAvailable(aAccount);
			else
				rcsAccountUnavailable(aAccount);
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {
	}

	@Override
	public void onRcsAccountChanged(Account aRcsAccount) {
		// A null account goes to rcsAccountUnavailable, where null unbinds without matching.
		if (aRcsAccount != null && aRcsAccount.isRegistered())
			rcsAccountAvailable(aRcsAccount);
		else
			rcsAccountUnavailable(aRcsAccount);
	}

	@Override
	public void onRcsCapabilitiesChanged() {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChanges) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoicemail) {
	}

	private void rcsAccountAvailable(Account acc) {
		
		final SipAccount lAccount = mRegMgr.getSipAccount(acc);
		if (lAccount != null) {

			// Detach from any earlier API first, so the controller stays registered as handler
			// with one API at a time.
			if (mSipFiletransfApi != null)
				mSipFiletransfApi.removeHandler(this);
			mSipFiletransfApi = SipFileTransferApi.get(lAccount);
			if (mSipFiletransfApi != null) {
				// mActiveAcc is set only when an API was obtained, which keeps the pair
				// consistent.
				mActiveAcc = acc;
				mSipFiletransfApi.addHandler(this);
			}
			else 
				Log.e(TAG, "Can not get FileTransferApi object for sip account " +lAccount.toString());
		}
		else 
			Log.w(TAG, "No Active Sip Account");
	}

	/**
	 * An account other than the bound one is ignored. Otherwise every tracked session is reported
	 * canceled before the list is cleared and the SDK handler is dropped; a null account always
	 * unbinds.
	 */
	private void rcsAccountUnavailable(Account acc) {
		
		if (acc != null) {
			final SipAccount lUnavailableAcc = mRegMgr.getSipAccount(acc);
			// Compares SDK accounts, so an app account that maps to a different SIP account leaves
			// the binding and sessions untouched.
			if (lUnavailableAcc == null || mSipFiletransfApi == null || !mSipFiletransfApi.getAccount().equals(lUnavailableAcc))
				return;
		}

		//this acc is no longer active, remove all sessions/items
		if (mActiveAcc != null && mFileTransfers != null && !mFileTransfers.isEmpty()) {
			
			for (FileTransferSession session : mFileTransfers) {
				// These objects carry the session id in the handle slot, and their address and
				// path are null.
				fireOnFileTransferCanceled(new FileTransferDataObject(mActiveAcc.getStr(EAccSetting.AccountName), null, null, 0, null, session.getSessionId(), 0));
			}
			mFileTransfers.clear();
		}
		
		if (acc != null) {
			
			final SipAccount lAccount = mRegMgr.getSipAccount(acc);
			// The same match already passed at the top, so for a non-null account this branch
			// always unbinds.
			if (lAccount != null && mSipFiletransfApi != null && mSipFiletransfApi.getAccount().equals(lAccount) ) {
				
				mActiveAcc = null;
				mSipFiletransfApi.removeHandler(this);
				mSipFiletransfApi = null;				
			}
		}
		else {
		
			mActiveAcc = null;
			if (mSipFiletransfApi != null) {
				mSipFiletransfApi.removeHandler(this);
				mSipFiletransfApi = null;
			}
		}
	}

	@Override
	public FileTransferDataObject sendFile(FileTransferDataObject ftDataObject, ImSession aImSession) {

		Log.d(TAG, "sendFile");

		if (ftDataObject == null) {
			Log.e(TAG, "ivalid ftDataObject is null");
			return null;
		}
		if (TextUtils.isEmpty(ftDataObject.filePath) || TextUtils.isEmpty(ftDataObject.address)) {
			Log.e(TAG, "ftDataObject is not initialized properly!");
			return null;
		}
		if (mSipFiletransfApi == null) {
			Log.e(TAG, "mSipFiletransfApi is null. No valid SIP account registered.");
			return null;
		}
		
		FileTransferSession session 	= null;
		SipFileTransfer 	lSipTransfer = null;
		// A set handle asks to reuse an existing transfer to the same address; -1 always starts a
		// new transfer below.
		if (ftDataObject.handle != -1) {
			
			session = findSession(ftDataObject.address);
			if (session != null) {
				lSipTransfer = mSipFiletransfApi.getFileTransfer(session.getSessionId());
				if (lSipTransfer == null) {
					// A session whose SDK transfer is gone is dropped, and a fresh transfer
					// replaces it below.
					mFileTransfers.remove(session); //delete invalid session
				}
			}
		}
		File lFileToSend = Factories.getIOFactory().newFile(ftDataObject.filePath);
		// A missing file returns null after the session lookup, so a stale session removed above
		// stays removed.
		if (!lFileToSend.isFile()) {
			Log.e(TAG, "File can't be found: " + ftDataObject.filePath);
			return null;
		}
		if (lSipTransfer == null) {
		    // The new outgoing session takes its remote address from the first object added to it.
		    lSipTransfer = mSipFiletransfApi.newFileTransfer();
			session = new FileTransferSession(lSipTransfer.handle());
			session.setIsIncoming(false);
			mFileTransfers.add(session);
		}
		// Each call adds one item to the transfer and adds the participant again, even when the
		// transfer is reused.
		SipFileTransferItem item = lSipTransfer.newFileTransferItem(lFileToSend);
		Log.d(TAG, "sendFile - new File Transfer Item " + ftDataObject.filePath);
		
		lSipTransfer.addParticipant(ftDataObject.address);
		Log.d(TAG, "sendFile - add participant " + ftDataObject.address);
		// The handle comes from the SDK item, or from the transfer when the item handle is not
		// positive; for example, item handle 0 and transfer handle 7 give 7. findSessionByItemId
		// later matches on this value.
		if (ftDataObject.handle == -1) {
			ftDataObject.handle = item.handle();
			if (ftDataObject.handle <= 0)
				ftDataObject.handle = lSipTransfer.handle();
		}
		// The copy is taken after the handle is set, so the caller's object and the stored,
		// returned copy share the handle but are separate instances.
		ftDataObject = ftDataObject.copy();
		if (session != null)
			session.addTransferObject(ftDataObject);			
		else
			Log.e(TAG, "session is not initialized!");
		// Observers get pending before start is called on the SDK transfer.
		fireOnFileTransferPending(ftDataObject, aImSession);

		lSipTransfer.start();
		Log.d(TAG, "sendFile - transfer started");
		
		return ftDataObject;
	}

	@Override
	public void accept(FileTransferDataObject ftDataObject) {
		
		if (mSipFiletransfApi == null) {
			Log.e(TAG, "mSipFiletransfApi is null. No valid SIP account registered.");
			// With no bound API, accept and reject report canceled, so observers can drop the
			// waiting item.
			fireOnFileTransferCanceled(ftDataObject);
			return;
		}
		
		// Incoming objects use the SDK item handle as their handle, so the item lookup finds the
		// owning session; an unknown handle produces no notification.
		FileTransferSession session = findSessionByItemId(ftDataObject.handle);
		if (session != null) {

			SipFileTransfer lSipTransfer = mSipFiletransfApi.getFileTransfer(session.getSessionId());
			if (lSipTransfer != null) {
				SipFileTransferItem item = lSipTransfer.getFileTransferItem(ftDataObject.handle);
				Log.i(TAG, "accept FileTransferItem handle:" + item.handle() + " path:" + ftDataObject.filePath);
				// The item is written to the path stored in the object, which getNewFilePath set
				// unless the caller changed it. The whole transfer is then accepted.
				item.acceptItem(Factories.getIOFactory().newFile(ftDataObject.filePath));
				lSipTransfer.accept();
				fireOnFileTransferStarted(ftDataObject);
			}
		}
	}

	@Override
	public void reject(FileTransferDataObject ftDataObject) {
		
		if (mSipFiletransfApi == null) {
			Log.e(TAG, "mSipFiletransfApi is null. No valid SIP account registered.");
			fireOnFileTransferCanceled(ftDataObject);
			return;
		}
		
		FileTransferSession session = findSessionByItemId(ftDataObject.handle);
		if (session != null) {

			SipFileTransfer lSipTransfer = mSipFiletransfApi.getFileTransfer(session.getSessionId());
			if (lSipTransfer != null) {
				SipFileTransferItem item = lSipTransfer.getFileTransferItem(ftDataObject.handle);		
				// Only the item is rejected; the session stays in the list until
				// onFileTransferEnded or cancelFileTransfer removes it.
				item.rejectItem();
				fireOnFileTransferCanceled(ftDataObject);
			}
		}
	}
	
	@Override
	public void onFileTransferConfigured(final SipFileTransfer sipTransfer, Filetransfer.FileTransferEvents.FileTransferConfiguredEvent anEvent) {
		Log.d(TAG, "onFileTransferConfigured handle:" + sipTransfer.handle() + " from: " +
				sipTransfer.getState().getRemoteAddress());
		
		List<Filetransfer.SipFileTransferItemDetail> items = anEvent.getFileItemsList();
		
		// A configured transfer with no items is ended, and no session change or notification
		// follows.
		if (items == null || items.isEmpty()) {
			sipTransfer.end();
			return;
		}
		
		Filetransfer.SipFileTransferItemDetail itemDetail = items.get(0); //we accept only one item per transfer
		
		final String from = sipTransfer.getState().getRemoteAddress();
		// Only transfers recorded by onNewFileTransfer or sendFile are handled; other transfers
		// are ignored.
		FileTransferSession session = findSession(sipTransfer.handle());
		if (session != null) {
			FileTransferDataObject item = session.getItem(itemDetail.getFileTransferItemHandle());
			
			// An item handle not yet stored creates the incoming object and asks observers to
			// accept it. An already stored handle, such as an outgoing item added by sendFile,
			// reports started instead.
			if (item == null) {
				FileTransferDataObject.FileTransferType incoming = FileTransferDataObject.FileTransferType.Incoming;
				// The new object takes the item handle as its handle and the Nickname as its
				// account id.
				item = new FileTransferDataObject(mActiveAcc.getStr(EAccSetting.Nickname), from, null, itemDetail.getFileSizeBytes(), incoming, itemDetail.getFileTransferItemHandle(), 0);
				// The destination is built only from the name part of the remote file name.
				item.filePath = getNewFilePath(itemDetail.getLocalfileName());
				session.addTransferObject(item);
				fireOnFileTransferWaitingToAccept(item);
			}
			else {
				fireOnFileTransferStarted(item);
			}
		}
	}

	@Override
	public void onFileTransferItemEnded(final SipFileTransferItem transferItem, Filetransfer.FileTransferEvents.FileTransferItemEndedEvent anEvent) { //sending/receiving finished
		Log.d(TAG, "onFileTransferItemEnded handle:" + transferItem.handle() + " endReason:" + anEvent.getEndReason());
		// Only the account name and the item handle are filled in; observers match the item by
		// handle, and the session is not removed here.
		FileTransferDataObject item = new FileTransferDataObject(mActiveAcc.getStr(EAccSetting.AccountName), null, null, 0, null, transferItem.handle(), 0);
		// End reason 1300 is reported as completed with progress forced to 100; any other reason
		// is reported as canceled.
		if (anEvent.getEndReason() == 1300)
		{
			item.progress = 100;
			fireOnFileTransferCompleted(item);
		}
		else 
			fireOnFileTransferCanceled(item);
	}

	@Override
	public void onFileTransferItemProgress(final SipFileTransferItem item, Filetransfer.FileTransferEvents.FileTransferItemProgressEvent anEvent) {
		Log.d(TAG, "onFileTransferItemProgress handle:" + item.handle() + " progress:" + anEvent.getPercent());
		FileTransferDataObject ft = new FileTransferDataObject(mActiveAcc.getStr(EAccSetting.AccountName), null, null, 0, null, item.handle(), anEvent.getPercent());
		// A 100 percent progress event is reported as completed, so observers can receive
		// completed both here and from onFileTransferItemEnded.
		if (anEvent.getPercent() != 100)
			fireOnFileTransferProgress(ft);
		else 
			fireOnFileTransferCompleted(ft);
	}

	@Override
	public void onFileTransferEnded(final SipFileTransfer sipTransfer, Filetransfer.FileTransferEvents.FileTransferEndedEvent aEvent) {
		Log.d(TAG, "onFileTransferEnded handle:" + sipTransfer.handle());
		// Removes the session and all its item objects once the SDK ends the transfer.
		FileTransferSession session = findSession(sipTransfer.handle());
		if (session != null)
			mFileTransfers.remove(session);
	}

	@Override
	public void onNewFileTransfer(final SipFileTransfer sipTransfer, Filetransfer.FileTransferEvents.NewFileTransferEvent anEvent) {
		Log.d(TAG, "onNewFileTransfer handle:" + sipTransfer.handle() + " address: " + anEvent.getRemoteAddress());
		// Only type 1200 gets a session and a provisional accept; other types get no session, so
		// their configured event is ignored later.
		if (anEvent.getFileTransferType() == 1200) {
			Log.i(TAG, "onNewFileTransfer ACCEPTING FileTransfer handle:" + sipTransfer.handle());
			// The session keeps the remote address, so a later sendFile to that address with a set
			// handle can reuse this transfer.
			FileTransferSession newSession = new FileTransferSession(sipTransfer.handle(), anEvent.getRemoteAddress());
			mFileTransfers.add(newSession);
			sipTransfer.provisionalAccept();
		}
	}

	
	
	/*
	 * Helper methods
	 */
	
	class FileTransferSession {
		/**
		 * Defaults to true for sessions created by onNewFileTransfer; sendFile sets it to false.
		 */
		private boolean isIncoming = true;
		private List<FileTransferDataObject> mItems;
		/**
		 * SDK transfer handle, returned by getSessionId.
		 */
		private int mFileTransferHandle;
		private String mRemoteAddress;

		public FileTransferSession(int fileTransferHandle) {
			this.mFileTransferHandle = fileTransferHandle;
			mItems = new ArrayList<FileTransferDataObject>();
			this.mRemoteAddress = null;
		}

		public FileTransferSession(int fileTransferHandle, String remoteAddress) {
			this.mFileTransferHandle = fileTransferHandle;
			mItems = new ArrayList<FileTransferDataObject>();
			this.mRemoteAddress = remoteAddress;
		}
		
		public void addTransferObject(FileTransferDataObject ftDataObject) {
			// The first object's address is adopted when none is set; a mismatching address is
			// only logged, and the object is still added.
			if (mRemoteAddress != null && !mRemoteAddress.equals(ftDataObject.address))
				Log.w("FileTransferSession", "Remote address mismatching: mRemoteAddress=" + mRemoteAddress + 
						", object.address=" + ftDataObject.address);
			else if (mRemoteAddress == null)
				mRemoteAddress = ftDataObject.address;
			mItems.add(ftDataObject);
		}

		/**
		 * Linear search that returns the first object with the given handle, or null.
		 */
		public FileTransferDataObject getItem(int handle) {
		    for(FileTransferDataObject v: mItems)
		    {
		        if(v.handle == handle)
		        {
		            return v;
		        }
		    }
			return null;
		}

		public String getRemoteAddress() {
			return mRemoteAddress;
		}

		public int getSessionId() {
			return mFileTransferHandle;
		}

		public void setIsIncoming(boolean isIncoming) {
			this.isIncoming = isIncoming;
		}
	}

	/**
	 * Each fire helper wraps one observer call in an INotificationAction and passes it to
	 * notifyObserver from RCtrlBase.
	 */
	private void fireOnFileTransferStarted(final FileTransferDataObject ftobject) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver aObserver) {
				aObserver.onFileTransferStarted(ftobject);
			}
		});
	}

	private void fireOnFileTransferWaitingToAccept(final FileTransferDataObject ftobject) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver aObserver) {
				aObserver.onFileTransferWaitingToAccept(ftobject);
			}
		});
	}

	private void fireOnFileTransferProgress(final FileTransferDataObject ftobject) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver aObserver) {
				aObserver.onFileTransferProgress(ftobject);
			}
		});
	}

	private void fireOnFileTransferCanceled(final FileTransferDataObject ftobject) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver aObserver) {
				aObserver.onFileTransferCanceled(ftobject);
			}
		});
	}

	private void fireOnFileTransferPending(final FileTransferDataObject ftobject, final ImSession imSession) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver aObserver) {
				aObserver.onFileTransferPending(ftobject, imSession);
			}
		});
	}
	
	private void fireOnFileTransferCompleted(final FileTransferDataObject ftobject) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver aObserver) {
				aObserver.onFileTransferCompleted(ftobject);
			}
		});
	}

	/**
	 * Linear search by SDK transfer handle, returning the first match or null.
	 */
	private FileTransferSession findSession(int sessionId) {
		
		for (FileTransferSession session : mFileTransfers) {
			if (session.getSessionId() == sessionId)
				return session;
		}
		return null;
	}

	/**
	 * Returns the first session whose remote address equals the key exactly.
	 */
	private FileTransferSession findSession(String key) {
		
		for (FileTransferSession session : mFileTransfers) {
			if (session.getRemoteAddress().equals(key))
				return session;
		}
		return null;
	}
	
	/**
	 * Scans the items of every session and returns the first session that holds the handle.
	 */
	private FileTransferSession findSessionByItemId(int aItemId) {
		
		for (FileTransferSession session : mFileTransfers) {
			if (session.getItem(aItemId) != null) {
				return session;
			}
		}
		return null;
	}

	/**
	 * Picture names go to DCIM/<app name>, and other names go to <external storage>/<app
	 * name>/ReceivedFiles. The folder is created if it is missing, then the name is made unique.
	 * For example, "dir/photo.JPG" becomes "<DCIM>/<app name>/photo.JPG", or "photo(1).JPG" if
	 * that file exists.
	 */
	private String getNewFilePath(String aFilename) {
		
		String filePath = null;
		
		aFilename = new File(aFilename).getName();
		
		if (isFileTransferPicture(aFilename))
			filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + Utils.getApplicationName();
		else 
			filePath = Environment.getExternalStorageDirectory() + "/" + Utils.getApplicationName() + "/ReceivedFiles";
		
		File destPath = Factories.getIOFactory().newFile(filePath);
		if (!destPath.exists())
			destPath.mkdirs();
		
		filePath += "/" + aFilename;
		filePath = checkFilePath(filePath, 0);
		
		return filePath;
	}
	/**
	 * Index 0 tests the path as given, 1 inserts "(1)" before the extension, and higher indexes
	 * replace the number inside the last parentheses. For example, if "/x/a.txt" and "/x/a(1).txt"
	 * exist, the result is "/x/a(2).txt". An empty path gives null.
	 */
	private String checkFilePath(String filePath, int index) {
		if (!TextUtils.isEmpty(filePath)) {
			if (index == 1) {
				// file names without an extension get the index appended at the end
				int dot = filePath.lastIndexOf(".");
				// A dot at or before the last slash belongs to a folder name, so "/x.d/readme"
				// becomes "/x.d/readme(1)".
				if (dot <= filePath.lastIndexOf("/"))
					dot = filePath.length();
				String extension = filePath.substring(dot, filePath.length());
				filePath = filePath.substring(0, dot) + "(" + index + ")" + extension;
			} else if (index > 1) {
				String newindex = String.valueOf(index);
				// The text from the last ")" onward is kept, so "a(1).txt" with index 2 becomes
				// "a(2).txt".
				filePath = filePath.substring(0, filePath.lastIndexOf("(") + 1) + newindex + filePath.substring(filePath.lastIndexOf(")"), filePath.length());
			}
			if (fileAlreadyExists(filePath)) {
				filePath = checkFilePath(filePath, ++index);
			}
		} else
			filePath = null;
		
		return filePath;
	}
	private boolean fileAlreadyExists(String filePath) {
		return Factories.getIOFactory().newFile(filePath).exists();
	}

	private boolean isFileTransferPicture(String filePath) {
		// Lowercasing makes the extension check case-insensitive.
		filePath = filePath.toLowerCase();
		return filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")
				|| filePath.endsWith(".png") || filePath.endsWith(".gif")
				|| filePath.endsWith(".bmp");
	}

	@Override
	public boolean cancelFileTransfer(FileTransferDataObject ftDataObject) {
		
		Log.d(TAG, "cancelFileTransfer");
		
		// -1 is the unassigned handle from FileTransferDataObject.
		if (ftDataObject.handle == -1) {
			Log.e(TAG, "Invalid item handle: " + ftDataObject.handle + ". ");
			return false;
		}
		FileTransferDataObject ft = ftDataObject;
		FileTransferSession session = findSessionByItemId(ft.handle);
		if (session == null) {
			Log.e(TAG, "No session found for this item " + ft.handle);
			return false;
		}
		
		SipFileTransfer lSipTransfer = null;
		if (mSipFiletransfApi != null) {
			lSipTransfer = mSipFiletransfApi.getFileTransfer(session.getSessionId());
		} else
			Log.e(TAG, "mSipFiletransfApi is null. No valid SIP account registered.");
		
		// Canceled is raised and the whole session is removed even without an API or SDK transfer;
		// the return value only tells whether the SDK transfer was ended.
		fireOnFileTransferCanceled(ft);
		mFileTransfers.remove(session);						
		
		if (lSipTransfer != null) {
			lSipTransfer.end();
			Log.d(TAG, "transfer ended");
			return true;
		} else {
			Log.e(TAG, "No SipFileTransfer oject found for handle " + session.getSessionId());
			return false;
		}
	}
}
