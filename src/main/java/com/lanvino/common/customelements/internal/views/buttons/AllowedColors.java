/*
 * Fixed list of colour settings, where a setting's position in the array is the index that chooses
 * it.
 */
package com.lanvino.common.customelements.internal.views.buttons;

import com.lanvino.common.controller.settings.ESetting;

/**
 * The colour settings a TwoStateButton colour attribute (textColorIndex, iconColorIdleIndex,
 * iconColorActiveIndex) names by its index.
 */
final class AllowedColors {
	/**
	 * Order is significant: index 0 is ColorAboutText and index 2 is ColorBlack, so inserting or
	 * reordering entries changes the colour every existing index picks. Valid indices are 0 to 26.
	 */
	static final ESetting[] SETTINGS = {
			ESetting.ColorAboutText, ESetting.ColorAuxNavBar, ESetting.ColorBlack, ESetting.ColorBrandDefault,
			ESetting.ColorBrandTint, ESetting.ColorCallBackground, ESetting.ColorCallKeypadBackground,
			ESetting.ColorCallSelection, ESetting.ColorCallText, ESetting.ColorFilterBar, ESetting.ColorNavBar,
			ESetting.ColorPhoneBackground, ESetting.ColorPhoneBackgroundDividers, ESetting.ColorPhoneBackgroundExt,
			ESetting.ColorPhoneCall, ESetting.ColorPhoneNumberBackground, ESetting.ColorPhoneNumberText,
			ESetting.ColorPhoneSelection, ESetting.ColorPhoneText, ESetting.ColorSearchBar, ESetting.ColorSegControl,
			ESetting.ColorSelection, ESetting.ColorTabBar, ESetting.ColorTabBarSelection, ESetting.ColorTabNormal,
			ESetting.ColorTabSelected, ESetting.ColorWhite};

	private AllowedColors() {
	}
}
