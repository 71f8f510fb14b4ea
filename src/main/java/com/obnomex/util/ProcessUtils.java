/*
 * Finds this process in the system's list of running app processes.
 */
package com.obnomex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Process information.
 */
public final class ProcessUtils {

	/**
	 * The running process entry of this process; if the system does not list it, an entry with
	 * this process's id and the package name.
	 */
	public static ActivityManager.RunningAppProcessInfo getCurrentProcess(Context context) {
		int pid = Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The service or its list may be null; both cases fall through to the entry built below.
		List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
		if (procs != null) {
			for (ActivityManager.RunningAppProcessInfo info : procs) {
				if (info.pid == pid) return info;
			}
		}
		// The fallback entry names the process after the package and has no package list.
		return new ActivityManager.RunningAppProcessInfo(context.getPackageName(), pid, null);
	}
}
