/*
 * Coordinates data migration between installed copies of related apps. getInstalledApps finds
 * which known source apps are present, migrateImport asks one of them for data through
 * MigrateImport, and migrateExport answers such requests from another app through MigrateExport.
 * Both directions are gated by settings read from the settings controller obtained in onStartCtrl,
 * so onStartCtrl must run before either migration method. Imported settings go into a settings
 * update transaction that is committed or rolled back when the import reaches a final state. Every
 * import state change is then passed on to registered observers.
 */
package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MigrateCtrl extends RCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions>
                         implements IMigrateCtrlActions  {
    private static final String         LOG_TAG               = MigrateCtrl.class.getSimpleName();
    
    /**
     * Replaced by the application context in onStartCtrl.
     */
    private Context                     mContext;
    private IController                 mController;
    private ISettingsCtrlActions        mSettingsCtrl;
    /**
     * Both helpers are created on first use and reused afterwards, so export session state
     * persists between requests.
     */
    private MigrateExport               mMigrateExport        = null;
    private MigrateImport               mMigrateImport        = null;
    /**
     * Holds the transaction from the latest migrateImport call; the import state observer commits
     * or rolls it back.
     */
    private SettingsCtrl.SettingsUpdateTransaction   mImportSettingsTransaction;

    public MigrateCtrl(Context context) {
        mContext = context;
    }
    
    /*****************************************
     *     Locals
     *****************************************/
    
    private boolean isValidVersionCode(PackageManager packageManager, String packageName) {
        // A package that is not installed fails. Otherwise its versionCode must reach a minimum
        // that depends on whether this build is the tablet app: 162 on tablet, 196 otherwise. For
        // example, a versionCode of 180 passes on tablet but fails on phone.
        boolean isCodeOk = true;
        PackageInfo packageInfo;
        int versionCode;
        
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        
        versionCode = packageInfo.versionCode;
        
        if (Utils.isTabletApp()) {
            if (versionCode < 162) {
                isCodeOk = false;
            }
        } else {
            if (versionCode < 196) {
                isCodeOk = false;
            }
        }
        
        return isCodeOk;
    }
    
    
    /*****************************************
     *     Observers
     *****************************************/

    public void fireOnImportStateChanged(final MigrateImport.EMigrateImportState importState) {
        notifyObserver(new INotificationAction<IMigrateCtrlObserver>() {
            @Override
            public void execute(IMigrateCtrlObserver observer) {
                observer.onImportStateChanged(importState);
            }});
    }

    /*****************************************
     *     Actions
     *****************************************/

    @Override
    public IMigrateCtrlActions getEvents() {
        // The controller serves as its own actions interface.
        return this;
    }
    
    @Override
    public List<EMigrateApp> getInstalledApps() {        
        List<EMigrateApp> installedAppList = new ArrayList<EMigrateApp>();

        PackageManager packageManager = mContext.getPackageManager();
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            // Apps without a launch intent are skipped, so only launchable packages can be listed.
            if (packageManager.getLaunchIntentForPackage(app.packageName) == null) {
                continue;
            }
            
            // Each installed package is compared with every enum constant. Because the constants'
            // package names all differ, a package adds at most one entry, and the list follows the
            // installed-app order rather than enum order.
            for (EMigrateApp migrateApp : EMigrateApp.values()) {
                if (migrateApp.getPackageName().equals(app.packageName) && 
                        isValidVersionCode(packageManager, app.packageName)) {
                    installedAppList.add(migrateApp);
                }
            }
        }
        
        return installedAppList;
    }
    
    public void migrateExport(Intent intent)  {
        // Does nothing unless export is enabled in settings.
        if (!mSettingsCtrl.getBool(ESetting.SettingsExportEnabled)) {
            Log.d(LOG_TAG, "migrateExport - settings export not enabled");
            return;
        }
        
        if (mMigrateExport == null) {
            mMigrateExport = new MigrateExport(mContext);
        }
        // The settings controller is passed so export can read current setting values, and the
        // main controller so that ending a session can reach the accounts controller.
        mMigrateExport.handleRequest(mSettingsCtrl, intent, mController);
    }
    
    @Override
    public void migrateImport(EMigrateApp fromApp) {
        // The default import requests all four blocks: settings, IM, contacts and call log.
        migrateImport(fromApp, new MigrateImport.EImportBlock[] {
                MigrateImport.EImportBlock.Settings,
                MigrateImport.EImportBlock.Im,
                MigrateImport.EImportBlock.Contacts,
                MigrateImport.EImportBlock.CallLog
        });
    }
    
    @Override
    public void migrateImport(EMigrateApp fromApp, MigrateImport.EImportBlock ... requestBlocks) {
        if (!mSettingsCtrl.getBool(ESetting.SettingsImportEnabled)) {
            Log.d(LOG_TAG, "migrateExport - settings import not enabled");
            return;
        }

        if(mMigrateImport == null) {
            mMigrateImport = new MigrateImport(mContext);
        }

        // Each import starts a new transaction and replaces the stored one. Settings written
        // during the import stay pending until the observer below commits or rolls them back.
        mImportSettingsTransaction = mSettingsCtrl.startUpdateTransaction();
        mMigrateImport.sendRequest(fromApp, mImportSettingsTransaction, mImportStateObserver, requestBlocks);
    }
    
    /*****************************************
     *     IMigrateImportStateObserver
     *****************************************/
    
    MigrateImport.IMigrateImportStateObserver mImportStateObserver = new MigrateImport.IMigrateImportStateObserver() {
        @Override
        public void onImportStateChanged(MigrateImport.EMigrateImportState importState) {
            Log.d(LOG_TAG, "onImportStateChanged - " + importState);
            
            // Only a final state ends the transaction: success commits, and any other final state
            // rolls back. Non-final states are only forwarded.
            if (importState.isFinalState()) {
                if (importState == MigrateImport.EMigrateImportState.ImportSuccess) {
                    mImportSettingsTransaction.commitUpdates();
                } else {
                    mImportSettingsTransaction.rollbackUpdates();
                }
            }
            
            // Observers are notified after the commit or rollback, so a final state reaches them
            // with the settings already applied or discarded.
            fireOnImportStateChanged(importState);
        }
    };

    /*****************************************
     *     RCtrl
     *****************************************/
    
    @Override
    public void onStartCtrl(IController controller, Context androidAppContext) {
        // Until this runs, mSettingsCtrl is null and both migration methods would fail on their
        // first settings check.
        mContext = androidAppContext;
        mController = controller;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
    }

    @Override
    public void onReadyCtrl() {
    }

    @Override
    public void onDestroyCtrl() {
    }

}
