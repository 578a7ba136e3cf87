/*
 * Mutable record describing one file-transfer item, passed between the controller and its
 * observers. Every constructor goes through init, which prefixes a non-empty address with "sip:".
 */
package com.lanvino.common.controller.rcomm.filetransfer;

import android.text.TextUtils;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;

public class FileTransferDataObject {
	
	public enum FileTransferType {
		Incoming, 
		Outgoing
	}
	
	public String accountId;
	public String address;
	public String filePath;
	public long fileSize;
	public FileTransferType type;
	/**
	 * -1 means no SDK handle is assigned yet; sendFile fills it in.
	 */
	public int handle = -1;
	public int progress = 0;
	
	public FileTransferDataObject(String accountId, String address, final String filePath, long fileSize, FileTransferType type, int handle, int progress) {
		init(accountId, address, filePath, fileSize, type, handle, progress);
	}
	
	public FileTransferDataObject(InstantMessage msg) {
		final String filePath;
		final FileTransferType type;
		int fileHandle = -1;
		// A null message leaves the handle at -1, progress at -1, size at 0, and path and type
		// null.
		int progress = -1;
		long fileSize = 0;
		
		String accountId = null;
		String fromAddress = null;
		
		if (msg != null ) {
			filePath = msg.getFilePath();
			// Any message type other than IncomingFileTransfer counts as outgoing.
			type = (msg.getMessageType() == InstantMessage.EInstantMessageType.IncomingFileTransfer) ? FileTransferType.Incoming : FileTransferType.Outgoing;
			fileHandle = msg.getFileTransferHandle();
			progress = msg.getFileProgress();
			fileSize = msg.getFileSize();
			ImSession s = msg.getImSession();
			if (s != null) {
				accountId 	= s.getAccountId();
				fromAddress	= s.getRemoteAddress();
			}
		}
		else {
			filePath = null;
			type 	= null;
		}
		
		init(accountId, fromAddress, filePath, fileSize, type, fileHandle, progress);
	}
	
	public FileTransferDataObject(String accountId, String address, final String filePath, FileTransferType type) {
		init(accountId, address, filePath, 0, type, -1, 0);
	}
	
	public FileTransferDataObject copy() {
		// The copy goes through init again; the address is already prefixed, so it stays the same.
		return new FileTransferDataObject(accountId, address, filePath, fileSize, type, handle, progress);
	}
	
	private void fixAddress() {
		// For example, "user@host" becomes "sip:user@host"; a null or empty address is left
		// unchanged.
		if (!TextUtils.isEmpty(address) && !address.startsWith("sip:")) {
			address = "sip:" + address;
		}
	}
	
	private void init(String accountId, String address, String filePath, long fileSize, FileTransferType type, int handle, int progress) {
		this.accountId 	= accountId;
		this.address	= address;
		this.filePath	= filePath;
		this.fileSize	= fileSize;
		this.type		= type;
		this.handle		= handle;
		this.progress	= progress;
		fixAddress();
	}
}
