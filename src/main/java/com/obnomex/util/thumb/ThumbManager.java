/*
 * Caches thumbnails on three levels: a per-URL ThumbRequest map in memory, image files in a cache
 * directory, and a SharedPreferences index from URL to the tag its file was stored with. load runs
 * on the caller's thread under the manager's lock. It decides whether the bitmap in memory is
 * current, whether to join a running task, or whether to queue a ThumbTask on a three-thread pool.
 * postResult hands the finished task to the main looper, where the task runs and the queued
 * listeners are told. trimCache, increaseCacheSize, registerThumb and trimFiles keep the memory
 * and file totals in bounds. getInstance returns null until init has run.
 */
package com.obnomex.util.thumb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cover thumbnails by URL. Downloaded images are scaled down (see {@link #maxImageSize}), kept as
 * files in the cache directory (the oldest are dropped beyond {@link #maxFileCacheSize}) and their
 * bitmaps in memory (the least recently used are dropped beyond {@link #maxCacheSize}). A request
 * returns at once; the listener hears on the main thread when the bitmap is there. The tag
 * (an issue's modified time) is stored with the file: a request with another tag downloads anew.
 */
public final class ThumbManager {

	public static boolean debug = false;
	/** A thumbnail holds at most as many pixels as a square of this edge. */
	public static int maxImageSize = 1024;
	/** A request still running after this many milliseconds is started again. */
	public static int loadTimeout = 30000;

	/**
	 * Name of the SharedPreferences file that holds the "tag_" + URL keys.
	 */
	private static final String INDEX = "ThumbManagerIndex";

	/**
	 * Set once by init and never reset.
	 */
	private static ThumbManager instance;

	/** Bytes of bitmaps kept in memory at most, and now. */
	long maxCacheSize;
	/**
	 * A running total that trimCache corrects by recomputing it from the requests.
	 */
	long cacheSize = 0;
	/** Bytes of one decoded thumbnail at most. */
	int maxThumbSize;
	/** Bytes of one downloaded image at most. */
	int maxDownloadSize = 8 * 1024 * 1024;
	/** Bytes of cached files at most. */
	long maxFileCacheSize = 64L * 1024 * 1024;

	private final Context context;
	private final File cacheDir;
	private final SharedPreferences index;
	/**
	 * Bound to the main looper, so results reach listeners on the main thread whichever worker
	 * produced them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * At most three tasks run at once; the rest wait in the executor's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Access order (third argument true): every get moves the URL to the end, so trimCache's
	 * iteration starts with the least recently requested URL. Because get changes the map, every
	 * access here holds the manager's lock.
	 */
	private final LinkedHashMap<String, ThumbRequest> requests = new LinkedHashMap<String, ThumbRequest>(32, 0.75f, true);
	/**
	 * Listeners that asked while a request was already pending, held weakly so they do not keep
	 * views alive. Keys are compared by identity, because ThumbRequest defines no equals.
	 */
	private final Map<ThumbRequest, List<WeakReference<ThumbListener>>> waiting = new LinkedHashMap<ThumbRequest, List<WeakReference<ThumbListener>>>();

	private ThumbManager(Context context, File cacheDir) {
		this.context = context;
		this.cacheDir = new File(cacheDir, "thumbs");
		this.index = context.getSharedPreferences(INDEX, Context.MODE_PRIVATE);
		// The decoded ARGB size of a maxImageSize square: 1024 * 1024 * 4 = 4,194,304 bytes by
		// default. It is read once here, so changing maxImageSize after init does not change it.
		maxThumbSize = maxImageSize * maxImageSize * 4;
		// At least four full thumbnails, otherwise an eighth of the heap; e.g. a 256 MB heap gives
		// max(16 MB, 32 MB) = 32 MB.
		maxCacheSize = Math.max(maxThumbSize * 4L, Runtime.getRuntime().maxMemory() / 8);
	}

	/** Sets up the manager with the directory the thumbnails are cached in. */
	public static synchronized void init(Context context, File cacheDir) {
		// A second init is ignored, even with another directory.
		if (instance == null) {
			// The application context, so the singleton never holds on to an activity.
			instance = new ThumbManager(context.getApplicationContext(), cacheDir);
		}
	}

	public static ThumbManager getInstance() {
		return instance;
	}

	/**
	 * The largest size of the same aspect whose bitmap of bpp bytes a pixel fits in maxBytes,
	 * e.g. 2000x1000 at 4 bytes in 2,000,000 bytes gives 1000x500.
	 */
	public static Point scaleDimensions(int width, int height, int bpp, int maxBytes) {
		// Area shrinks with the square of the edge factor, hence the square root: 2,000,000 /
		// (2000 * 1000 * 4) = 0.25, and its square root is 0.5.
		double factor = Math.sqrt((double) maxBytes / ((double) width * height * bpp));
		// Never scales up: an image already within maxBytes keeps its size.
		if (factor > 1) factor = 1;
		// Truncation could make a very thin side 0, so at least 1 pixel is kept. A zero side
		// divides to infinity, which the line above caps at 1.
		int w = Math.max(1, (int) (width * factor));
		int h = Math.max(1, (int) (height * factor));
		return new Point(w, h);
	}

	/**
	 * The request of the URL. Its bitmap is there at once if it is in memory with the same tag;
	 * otherwise it is loaded from the file or downloaded, and the listener is told.
	 */
	public final ThumbRequest load(String url, String tag, ThumbListener listener) {
		ThumbRequest req;
		ThumbTask task = null;
		synchronized (this) {
			// get also marks the URL as most recently used.
			req = requests.get(url);
			if (req == null) {
				String stored = index.getString("tag_" + url, null);
				// The file is assumed to exist only when the index has a key for the URL; whether
				// it is really on disk is checked further down.
				File file = index.contains("tag_" + url) ? getCacheFile(url) : null;
				req = new ThumbRequest(url, tag, file, stored);
				requests.put(url, req);
			} else {
				// An existing request keeps its file, stored tag and bitmap, and only takes the
				// new tag.
				req.setTag(tag);
			}
			// With a tag, the stored data is current only if that tag equals the stored one; e.g.
			// "5" against a stored "4" is not current. With no tag, anything stored counts as
			// current.
			boolean current = tag == null ? req.getStoredTag() != null || req.getFile() != null
					: tag.equals(req.getStoredTag());
			// Fast path: no task is started and the listener is not called; the caller reads the
			// bitmap from the returned request.
			if (req.getBitmap() != null && current) {
				return req;
			}
			// A pending request younger than loadTimeout is joined rather than started twice. One
			// that has run for 30,000 ms or more (the default) gets a new task.
			if (req.pending && System.currentTimeMillis() - req.startTime < loadTimeout) {
				// told when the running task is done
				addWaiting(req, listener);
				return req;
			}
			File file = req.getFile();
			// The task is built without a flag when no cache file is on disk, and with !current
			// when one is.
			if (file == null || !file.isFile()) {
				task = new ThumbTask(this, req, listener);
			} else {
				task = new ThumbTask(this, req, !current, listener);
			}
			// The request is marked pending under the lock before the task is queued, so a
			// concurrent load for the same URL joins it instead of queuing a second task.
			req.pending = true;
			req.startTime = System.currentTimeMillis();
		}
		executor.execute(task);
		return req;
	}

	private void addWaiting(ThumbRequest req, ThumbListener listener) {
		// A null listener is not queued; its caller only has the returned request.
		if (listener == null) return;
		List<WeakReference<ThumbListener>> list = waiting.get(req);
		if (list == null) {
			list = new ArrayList<WeakReference<ThumbListener>>();
			waiting.put(req, list);
		}
		list.add(new WeakReference<ThumbListener>(listener));
	}

	/** The cache file of a URL. */
	final File getCacheFile(String url) {
		// Files are named by a hash of the URL, so a URL always maps to the same file and need not
		// be a valid file name.
		return new File(cacheDir, hash(url) + ".img");
	}

	final synchronized void increaseCacheSize(long bytes) {
		// Only adds: it neither checks maxCacheSize nor drops anything.
		cacheSize += bytes;
	}

	/** Drops the least recently used bitmaps from memory until there is room for bytes more. */
	final synchronized void trimCache(long bytes) {
		long size = 0;
		for (ThumbRequest r : requests.values()) size += r.getSize();
		cacheSize = size;
		Iterator<ThumbRequest> it = requests.values().iterator();
		// Stops once the free room reaches bytes; e.g. with a 100 MB limit, 98 MB held and 4 MB
		// asked for, bitmaps are dropped until at most 96 MB is held.
		while (it.hasNext() && maxCacheSize - cacheSize < bytes) {
			ThumbRequest r = it.next();
			// Pending requests and those without a bitmap are skipped and stay in the map, so a
			// running load keeps its request.
			if (r.pending || r.getBitmap() == null) continue;
			cacheSize -= r.getSize();
			r.setBitmap(null);
			// Once the entry is removed, a later load for that URL builds a new request from the
			// index.
			it.remove();
		}
	}

	/** Records the stored file and tag of the request and keeps the file cache in its limit. */
	final void registerThumb(ThumbRequest request) {
		// commit writes synchronously on the calling thread. The key is "tag_" plus the URL, the
		// same key load reads.
		index.edit().putString("tag_" + request.getUrl(), request.getStoredTag()).commit();
		trimFiles();
	}

	private synchronized void trimFiles() {
		File[] files = cacheDir.listFiles();
		// null when the directory is missing or cannot be listed; there is nothing to trim then.
		if (files == null) return;
		long total = 0;
		for (File f : files) total += f.length();
		if (total <= maxFileCacheSize) return;
		// Oldest last-modified first, so the files written longest ago are the first to be
		// deleted.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.lastModified() < b.lastModified() ? -1 : (a.lastModified() == b.lastModified() ? 0 : 1);
			}
		});
		SharedPreferences.Editor ed = index.edit();
		// Deletes until the total is within the limit again; e.g. 70 MB against a 64 MB limit,
		// with oldest files of 4 and 3 MB, deletes both and ends at 63 MB.
		for (int i = 0; i < files.length && total > maxFileCacheSize; i++) {
			total -= files[i].length();
			files[i].delete();
			// The index cannot be searched by file, so every indexed URL is hashed and compared.
			// Removing its key makes load treat the URL as having no file.
			for (String key : index.getAll().keySet()) {
				if (key.startsWith("tag_") && getCacheFile(key.substring(4)).equals(files[i])) ed.remove(key);
			}
		}
		ed.commit();
	}

	/** Hands a finished task to the main thread, where it tells its listener and the waiting ones. */
	final void postResult(final ThumbTask task) {
		final ThumbRequest req = task.request;
		final List<WeakReference<ThumbListener>> others;
		synchronized (this) {
			// Cleared before the post, so a load arriving from now on starts a new task; the
			// waiters for this run are taken out here, under the same lock.
			req.pending = false;
			others = waiting.remove(req);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				task.run();
				// Waiters are told only when the task's status is 0, and the task's own listener
				// is skipped among them.
				if (others != null && task.status == 0) {
					for (WeakReference<ThumbListener> ref : others) {
						// Listeners that were garbage-collected are skipped, and the return value
						// is not used here.
						ThumbListener l = ref.get();
						if (l != null && l != task.listener.get()) l.onThumbLoaded(req);
					}
				}
			}
		});
	}

	final boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static String hash(String text) {
		try {
			// Hex of the MD5 digest of the UTF-8 bytes: 16 bytes give 32 characters.
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Falls back to String.hashCode, which still gives the same name for the same URL.
			return Integer.toHexString(text.hashCode());
		}
	}
}
