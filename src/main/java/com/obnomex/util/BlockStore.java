/*
 * Keeps int-keyed byte arrays in a SparseArray and moves them to and from one file as a whole.
 * load replaces memory with the file's content, save writes all of memory, and get, put and remove
 * touch memory only. The file holds a magic int, a block count, and then the id, length and bytes
 * of each block, all through DataOutputStream; with a key, the whole content passes through an AES
 * cipher. Every public method locks the instance, so a change never overlaps a load or save.
 */
package com.obnomex.util;

import android.content.Context;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * A file of byte blocks under int keys, kept in memory between {@link #load()} and
 * {@link #save()}. With a key, the file is AES encrypted with a key hashed from it. The base of
 * the app's stores (DataStore, PersistentCache, SecureSettings and their subclasses).
 */
public class BlockStore {

	private static final int MAGIC = 0x42535431; // "BST1"

	private final File file;
	private final byte[] key;
	/**
	 * Holds the very arrays given to putBlock and returns them from getBlock, so a caller that
	 * changes such an array changes the store.
	 */
	private final SparseArray<byte[]> blocks = new SparseArray<byte[]>();

	/** A store in the file at path (none if path is null), encrypted if key is given. */
	public BlockStore(String path, byte[] key) {
		// A null path gives a store held in memory only; load and save then always return false.
		this.file = path == null ? null : new File(path);
		this.key = key;
	}

	/** A store in the context's private files, under the name. */
	protected BlockStore(Context context, String name, byte[] key) {
		this.file = name == null ? null : context.getFileStreamPath(name);
		this.key = key;
	}

	public final synchronized byte[] getBlock(int id) {
		return blocks.get(id);
	}

	/** Sets the block; null removes it. */
	public final synchronized void putBlock(int id, byte[] data) {
		if (data == null) blocks.remove(id);
		else blocks.put(id, data);
	}

	public final synchronized void removeBlock(int id) {
		blocks.remove(id);
	}

	public final synchronized boolean contains(int id) {
		return blocks.indexOfKey(id) >= 0;
	}

	/** Drops all blocks from memory; the file changes with the next save. */
	public synchronized void clear() {
		blocks.clear();
	}

	/** Reads the file; false if it is missing or cannot be read, leaving the store empty. */
	public synchronized boolean load() {
		blocks.clear();
		// Memory was cleared first, so a missing file leaves an empty store.
		if (file == null || !file.isFile()) return false;
		DataInputStream in = null;
		try {
			in = new DataInputStream(open(new FileInputStream(file), Cipher.DECRYPT_MODE));
			// A file whose first int is not MAGIC is read no further, and no blocks have been
			// added yet.
			if (in.readInt() != MAGIC) return false;
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int id = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				blocks.put(id, data);
			}
			return true;
		} catch (Exception e) {
			// Drops the blocks read before the failure, so a truncated or unreadable file never
			// leaves part of its content behind.
			blocks.clear();
			return false;
		} finally {
			if (in != null) try { in.close(); } catch (IOException ignored) {}
		}
	}

	/** Writes all blocks to the file (through a temporary file); false on failure. */
	public synchronized boolean save() {
		if (file == null) return false;
		File tmp = new File(file.getPath() + ".tmp");
		DataOutputStream out = null;
		try {
			// The whole content is built in memory first, so nothing is written if building it
			// fails.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeInt(MAGIC);
			data.writeInt(blocks.size());
			// SparseArray keeps its keys in ascending order, so blocks are written sorted by id.
			for (int i = 0; i < blocks.size(); i++) {
				data.writeInt(blocks.keyAt(i));
				data.writeInt(blocks.valueAt(i).length);
				data.write(blocks.valueAt(i));
			}
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory()) parent.mkdirs();
			// Writes to the temporary file and never to the target directly, so the old file stays
			// as it was until the rename.
			out = new DataOutputStream(open(new FileOutputStream(tmp), Cipher.ENCRYPT_MODE));
			out.write(bytes.toByteArray());
			// Closing before the rename writes the cipher's last padded block. out is then nulled
			// so that the finally block does not close it a second time.
			out.close();
			out = null;
			return tmp.renameTo(file);
		} catch (Exception e) {
			// Removes a partly written temporary file.
			tmp.delete();
			return false;
		} finally {
			if (out != null) try { out.close(); } catch (IOException ignored) {}
		}
	}

	private InputStream open(InputStream in, int mode) throws Exception {
		return key == null ? in : new CipherInputStream(in, cipher(mode));
	}

	private OutputStream open(OutputStream out, int mode) throws Exception {
		return key == null ? out : new CipherOutputStream(out, cipher(mode));
	}

	private Cipher cipher(int mode) throws Exception {
		// Key bytes of any length are hashed, and the first 16 of the 32 hash bytes form an
		// AES-128 key.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, 0, 16, "AES"));
		return c;
	}
}
