/*
 * Lazily created single instance that holds the currently registered NetworkJobService, or null
 * after unregisterService.
 */
package com.evmelia.ironicons;

class JobServiceTracker {

    private static JobServiceTracker mTracker;

    private NetworkJobService mJobService;

    static JobServiceTracker getInstance() {
        if (mTracker == null) {
            mTracker = new JobServiceTracker();
        }
        return mTracker;
    }

    NetworkJobService getJobService() {
        return mJobService;
    }

    void registerService(final NetworkJobService jobService) {
        mJobService = jobService;
    }

    void unregisterService() {
        mJobService = null;
    }

}
