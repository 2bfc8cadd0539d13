package com.lordavia.avatarmaker.utils;

import android.os.AsyncTask;

public class TaskUtils {

    /**
     * Runs the task on the thread pool, so it does not wait behind other tasks.
     */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // Tasks started here may run at the same time as each other, so they must not rely on
        // running in order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
