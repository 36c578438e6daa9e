/*
 * Distinct integer ids, one for each kind of background job.
 */
package com.evmelia.ironicons;

class JobBuilderIds {
    static final int NETWORK_JOB_SERVICE = 1;
    static final int CONTACT_PHOTO_DOWNLOAD = 2;
    static final int ERROR_LOGGER = 3;
    static final int FIREBASE_UPDATER = 4;
    static final int LEGACY_IMPORT = 5;
    static final int IRONICONS_DOWNLOAD = 6;
    static final int BLUETOOTH = 7;
    static final int VERIFY_NUMBER = 8;
}
