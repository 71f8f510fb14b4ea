/*
 * Stores UTF-8 texts and raw bytes under int types in one BlockStore, kept in the context's
 * private files. Changes stay in memory until save is called.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.Charset;

/**
 * A {@link BlockStore} in the app's private files holding texts and data by type.
 */
public class PersistentCache extends BlockStore {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public PersistentCache(Context context, String name, byte[] key) {
		super(context, name, key);
	}

	/** The text stored under the type, or null. */
	public final String getString(int type) {
		byte[] data = getBlock(type);
		return data == null ? null : new String(data, UTF8);
	}

	/** Stores the text; null removes it. */
	public final void putString(int type, String text) {
		// Texts and bytes share one key space. putString and putBytes with the same type overwrite
		// each other, and removeString and removeBytes do the same thing.
		putBlock(type, text == null ? null : text.getBytes(UTF8));
	}

	public final void removeString(int type) {
		removeBlock(type);
	}

	public final void putBytes(int type, byte[] data) {
		putBlock(type, data);
	}

	public final void removeBytes(int type) {
		removeBlock(type);
	}

	/** A stream over the data stored under the type, or null. */
	public final DataInputStream getDataStream(int type) {
		byte[] data = getBlock(type);
		// The stream reads the stored array itself rather than a copy.
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}
}
