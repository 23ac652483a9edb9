package com.elvilor.app;

/**
 * Callback of the background tasks. onFinished is called before a task starts its work (the
 * callers build their progress dialog there), onResult with what the task produced.
 */
interface ResultCallback {
    void onResult(Object result);

    /**
     * Runs before the work starts, so it fires before onResult.
     */
    void onFinished();
}
