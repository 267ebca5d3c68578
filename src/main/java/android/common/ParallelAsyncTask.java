package android.common;

import android.os.AsyncTask;

public class ParallelAsyncTask {
    /** Runs the task on the thread pool, beside other tasks, rather than on the serial executor. */
    @SafeVarargs
    public static <P, G, R> void executeAsyncTask(AsyncTask<P, G, R> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
