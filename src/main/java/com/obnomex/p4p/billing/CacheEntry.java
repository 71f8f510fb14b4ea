/*
 * Contract for objects held by DataCache that serialize themselves to a DataOutput.
 */
package com.obnomex.p4p.billing;

import java.io.DataOutput;
import java.io.IOException;

public interface CacheEntry {

	void write(DataOutput out) throws IOException;

}
