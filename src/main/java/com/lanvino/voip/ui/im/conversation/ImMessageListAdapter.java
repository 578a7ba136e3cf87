/*
 * Binds a list of InstantMessage objects to the rows of a conversation ListView. It picks one of
 * five row layouts by message kind and fills in plain text, a timestamp, or file-transfer status,
 * buttons and previews. The adapter registers itself as the click listener on row controls and
 * stores the message, or its position, in each control's tag. onClick then uses that tag to cancel
 * or accept a transfer, open a file, or resend a failed message through the IM UI controller. Long
 * presses go through onCreateContextMenu, which records mSelectedMessage, and then
 * onMenuItemClick, which reads it to copy or delete.
 */
package com.lanvino.voip.ui.im.conversation;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.im.ImpsUtils.EImErrorType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EFileTransferState;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LinkifyUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ImMessageListAdapter extends BaseAdapter implements OnMenuItemClickListener, OnClickListener, OnCreateContextMenuListener {
	private static final String LOG_TAG = "ImMessageListAdapter";
	private static final int MENU_ITEM_COPY = 1;
	private static final int MENU_ITEM_DELETE = 2;
    /**
     * The adapter's own list, replaced wholesale by assignData and indexed by row position
     * everywhere else.
     */
    private List<InstantMessage> mData = new ArrayList<InstantMessage>();
    private Context mContext;
    private IImUICtrlEvents mUIController;
    private ISettingsUiCtrlActions mSettingsUIController;
	private IImageUICtrlActions mImageController;
	/**
	 * Set by onCreateContextMenu and read by onMenuItemClick, so a menu action applies to the row
	 * that was last long-pressed.
	 */
	private InstantMessage mSelectedMessage;
	/**
	 * Read once at construction; when false, getView leaves the error symbol's visibility as the
	 * layout or a recycled row had it.
	 */
	private boolean mResendMessages;
	
	public ImMessageListAdapter(MainActivity mainActivity) {
		mContext = mainActivity;
		// All three controllers come from the activity's UI controller: the IM one runs transfer,
		// delete and resend actions, the settings one supplies the resend flag, and the image one
		// builds previews.
		mUIController = mainActivity.getUIController().getImUICBase().getUICtrlEvents();
		mSettingsUIController = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mImageController = mainActivity.getUIController().getImageUICBase().getUICtrlEvents();
		mData = new ArrayList<InstantMessage>();
		mResendMessages = mSettingsUIController.getBool(ESetting.FeatureResendFailedMessages);
	}
	
	private String getFileMimeType(String filePath) {
		
		// strip query string from file path
		if (filePath.contains("?")) {
			filePath = filePath.substring(0, filePath.indexOf("?"));	
		}
		
		if(filePath.lastIndexOf(".") == -1) {
		    return null; // no ext
		}
		String ext = filePath.substring(filePath.lastIndexOf("."));
        // The extension is cut at a percent sign or a slash before the leading dot is dropped, so
        // ".tar%20x" becomes "tar" and ".d/file" becomes "d".
        if (ext.contains("%")) { 
          ext = ext.substring(0, ext.indexOf("%")); 
        } 
        if (ext.contains("/")) { 
          ext = ext.substring(0, ext.indexOf("/")); 
        } 
        ext = ext.toLowerCase().substring(1);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	/**
	 * Opens a local file in whatever activity handles its MIME type; a null type from
	 * getFileMimeType is passed on as it is.
	 */
	private void openFile(String filePath) {

		// open downloaded file with application that attached to its mime type.
		File file = Factories.getIOFactory().newFile(filePath);
		// Only an existing, readable regular file is handed to another app; anything else shows an
		// error toast.
		if(file.exists() && file.isFile() && file.canRead()) {
			String mimetype = getFileMimeType(filePath);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), mimetype);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// When no installed app handles this data and type, startActivity throws
			// ActivityNotFoundException, which is shown as a toast instead of crashing.
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				CustomToast.makeCustText(mContext, "Error", Toast.LENGTH_LONG).show();
			}
		} else {
			CustomToast.makeCustText(mContext, "Error, can't read file or file is invalid.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The references are copied into the internal list, so later changes to the caller's list are
	 * not seen until the next call; notifyDataSetChanged then rebinds the visible rows.
	 */
	public void assignData(List<InstantMessage> messages) {
		mData.clear();
		mData.addAll(messages);
		notifyDataSetChanged();
	}
	
    @Override
    public int getCount() {
        return mData.size();
    }
    
    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after assignData the same id can name a different message.
        return position;
    }
   
    @Override
    public int getItemViewType(int position) {
        switch (mData.get(position).getMessageType()) {
            case Incoming:
                return 0;
            case Outgoing:
                return 1;
            default:
                return 2;
        }
    }
    
    @SuppressLint("InflateParams")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        InstantMessage data = mData.get(position);
        View view = convertView;
        ImMessageItemWrapper viewWrapper = null;
		if (view != null && ((ImMessageItemWrapper) view.getTag()).getMessageType() == data.getMessageType()) {// we must check if view type has changed
			viewWrapper = (ImMessageItemWrapper) view.getTag();
		} else {
			// Rows are inflated without a parent, so they start with no layout params; the block
			// near the end of this method supplies them.
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (data.getMessageType() == EInstantMessageType.Incoming) {
				view = layoutInflater.inflate(R.layout.im_message_item_left, null);
			} else if (data.getMessageType() == EInstantMessageType.Outgoing) {
				view = layoutInflater.inflate(R.layout.im_message_item_right, null);
			} else if (data.getMessageType() == EInstantMessageType.OutgoingFileTransfer) {
				view = layoutInflater.inflate(R.layout.im_message_item_sendfile_right, null);
			} else if (data.getMessageType() == EInstantMessageType.IncomingFileTransfer) {
				view = layoutInflater.inflate(R.layout.im_message_item_sendfile_left, null);
			} else {
			    view = layoutInflater.inflate(R.layout.im_message_item_timestamp, null);		
			}
			

			// Every newly inflated row gets a wrapper tag, so the reuse check above always finds
			// an ImMessageItemWrapper on a convertView this adapter created.
			viewWrapper = new ImMessageItemWrapper(view, data.getMessageType());
			view.setTag(viewWrapper);
		}

		// text stays null for file transfers. It is filled for timestamps, as a long date with a
		// short time in the default locale, and for all other messages from their text.
		String text = null;
		if (data.getMessageType() == EInstantMessageType.TimeStamp) {
		    text = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(data.getDateCreated());
		} else if (data.isFileTransfer()){
			// Rows are recycled, so colors, tags, progress visibility and the action button are
			// first reset to neutral values; each transfer state below then switches on only what
			// it needs.
			viewWrapper.getFileNameText().setText(data.getFileName());
			viewWrapper.getFileStatus().setTextColor(mContext.getResources().getColor(R.color.primaryDarkColor));
			viewWrapper.getFileStatus().setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
			viewWrapper.getFileStatus().setTag(null);
			viewWrapper.getFilePreviewImage().setTag(null);
			viewWrapper.getFileSize().setText(data.getFileSizeText());
			viewWrapper.getFileProgress().setProgress(data.getFileProgress());
			viewWrapper.getFileProgress().setVisibility(View.INVISIBLE);
			viewWrapper.getFileActionButton().setVisibility(View.GONE);
			// The action button's tag carries the message so onClick knows which transfer to
			// cancel or accept.
			viewWrapper.getFileActionButton().setTag(data);
			viewWrapper.getFileActionButton().setBackgroundResource(R.drawable.transparent_button_states);
				if (data.getFileTransferState() == EFileTransferState.Pending) {
					viewWrapper.getFileActionButton().setVisibility(View.VISIBLE);
					viewWrapper.getFileActionButton().setOnClickListener(this);
					viewWrapper.getFileStatus().setText(com.google.android.gms.R.string.tPending);
					if (data.getMessageType() == EInstantMessageType.OutgoingFileTransfer) {
						viewWrapper.getFileActionButton().setImageResource(R.drawable.ic_cancel);
					}
				} else if (data.getFileTransferState() == EFileTransferState.WaitingToAccept) {
					viewWrapper.getFileActionButton().setVisibility(View.VISIBLE);
					viewWrapper.getFileActionButton().setOnClickListener(this);
					if (data.getMessageType() == EInstantMessageType.OutgoingFileTransfer) {
						viewWrapper.getFileActionButton().setImageResource(R.drawable.ic_cancel);
						viewWrapper.getFileStatus().setText(com.google.android.gms.R.string.tWaitingToAccept);
					} else if (data.getMessageType() == EInstantMessageType.IncomingFileTransfer) {
						viewWrapper.getFileStatus().setText(com.google.android.gms.R.string.tDownload);
						viewWrapper.getFileStatus().setTextColor(mContext.getResources().getColor(R.color.dialButtonNormalColor));
						viewWrapper.getFileStatus().setBackgroundResource(R.drawable.transparent_button_states);
						viewWrapper.getFileStatus().setOnClickListener(this);
						viewWrapper.getFileStatus().setTag(data);
					}
				} else if (data.getFileTransferState() == EFileTransferState.InProgress) {
					viewWrapper.getFileProgress().setVisibility(View.VISIBLE);
					if (data.getMessageType() == EInstantMessageType.OutgoingFileTransfer) {
						viewWrapper.getFileActionButton().setVisibility(View.VISIBLE);
						viewWrapper.getFileActionButton().setImageResource(R.drawable.ic_cancel);
						viewWrapper.getFileActionButton().setOnClickListener(this);
						viewWrapper.getFileStatus().setText(com.google.android.gms.R.string.tSending);
					} else if (data.getMessageType() == EInstantMessageType.IncomingFileTransfer) {
						viewWrapper.getFileStatus().setText(com.google.android.gms.R.string.tReceiving);
					}
				} else if (data.getFileTransferState() == EFileTransferState.Completed) {
					if (data.getMessageType() == EInstantMessageType.OutgoingFileTransfer) {
						viewWrapper.getFileStatus().setText(com.google.android.gms.R.string.tSent);
					} else {
						viewWrapper.getFileStatus().setText(com.google.android.gms.R.string.tDelivered);
					}
				} else if (data.getFileTransferState() == EFileTransferState.Canceled) {					
					viewWrapper.getFileStatus().setText(com.google.android.gms.R.string.tNotDelivered);
					viewWrapper.getFileStatus().setTextColor(mContext.getResources().getColor(R.color.DefColorErrorText));
					if (data.getMessageType() == EInstantMessageType.OutgoingFileTransfer) {
						viewWrapper.getFileActionButton().setVisibility(View.VISIBLE);
						viewWrapper.getFileActionButton().setImageResource(R.drawable.ic_not_delivered);
						viewWrapper.getFileActionButton().setBackgroundResource(R.color.transparent);
					}
				}
			
				// A real preview is requested only for pictures that are outgoing or fully
				// received, at size 150 from the image controller. A null result falls back to a
				// download or send drawable by direction, and an exception falls back to the app
				// icon.
				if (data.isFileTransferPicture() && (data.getMessageType() == EInstantMessageType.OutgoingFileTransfer || data.getFileTransferState() == EFileTransferState.Completed) ) {
					try {
						Bitmap b = mImageController.getFTImagePreview(data.getFilePath(), 150);
						if (b == null) {
							if (data.getMessageType() == EInstantMessageType.IncomingFileTransfer) {
								b = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.ic_download_file);
							} else {
								b = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.ic_send_file);
							}
						}
						viewWrapper.getFilePreviewImage().setImageBitmap(b);
						// Only a row with a preview gets this listener and message tag, so tapping
						// the image reaches the open-file branch of onClick.
						viewWrapper.getFilePreviewImage().setOnClickListener(this);
						viewWrapper.getFilePreviewImage().setTag(data);
					} catch (Exception e) {
						viewWrapper.getFilePreviewImage().setImageResource(R.drawable.icon);
					}
				} else {
					if (data.getMessageType() == EInstantMessageType.IncomingFileTransfer && data.isFileTransferPicture()) {
						if (data.getMessageType() == EInstantMessageType.IncomingFileTransfer) {
							viewWrapper.getFilePreviewImage().setImageResource(R.drawable.icon_accept_file);
						} else {
							viewWrapper.getFilePreviewImage().setImageResource(R.drawable.icon_send_file);
						}
					} else {
						if (data.getMessageType() == EInstantMessageType.IncomingFileTransfer) {
							viewWrapper.getFilePreviewImage().setImageResource(R.drawable.icon_accept_file);
						} else {
							viewWrapper.getFilePreviewImage().setImageResource(R.drawable.icon_send_file);
						}
					}
				}
		} else {
			text = data.getMessage();
			if (data.getMessageType() != EInstantMessageType.Local) {
			}
			if (data.getMessageType() == EInstantMessageType.Outgoing) {
				// A null error type counts as no error; any value other than eNoError marks the
				// message as failed.
				boolean error = (data.getErrorType() != null && data.getErrorType() != EImErrorType.eNoError);
				viewWrapper.getmMessageState().setVisibility(View.GONE);
				if (mResendMessages) {
					if (error) {
						viewWrapper.getErrorSymbol().setVisibility(View.VISIBLE);
						viewWrapper.getErrorSymbol().setOnClickListener(this);
						// The tag is the row position, not the message; onClick looks the message
						// up with getItem, so the tap resolves against whatever list is current at
						// that moment.
						viewWrapper.getErrorSymbol().setTag(position);
					} else {
						viewWrapper.getErrorSymbol().setVisibility(View.GONE);
					}
				}
				int colorId = mContext.getResources().getColor(R.color.textInstantMessageOutgoingColor);
				
				// Failed outgoing messages use the error text color instead of the normal outgoing
				// color.
				if (error) {
					colorId = mContext.getResources().getColor(R.color.textInstantMessageError);
				}
				
				viewWrapper.getMessageText().setTextColor(colorId);
			}
		}
		
		// Only non-file rows have their message text set here; links are added after setText
		// because the linkify step works on the text already in the view.
		if (!data.isFileTransfer()) {	
			// set text
			viewWrapper.getMessageText().setText(text);

			// apply links if necessary
			if (LinkifyUtils.isLinksSupportedFor(data.getMessageType())) {
			    LinkifyUtils.addLinks(viewWrapper.getMessageText());
			}
		}
		
        Utils.applyFontsToAllChildViews((ViewGroup) view, true);

        // make the item fill the list width
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        // A row inflated with a null parent has no LayoutParams, so new ones are created; a
        // recycled row keeps its params and only has its width forced to match the parent.
        if (lp == null) {
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            view.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        }

        Utils.applyFontsToAllChildViews((ViewGroup) view, false);

		return view;
	}

    @Override
    public int getViewTypeCount() {
        // This must cover every value that getItemViewType returns, which is 0 to 2.
        return 3;
    }

	@Override
	public void onClick(View v) {
		// Three kinds of clickable view share this listener and are told apart by id; each carries
		// the payload that getView put in its tag.
		if (v.getId() == R.id.im_message_item_ivFilePreview) {
			if (v.getTag() == null || !(v.getTag() instanceof InstantMessage)) {
				return;
			}
			InstantMessage data = (InstantMessage)v.getTag();
			// Completed transfers and any outgoing transfer have a local file to open.
			if (data.getFileTransferState() == EFileTransferState.Completed || data.getMessageType() == EInstantMessageType.OutgoingFileTransfer) {
				openFile(data.getFilePath());
			}
		} else if (v.getId() == R.id.im_message_item_ibAction
				|| v.getId() == R.id.im_message_item_tv_info) {
			if (v.getTag() == null || !(v.getTag() instanceof InstantMessage)) {
				return;
			}
			InstantMessage data = (InstantMessage)v.getTag();
			// An outgoing transfer that has not completed is cancelled; an incoming one is
			// accepted only while it is waiting to accept; any other combination does nothing.
			if (data.getMessageType() == EInstantMessageType.OutgoingFileTransfer && data.getFileTransferState() != EFileTransferState.Completed) {
				mUIController.cancelFileTransfer(data);
			} else if (data.getMessageType() == EInstantMessageType.IncomingFileTransfer && data.getFileTransferState() == EFileTransferState.WaitingToAccept) {
				mUIController.acceptFileTransfer(data);
			}
		} else if (v.getId() == R.id.im_message_item_ivMessageErrorSynbol) {
			// The error is cleared and the symbol hidden before the resend call, so the row
			// redraws at once without the error color.
			InstantMessage data = (InstantMessage)getItem((Integer)v.getTag());
			data.setErrorType(EImErrorType.eNoError);
			v.setVisibility(View.GONE);
			notifyDataSetChanged();
			mUIController.resendFailedMessage(data);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		Log.d(LOG_TAG, "onCreateContextMenu");
	
		AdapterContextMenuInfo info;
		try {
		    // If the menu info is of another class, the cast fails, the failure is logged and no
		    // menu is built.
		    info = (AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
		    Log.e(LOG_TAG, "bad menuInfoIn", e);
		    return;
		}
	    
        // skip list view header rows when resolving the selected message
        try {
            // With one header row, info.position 3 maps to mData index 2. If v is not a ListView,
            // the cast throws and the raw position is used.
            mSelectedMessage = mData.get(info.position - ((ListView)v).getHeaderViewsCount());
        } catch (Exception e) {
        	Log.w(LOG_TAG, "Not a ListView", e);
        	mSelectedMessage = mData.get(info.position);
        }

        // Timestamp rows get no menu items. Copy needs non-empty text, and delete needs the
        // DeleteMessageMenuItem GUI key set to Enabled in the client config.
        if (mSelectedMessage.getMessageType()!=EInstantMessageType.TimeStamp){
        	if(!TextUtils.isEmpty(mSelectedMessage.getMessage())){
        		menu.add(0, MENU_ITEM_COPY, 0, com.google.android.gms.R.string.tMessageCopy)
        		.setOnMenuItemClickListener(this);
        	}
		
			EGuiVisibility mDeleteMenuItem = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKeyByName("DeleteMessageMenuItem"));
			if (mDeleteMenuItem != null && mDeleteMenuItem == EGuiVisibility.Enabled) {
				menu.add(0, MENU_ITEM_DELETE, 0, com.google.android.gms.R.string.menu_delete)
						.setOnMenuItemClickListener(this);
			}
        }
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.d(LOG_TAG, "onContextItemSelected! Item id is: "+item.getItemId());
		boolean result = false;
	    
		// Switch on the ID of the item, to get what the user selected.
		switch (item.getItemId()) {
		    case MENU_ITEM_COPY:
		    	// Copying is skipped only when the build check is true and the data-leakage policy
		    	// is enforced; the item still reports itself as handled.
		    	if(!Utils.isGoodDynamicsBuild() || MdmUtils.isDataLeakagePolicyEnforced() == false) {
			    	String message = mSelectedMessage.getMessage();
					ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					// Room messages start with a sender prefix ending in a colon and a space,
					// which is cut off: in "nick: hello" the colon is at 4, so text from index 6
					// gives "hello". A colon at index 0, or no text after the prefix, leaves the
					// message whole.
					if (mSelectedMessage.getImSession() != null && mSelectedMessage.getImSession().getMUCRoom() != null) {
						int remove = message.indexOf(":");
						if (remove > 0) {
							remove += 2;
							if (remove < message.length()) {
								message = message.substring(remove, message.length());
							}
						}
					}
					clipboard.setText(message);
		    	}
				result = true;
			break;
			case MENU_ITEM_DELETE:
				// The IM controller performs the delete, and its boolean result only selects which
				// toast to show; the adapter's list is not changed here.
				if (mUIController.deleteInstantMessage(mSelectedMessage)) {
					CustomToast.makeCustText(mContext, com.google.android.gms.R.string.tMessageDeleted, Toast.LENGTH_LONG).show();
				} else {
					CustomToast.makeCustText(mContext, com.google.android.gms.R.string.tMessageNotDeleted, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
		    // Unknown ids return false, so the menu system can pass the item on to other handlers.
		    default:
			Log.w(LOG_TAG, "onContextItemSelected! Wrong!");
		break;
		}
	    
		return result;
	}
}
