/*
 * A BlockStore opened by file path, whose getData and putData call getBlock and putBlock; a null
 * array removes the slot.
 */
package com.obnomex.util;

/**
 * A {@link BlockStore} whose blocks are data slots.
 */
public class DataStore extends BlockStore {

	public DataStore(String path, byte[] key) {
		super(path, key);
	}

	public final byte[] getData(int id) {
		return getBlock(id);
	}

	public final void putData(int id, byte[] data) {
		putBlock(id, data);
	}
}
