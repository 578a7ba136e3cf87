/*
 * Tells migration observers each time a settings import moves to another state.
 */
package com.lanvino.common.controller.migrate;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IMigrateCtrlObserver extends IRealCtrlObserver {

	void onImportStateChanged(MigrateImport.EMigrateImportState importState);
}
