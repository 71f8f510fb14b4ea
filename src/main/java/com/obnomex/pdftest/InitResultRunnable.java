/*
 * Wraps a fragment and an init result so the pair can be posted as a Runnable; running it calls
 * onResult with the result.
 */
package com.obnomex.pdftest;

import com.obnomex.p4p.InitResult;

/**
 * Hands an init result that came from a worker thread to the grid on the UI thread.
 */
final class InitResultRunnable implements Runnable {
	final PageGridFragment fragment;
	final InitResult result;

	InitResultRunnable(PageGridFragment fragment, InitResult result) {
		this.fragment = fragment;
		this.result = result;
	}

	@Override
	public final void run() {
		this.fragment.onResult(this.result);
	}
}
