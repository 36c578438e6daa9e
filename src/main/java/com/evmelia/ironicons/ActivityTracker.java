/*
 * Process-wide singleton, created lazily, that holds one flag telling whether the main activity is
 * running. The flag is static, is set to false when the instance is first created, and is read and
 * written without locking.
 */
package com.evmelia.ironicons;

/**
 * Used to track whether certain Activities are still running or not
 */
class ActivityTracker {
    private static ActivityTracker instance;
    private static boolean mainIsRunning;

    private ActivityTracker() { }

    public synchronized static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
            mainIsRunning = false;
        }
        return instance;
    }

    boolean isRunning() {
        return mainIsRunning;
    }

    void setRunningMain(Boolean claim) {
        mainIsRunning = claim;
    }

}
