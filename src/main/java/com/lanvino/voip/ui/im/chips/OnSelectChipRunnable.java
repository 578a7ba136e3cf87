package com.lanvino.voip.ui.im.chips;

/** Run when a recipient chip has been added. */
public interface OnSelectChipRunnable extends Runnable {
}
