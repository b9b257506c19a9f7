/*
 * Runs AssetsUtils.copyAssets with the stored context off the main thread and returns its boolean;
 * onPostExecute only writes a log line, and progress updates do nothing.
 */
package com.zentenia.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class CopyAssetsAsyncTask extends AsyncTask<Void, Integer, Boolean> {

	boolean result = true;
	Context context_;
	
	public CopyAssetsAsyncTask(Context context) {
		context_ = context;
	}

	protected Boolean doInBackground(Void... params) {
        return AssetsUtils.copyAssets(context_);
	}

	protected void onProgressUpdate(Integer... value) {
	}

	protected void onPostExecute(Boolean result) {
		Log.i(CopyAssetsAsyncTask.class.getSimpleName(), "onPostExecute");
	}
}
