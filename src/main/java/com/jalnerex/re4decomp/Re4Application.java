/*
 * Loads the native core and creates the shared ImportManager once per process, before any activity
 * runs.
 */
package com.jalnerex.re4decomp;

import android.app.Application;

/** The app: loads the native core and holds the disc imports every screen reads. */
public final class Re4Application extends Application {
    /**
     * Made once in onCreate, because ImportManager needs the attached context; a final field
     * could not be assigned there.
     */
    public ImportManager imports;

    @Override
    public void onCreate() {
        super.onCreate();
        // Before anything native runs.
        CoreBridge.load();
        // LauncherActivity reads this field by casting getApplication().
        imports = new ImportManager(this);
    }
}
