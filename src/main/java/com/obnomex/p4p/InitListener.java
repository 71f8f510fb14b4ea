/*
 * A single-method callback through which an InitResult state is delivered.
 */
package com.obnomex.p4p;

public interface InitListener {
	
	void onResult(InitResult state);
}
