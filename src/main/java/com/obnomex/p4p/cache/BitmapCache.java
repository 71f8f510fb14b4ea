package com.obnomex.p4p.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.obnomex.p4p.InitResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class BitmapCache {

	protected static BitmapCache instance;

	protected static Hashtable<Character, Class<? extends CacheItem>> typeByPrefix = new Hashtable<Character, Class<? extends CacheItem>>();

	/** Maximum size in bytes of a stored bitmap; larger ones are scaled down. */
	protected int maxBytes;

	/** Directory with cache root */
	protected File directory;

	@SuppressWarnings("javadoc")
	public Vector<CacheItem> items;

	/** Map of page group by ID. */
	protected HashMap<Integer, PageGroup> groups;

	private static char[] prefixes;

	private LinkedList<CacheItem> recent = new LinkedList<CacheItem>();

	protected BitmapCache() {
	}

	public static String
	buildFileName(int groupId, int subId, long time) {
		// The fourth part is empty, so the name ends in "_".
		return String.format(".%1$s_%2$s_%3$s_%4$s",
				Integer.toString(groupId, 0x24),
				Integer.toString(subId, 0x24), Long.toString(time, 0x24), "");
	}

	public static String
	buildFileNameWithIndex(int groupId, int subId, long time, int index) {
		return String.format(".%1$s_%2$s_%3$s_%4$s",
				Integer.toString(groupId, 0x24),
				Integer.toString(subId, 0x24), Long.toString(time, 0x24),
				Integer.toString(index, 0x24));
	}

	public static boolean
	initialize(Context context) {
		// Stored bitmaps are limited to 200 << 10 = 204800 bytes.
		return (instance = new BitmapCache())
				.open(context.getExternalFilesDir(null), ".bookmarks",
						200 << 10);

	}

	/**
	 * Same name with each known prefix in place of the first character, for finding all variants
	 * of one entry.
	 */
	private static String[] variantNames(String fileName) {
		String[] variantNames = new String[getPrefixes().length];
		for (int i = 0x00; i < variantNames.length; i++) {
			variantNames[i] = getPrefixes()[i] + fileName.substring(0x01);

		}
		return variantNames;
	}

	public static BitmapCache
	getInstance() {
		return instance;
	}

	/**
	 * Computed once and cached, so prefixes registered in typeByPrefix after the first call are
	 * not included. Index 0 is always '.'.
	 */
	public static char[] getPrefixes() {
		if (prefixes == null) {
			prefixes = new char[typeByPrefix.size() + 0x01];
			prefixes[0x00] = '.';
			int i = 0x01;
			for (final Enumeration<Character> enumeration = typeByPrefix
					.keys(); enumeration.hasMoreElements(); i++) {
				prefixes[i] = enumeration.nextElement();
			}
		}
		return prefixes;
	}

	/**
	 * Adds a new, temporary cache item.
	 * 
	 * @param icon
	 *            Icon Bitmap to be added
	 * @param groupId
	 *            Group ID
	 * @param subId
	 *            Sub ID
	 * @param date
	 *            Time of the group in milliseconds
	 * @param revision
	 *            Index stored in the fourth part of the file name
	 * @return the new item, or null on failure
	 */
	public final CacheItem
	addTemporaryItem(Bitmap icon, int groupId, int subId, long date,
			int revision) {
		// Milliseconds shifted right by 10 (divided by 1024) become the fifth, distinguishing name
		// part.
		int time = (int) ((System.currentTimeMillis() >> 0x0A) & 0xFFFFFFFF);
		CacheItem item = createItem(
				icon,
				String.format(".%1$s_%2$s_%3$s_%4$s_%5$s",
						Integer.toString(groupId, 0x24),
						Integer.toString(subId, 0x24),
						Long.toString(date, 0x24),
						Integer.toString(revision, 0x24),
						Integer.toString(time, 0x24)));
		if (item != null) {
			item.temporary = true;
			return item;
		} else {
			return null;
		}

	}

	@SuppressWarnings("javadoc")
	public CacheItem
	createItem(Bitmap image, String fileName) {
		FileOutputStream mOutputStream = null;
		try {
			File destFile = new File(directory, fileName);
			// A null image only creates an empty file, keeping any existing one.
			if (image == null) {
				if (!destFile.exists()) {
					destFile.createNewFile();
				}
				return new PrimaryCacheItem(destFile, BitmapCache.this);
			}
			mOutputStream = new FileOutputStream(destFile);
			// Estimates 4 bytes per pixel; a 400x300 image needs 480000 bytes, above 204800, so it
			// is scaled.
			if (image.getWidth() * image.getHeight() * 0x04 > maxBytes) {
				double t = maxBytes;
				double w = image.getWidth();
				double h = image.getHeight();
				// Chooses a width with w*h*4 near maxBytes and the aspect ratio kept: with 204800
				// bytes and 400x300, f is about 261 and height about 196.
				double f = Math.sqrt((t * w) / (4.0 * h));

				int width = (int) Math.round(f);
				int height = (int) Math.round((h * f) / w);

				Point size = new Point(width, height);
				image = Bitmap.createScaledBitmap(image, size.x, size.y, true);
			}
			image.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);
			return new PrimaryCacheItem(destFile, BitmapCache.this);
		} catch (Throwable e) {
			return null;
		} finally {
			try {
				mOutputStream.close();
			} catch (Throwable e2) {
			}

		}
	}

	protected CacheItem loadItem(File mFile) {
		CacheItem item = null;
		try {
			// Any other prefix is built by reflection from typeByPrefix; an unknown prefix or
			// constructor failure leaves null.
			switch (mFile.getName().charAt(0)) {
			case '.':
				item = new PrimaryCacheItem(mFile, BitmapCache.this);
				break;
			default:
				item = typeByPrefix.get(mFile.getName().charAt(0))
						.getConstructor(File.class, BitmapCache.class)
						.newInstance(mFile, BitmapCache.this);
				break;
			}
		} catch (Throwable e) {
		}

		return item;
	}

	public final PageGroup
	loadGroup(String fileName) {
		PageGroup mGroup = null;
		try {
			// Name parts are base 36: group, sub ID and time.
			String[] params = fileName.substring(1).split("_");
			int groupId = Integer.parseInt(params[0], 0x24);
			int subId = Integer.parseInt(params[1], 0x24);
			Date date = new Date(Long.parseLong(params[2], 0x24));
			mGroup = new PageGroup(BitmapCache.this, groupId, subId, date);
			String[] fileNames = variantNames(fileName);
			File[] files = directory
					.listFiles(new VariantFilter(BitmapCache.this, fileNames));
			for (int k = 0x00; k < files.length; k++) {
				CacheItem item = loadItem(files[k]);
				if (item != null) {
					// Primary items go into the main list, and only non-temporary ones count as
					// pages.
					if (item.getPrefix() == '.') {
						mGroup.items.add(item);
						if (!item.isTemporary()) {
							mGroup.pageIndexes.add(item.getPageNumber());
						}
					} else {
						mGroup.itemsByPrefix.get(item.getPrefix()).add(item);
					}
				}

			}
		} catch (Throwable e) {
			// Any parse or load error yields null instead of a partial group.
			mGroup = null;
		}
		return mGroup;
	}

	/**
	 * Erases all cache items of the group with the given ID.
	 * 
	 * @param scheduleId
	 *            Group key
	 * @return true if the group existed, false otherwise
	 */
	public boolean removeGroup(int scheduleId) {
		// Groups are keyed by sub ID in loadAll, so the key must be a sub ID.
		PageGroup mGroup = groups.get(scheduleId);
		if (mGroup != null) {
			for (CacheItem item : mGroup.getItems()) {
				items.remove(item);
				deleteItem(item);
			}
			groups.remove(scheduleId);
			return true;
		} else {
			return false;
		}
	}

	public boolean
	deleteItem(CacheItem item) {
		try {
			return item.file.delete();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Performs a full reload of all cache items.
	 * 
	 * @return true if there was no error, false otherwise
	 */
	public boolean
	loadAll(InitResult initResult) {
		try {
			items = new Vector<CacheItem>();
			groups = new HashMap<Integer, PageGroup>();
			File[] files = directory.listFiles();
			// Sorting fixes the load order; addItem inserts at the front, so each group ends up in
			// reverse sorted order.
			Arrays.sort(files, new FileComparator(BitmapCache.this));
			for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
				CacheItem item = loadItem(files[fileIndex]);
				if (item != null) {
					items.add(item);
					// Groups are keyed by sub ID, not group ID.
					PageGroup pages = groups.get(item.getSubId());
					if (pages == null) {
						pages = new PageGroup(BitmapCache.this,
								item.getGroupId(), item.getSubId(),
								item.getDate());
						groups.put(item.getSubId(), pages);
					}
					pages.addItem(item);
				}

			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Opens the cache with the given size and location.
	 * 
	 * @param root
	 *            Root path where subdir is located
	 * @param subDir
	 *            Cache dir name
	 * @param maxBytes
	 *            Maximum size in bytes of a stored bitmap
	 * @return true is cache was successfully opened or created, false otherwise
	 */
	public final boolean
	open(File root, String subDir, int maxBytes) {
		this.maxBytes = maxBytes;
		directory = new File(root, subDir);
		if (!directory.exists()) {
			// Returns false if the directory cannot be created.
			return directory.mkdirs();
		} else {
			return true;
		}

	}

	/**
	 * Called after cache items have changed; does nothing here.
	 */
	public void onChanged() {
	}

	/**
	 * Remove item does only remove the "inner" representative. Does not
	 * physical delete it. Needs to be deleted manner!
	 * 
	 * @see #deleteItem(CacheItem)
	 */
	public final boolean
	removeItem(CacheItem item) {
		try {
			return items.remove(item);
		} catch (final Throwable t) {
			return false;
		}
	}

	/**
	 * Keeps the 20 most recently touched items; a new entry beyond that recycles the oldest item's
	 * bitmap.
	 */
	final synchronized void touch(CacheItem item) {
		boolean wasPresent = recent.remove(item);
		recent.addFirst(item);
		if (!wasPresent && recent.size() > 20) {
			recent.removeLast().recycle();
		}

	}

	public final boolean reload() {
		return loadAll(null);
	}

	public final List<CacheItem> getItems() {
		return items;
	}

}
