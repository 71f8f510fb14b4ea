/*
 * Represents one cached bitmap file whose name carries its metadata: a one-character type prefix,
 * then underscore-separated base-36 parts for group ID, sub ID, time in milliseconds and page
 * number, plus a fifth part for temporary items. The constructor parses the name. The bitmap is
 * decoded lazily, either directly through decode or on a background LoadTask started by
 * loadBitmap. Each decode passes through the cache's touch, which can recycle the bitmap of the
 * least recently touched item.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

public abstract class CacheItem implements com.obnomex.util.date.DatedEntry {

	/**
	 * bitmap that represents the underlying image
	 */
	protected Bitmap bitmap;

	/**
	 * Owning cache; decode reports each access to it through touch.
	 */
	protected BitmapCache manager;

	/**
	 * fifth part of the file name, only set for temporary items
	 */
	protected int revision = 0x00;

	/**
	 * prefix, cache item type
	 */
	protected char prefix = '.';

	/**
	 * Physical File (cache file)
	 */
	protected File file;

	/**
	 * Permanent or temporary
	 */
	protected boolean temporary = false;

	/**
	 * Calendar fields of the time part, taken in the device's default time zone.
	 */
	protected int year;
	protected int month;
	protected int weekday;
	protected int dayOfMonth;

	/**
	 * Group ID, first part of the file name.
	 */
	protected int groupId;

	/**
	 * Sub ID, second part of the file name.
	 */
	protected int subId;

	/**
	 * Fourth part of the file name, also returned by getIndex.
	 */
	protected int pageNumber;

	protected Date date;

	/**
	 * Part count after the prefix that marks a permanent item; a name with five parts is
	 * temporary, and any other count is rejected.
	 */
	protected int getPartCount() {
		return 0x04;
	}

	public CacheItem() {
	}

	/**
	 * Parses the name after the prefix character, splitting on underscores and reading each part
	 * in base 36. Example: ".a_b_1c_2" gives prefix '.' and four parts, so a permanent item with
	 * group ID 10, sub ID 11, time 48 ms and page number 2. A wrong part count or a bad number
	 * throws, which BitmapCache.loadItem catches.
	 */
	protected CacheItem(File mFile, BitmapCache mManager) {
		this.file = mFile;
		this.prefix = mFile.getName().charAt(0);
		this.manager = mManager;
		String[] mParams = mFile.getName().substring(1).split("_");

		if (mParams.length == getPartCount()) {
			temporary = false;
		} else {
			if (mParams.length != 5) {
				throw new IllegalArgumentException();
			} else {
				temporary = true;
				// The fifth part ends up in revision; the pageNumber set here is replaced below by
				// the fourth part.
				revision = pageNumber = Integer.parseInt(mParams[4], 0x24);
			}
		}
		groupId = Integer.parseInt(mParams[0], 0x24);
		subId = Integer.parseInt(mParams[1], 0x24);
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(Long.parseLong(mParams[2], 0x24));

		date = mCalendar.getTime();

		year = mCalendar.get(Calendar.YEAR);
		month = mCalendar.get(Calendar.MONTH);
		weekday = mCalendar.get(Calendar.DAY_OF_WEEK);
		dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);

		pageNumber = Integer.parseInt(mParams[3], 0x24);
	}

	/**
	 * Returns the bitmap already held. Otherwise, with a callback, starts a LoadTask and returns
	 * null; the task stores the decoded bitmap and then calls the callback. Without a callback it
	 * returns null.
	 */
	public final Bitmap loadBitmap(LoadCallback callback) {
		if (bitmap == null && callback != null) {
			new LoadTask(this, callback).execute((Void) null);
			return null;
		} else {
			return bitmap;
		}
	}

	public final File getFile() {
		return file;
	}

	@Override
	public final int getYear() {
		return year;
	}

	@Override
	public final int getMonth() {
		return month;
	}

	@Override
	public final long getTime() {
		return date.getTime();
	}

	@Override
	public final int getIndex() {
		return pageNumber;
	}

	public final int getGroupId() {
		return groupId;
	}

	public final int getSubId() {
		return subId;
	}

	public final int getPageNumber() {
		return pageNumber;
	}

	/**
	 * One-based label for display, so page number 0 shows as "1".
	 */
	public final String getPageLabel() {
		return String.valueOf(pageNumber + 0x01);
	}

	public final Date getDate() {
		return date;
	}

	/**
	 * Decodes the file again on each call and does not store the result; LoadTask keeps it in the
	 * bitmap field.
	 */
	public final Bitmap decode() {
		// Moves this item to the front of the cache's recent list; if it was not listed and the
		// list grows past 20, the last entry's bitmap is recycled.
		manager.touch(this);
		FileInputStream mInputStream = null;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(mInputStream = new FileInputStream(
					file));
		} catch (Throwable e) {

		} finally {
			// If opening the stream failed, the stream is still null and close throws; that is
			// swallowed, so the method returns null.
			try {
				mInputStream.close();
			} catch (Throwable e2) {
			}

		}
		return bitmap;
	}

	/**
	 * Drops the held bitmap, so the next loadBitmap decodes again.
	 */
	public final synchronized void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public final boolean isTemporary() {
		return temporary;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public char getPrefix() {
		return prefix;
	}
}
