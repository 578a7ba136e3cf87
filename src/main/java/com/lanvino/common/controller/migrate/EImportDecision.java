package com.lanvino.common.controller.migrate;

/**
 * What the user decided about importing the settings of a sibling application
 * (ESetting.ImportDecision).
 */
public enum EImportDecision {
	UNDECIDED,
	IMPORTED,
	NOT_IMPORTED
}
