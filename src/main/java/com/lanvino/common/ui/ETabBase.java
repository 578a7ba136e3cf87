/*
 * Contract for a tab's identity: its tag, position, icon resource and indicator text.
 */
package com.lanvino.common.ui;

public interface ETabBase {
	public String getTabTag();
	public int getTabIndex();
	public int getDrawableResId();
	public String getTabIndicator();
}
