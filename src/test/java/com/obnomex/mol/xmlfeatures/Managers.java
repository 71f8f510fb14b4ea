/*
 * Test helpers that reach into private statics by reflection. forget clears the static instance
 * field of each listed class so that the next MainActivity builds new singletons.
 * awaitBookmarkTasks queues a marker on BookmarkManager's executor and waits at most 30 seconds
 * for it to run.
 */
package com.obnomex.mol.xmlfeatures;

import com.obnomex.p4p.cache.BitmapCache;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The article features' singletons live in statics, which in Android end with the process. The
 * tests share one JVM: forget drops them, as a new process would, so the next MainActivity makes
 * them again over its own files.
 */
public final class Managers {

	private Managers() {
	}

	public static void forget() {
		try {
			for (Class<?> c : new Class<?>[] { ArticleManager.class, ThemeManager.class, MerkzettelManager.class, BitmapCache.class }) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				// The field is static, so the target object is null. A missing field or a refused
				// access becomes an AssertionError that fails the calling test.
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the bookmark tasks queued so far have run in the background. */
	public static void awaitBookmarkTasks() {
		try {
			Field f = BookmarkManager.class.getDeclaredField("executor");
			f.setAccessible(true);
			CountDownLatch done = new CountDownLatch(1);
			((Executor) f.get(null)).execute(done::countDown);
			if (!done.await(30, TimeUnit.SECONDS)) {
				throw new AssertionError("bookmark tasks still running");
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
