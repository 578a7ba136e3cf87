/*
 * Callbacks that follow one RCS file transfer through its states: pending in an IM session, an
 * incoming offer waiting to be accepted, started, progress, then completed or canceled.
 */
package com.lanvino.common.controller.rcomm.filetransfer;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IFileTransferCtrlObserver extends IRealCtrlObserver {
	/**
	 * Only this callback also carries the IM session the transfer belongs to; the others pass just
	 * the transfer.
	 */
	void onFileTransferPending(FileTransferDataObject ftDataObject, ImSession imSession);
	/** An incoming file is offered. */
	void onFileTransferWaitingToAccept(FileTransferDataObject ftDataObject);
	void onFileTransferStarted(FileTransferDataObject ftDataObject);
	void onFileTransferProgress(FileTransferDataObject ftDataObject);
	void onFileTransferCompleted(FileTransferDataObject ftDataObject);
	void onFileTransferCanceled(FileTransferDataObject ftDataObject);
}
