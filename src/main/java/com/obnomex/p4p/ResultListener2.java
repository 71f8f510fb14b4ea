package com.obnomex.p4p;

public interface ResultListener2 {
	
	void onResult(InitResult state);
}
