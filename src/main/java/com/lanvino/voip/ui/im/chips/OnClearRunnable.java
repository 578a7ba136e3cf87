package com.lanvino.voip.ui.im.chips;

/** Run when the recipients field is cleared. */
public interface OnClearRunnable extends Runnable {
}
