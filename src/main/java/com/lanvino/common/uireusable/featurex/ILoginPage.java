package com.lanvino.common.uireusable.featurex;

import android.view.View;

/**
 * A page of the login flow.
 */
public interface ILoginPage {
	/** the page's view, once created */
	View getView();
}
