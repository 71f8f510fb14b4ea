/*
 * Keeps UTF-8 string values in an encrypted BlockStore in the context's private files. The
 * constructor's seed is the BlockStore key, and values change only in memory until save.
 */
package com.obnomex.util;

import android.content.Context;

import java.nio.charset.Charset;

/**
 * Encrypted settings of text values under int keys, in the app's private files (the seed is
 * the key).
 */
public class SecureSettings extends BlockStore {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public SecureSettings(Context context, String name, byte[] seed) {
		super(context, name, seed);
	}

	/** The value, or null. */
	public final String getString(int id) {
		return getString(id, null);
	}

	/** The value, or def if there is none. */
	public final String getString(int id, String def) {
		byte[] data = getBlock(id);
		// A stored empty array gives an empty string, not def.
		return data == null ? def : new String(data, UTF8);
	}

	/** Sets the value; null removes it. Saved with the next save. */
	public final void putString(int id, String value) {
		putBlock(id, value == null ? null : value.getBytes(UTF8));
	}

	public final void remove(int id) {
		removeBlock(id);
	}

	/** Drops all stored values and saves, so ids are made anew. */
	public synchronized void refreshIds() {
		// clear and save run under the lock this method already holds, so no other call sees the
		// cleared memory before it is written.
		clear();
		save();
	}
}
