/*
 * Registers one helper that backs up and restores the default shared preferences file, named from
 * the package name plus "_preferences".
 */
package com.evmelia.ironicons;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the default {@link android.content.SharedPreferences}.
 */
public class IroniconsBackupAgent extends BackupAgentHelper {

    /**
     * The key the preferences helper is stored under; backup data saved under another key is not
     * handed to this helper.
     */
    static final String FILES_BACKUP_KEY = "ironicons_backup_file";

    @Override
    public void onCreate() {
        // Backups SharedPreferences
        SharedPreferencesBackupHelper sharedPreferencesBackupHelper =
                new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
        addHelper(FILES_BACKUP_KEY, sharedPreferencesBackupHelper);
    }
}
