package com.solrorix.tupinche.common.threads;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: doInBackground on a worker thread, onPostExecute on the
 * main thread, started with execute().
 */
public abstract class BOAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
