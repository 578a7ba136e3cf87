package com.lanvino.common.controller.rcomm.filetransfer;

import com.lanvino.common.controller.im.ImSession;

/**
 * RCS file transfer: send a file in an IM session, accept or reject an offered one, cancel one.
 */
public interface IFileTransferCtrlActions {
	/** @return the transfer with its SDK handle, or null when it could not start. */
	FileTransferDataObject sendFile(FileTransferDataObject ftDataObject, ImSession aImSession);
	void accept(FileTransferDataObject ftDataObject);
	void reject(FileTransferDataObject ftDataObject);
	boolean cancelFileTransfer(FileTransferDataObject ftDataObject);
}
