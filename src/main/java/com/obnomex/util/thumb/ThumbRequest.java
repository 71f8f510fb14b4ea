/*
 * Per-URL state shared by the caller's thread, the workers and the main thread: tag and stored
 * tag, cache file, decoded bitmap with its byte size, and the pending flag with its start time.
 * Most accessors synchronize on the request, while pending and startTime are set by the manager
 * under its own lock. store writes the file and then publishes it together with its tag, load
 * decodes the file, and setBitmap keeps size in step with the bitmap.
 */
package com.obnomex.util.thumb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The thumbnail of one URL: its cache file, the tag (modified time) it was stored with and, once
 * loaded, its bitmap. The manager keeps one request per URL.
 */
public final class ThumbRequest {

	private final String url;
	private String tag;
	private String storedTag;
	private File file;
	private Bitmap bitmap;
	/**
	 * Bytes of the bitmap, 0 when there is none; kept up to date only by setBitmap.
	 */
	private long size;

	boolean pending;
	long startTime;

	ThumbRequest(String url, String tag, File file, String storedTag) {
		this.url = url;
		this.tag = tag;
		this.file = file;
		this.storedTag = storedTag;
	}

	public final String getUrl() {
		return url;
	}

	/** The tag of the latest request for this URL. */
	public final synchronized String getTag() {
		return tag;
	}

	final synchronized void setTag(String tag) {
		this.tag = tag;
	}

	/** The tag the cached file was stored with. */
	final synchronized String getStoredTag() {
		return storedTag;
	}

	/** The cache file, or null if nothing is stored. */
	public final synchronized File getFile() {
		return file;
	}

	/** Writes the image data to the file and keeps the bitmap; false if writing failed. */
	public final boolean store(File file, byte[] data, Bitmap bitmap, String tag) {
		FileOutputStream out = null;
		try {
			File parent = file.getParentFile();
			// Missing parent directories are created; if that fails, the FileOutputStream
			// constructor throws and false is returned.
			if (parent != null && !parent.isDirectory()) parent.mkdirs();
			out = new FileOutputStream(file);
			out.write(data);
			out.close();
			// Closing inside the try means a failed close also returns false; out is nulled so
			// that finally does not close it a second time.
			out = null;
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) try { out.close(); } catch (IOException ignored) {}
		}
		// File and tag are published together, and only after a successful write, so a failed
		// write leaves the old file and tag in place.
		synchronized (this) {
			this.file = file;
			this.storedTag = tag;
		}
		// The result then only says whether a bitmap was passed: a null bitmap returns false even
		// though the file was written.
		return setBitmap(bitmap);
	}

	/** The size of the bitmap in memory, in bytes. */
	public final synchronized long getSize() {
		return size;
	}

	/** The memory the bitmap of the stored file will take, read from its bounds. */
	public final int getRequiredSize() {
		File f = getFile();
		if (f == null) return 0;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		// A bounds-only decode gives -1 sizes when the file cannot be read, and these are clamped
		// to 0; e.g. 600x800 gives 1,920,000 bytes.
		return Math.max(0, options.outWidth) * Math.max(0, options.outHeight) * 4;
	}

	/** Decodes the stored file into the bitmap; throws if there is none or it cannot be read. */
	public final void load() throws IOException {
		File f = getFile();
		if (f == null || !f.isFile()) throw new IOException("no cached thumb for " + url);
		// Decodes at the file's full size with default options.
		Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
		if (bm == null) throw new IOException("cannot decode " + f);
		setBitmap(bm);
	}

	public final synchronized Bitmap getBitmap() {
		return bitmap;
	}

	/** Keeps the bitmap (null drops it); true if one is kept. */
	public final synchronized boolean setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Row bytes include any padding, so this is the memory actually held; e.g. a 1024-wide
		// ARGB bitmap 1000 rows high gives 4096 * 1000 = 4,096,000.
		this.size = bitmap == null ? 0 : (long) bitmap.getRowBytes() * bitmap.getHeight();
		return bitmap != null;
	}
}
