package com.obnomex.p4p;

public interface CompletionListener {

	// called when the task has finished
	public void onFinished(boolean forward);
}
