package com.obnomex.p4p;

import android.os.AsyncTask;
import android.os.Build;

// AsyncTask that runs on the app's executors
public abstract class BaseAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> {

	// run this task on background executor
	public final void runTask() {

		// API 10 and below run through the default execute(). Later versions use the app's
		// background executor.
		if (Build.VERSION.SDK_INT <= 10)
			this.execute((_PARAMS[]) null);
		else
			this.executeOnExecutor(App.getBackgroundExecutor(), (_PARAMS[]) null);
	}

	// run this task with parameters on the main executor
	public final void runTaskWith(_PARAMS... params) {

		// Same version split as runTask, but this uses the main executor.
		if (Build.VERSION.SDK_INT <= 10)
			this.execute(params);
		else
			this.executeOnExecutor(App.getMainTaskExecutor(), params);
	}
}
