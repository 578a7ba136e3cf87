package com.lanvino.common.controller.settings.branding;

/**
 * The parts of a dial plan rule of an account (settings DialPlan1..8): the number prefix it
 * matches, the prefix it removes and the prefix it adds.
 */
public enum EDialPlanElem
{
	Match,
	Remove,
	Add
}
