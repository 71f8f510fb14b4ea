package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnomex.AppTestBase;

import org.junit.Test;

public class InitTest extends AppTestBase {

	@Test
	public void startLoadsConfigFeedsAndCatalogFromTheServer() {
		Recorder done = new Recorder("evAppInitDone");
		startMain();
		waitFor(() -> !done.data.isEmpty(), 30000);
		InitResult state = (InitResult) done.data.get(0);
		assertEquals(1, state.getStatus());
		assertTrue(state.getPlacesJson().getGroups().size() >= 3);
	}
}
