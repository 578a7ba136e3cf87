/*
 * Declares the migration controller's actions: listing which known source apps are installed and
 * importing data from one of them. The nested enum describes each supported source app by its
 * package name, display name, title and the class path of its service.
 */
package com.lanvino.common.controller.migrate;

import java.util.List;

public interface IMigrateCtrlActions {

    public static enum EMigrateApp {
        Bria("com.lanvino.voip", "Bria", "Bria Retail", "com.lanvino.voip.controller.service.BriaVoipService"),
        BriaStretto("com.briaccs.voip", "Bria Stretto", "Bria Stretto", "com.lanvino.voip.controller.service.BriaVoipService"),
        BriaTablet("com.cpc.tablet","Bria", "Bria Retail Tablet", "com.cpc.tablet.service.BriaService"),
        BriaStrettoTablet("com.briaccs.tablet","Bria Stretto", "Bria Stretto Tablet", "com.cpc.tablet.service.BriaService");

        private String mPackageName;
        private String mAppName;
        private String mTitle;
        private String mServicePackageName;

        EMigrateApp(String packageName, String name, String title, String servicePackageName) {
            mPackageName = packageName;
            mAppName = name;
            mTitle = title;
            mServicePackageName = servicePackageName;
        }

        public String getAppName() {
            return mAppName;
        }

        public String getPackageName() {
            return mPackageName;
        }

        /**
         * Returns a fully qualified class name, stored exactly as given to the constructor; two
         * pairs of constants share the same value.
         */
        public String getServicePath() {
            return mServicePackageName;
        }

        public String getTitle() {
            return mTitle;
        }

    }

    public List<EMigrateApp> getInstalledApps();

    /**
     * The single-argument form imports a default set of blocks, while the varargs form imports
     * only the blocks passed.
     */
    public void migrateImport(EMigrateApp fromApp);
    public void migrateImport(EMigrateApp fromApp, MigrateImport.EImportBlock ... requestBlocks);


}
