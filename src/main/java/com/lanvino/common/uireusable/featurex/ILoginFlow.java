package com.lanvino.common.uireusable.featurex;

/**
 * The activity that moves between the pages of the login flow.
 */
public interface ILoginFlow {
	/**
	 * Shows the page of the state.
	 *
	 * @param push put the state on the back stack
	 * @return true when the page is shown
	 */
	boolean changeState(int state, boolean push);
}
