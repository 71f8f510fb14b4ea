/*
 * Saves cloud bookmarks as PNG files in one directory of the app's external storage. create builds
 * the bookmark in memory, prepare makes the directory, and add writes the image into it. prepare
 * has to run before add, because FileOutputStream does not create missing parent directories.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;
import android.util.Log;

import com.obnomex.p4p.App;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * The page bookmarks of cloud mode, saved as PNG files
 * ".cloud/bookmarks/&lt;group&gt;_&lt;issue&gt;_&lt;time&gt;.png" of the app's external files.
 */
public final class CloudBookmarks {

	private static final CloudBookmarks instance = new CloudBookmarks();

	private CloudBookmarks() {
	}

	public static CloudBookmarks getInstance() {
		return instance;
	}

	private static File directory() {
		return new File(new File(App.getInstance().getExternalDir(), ".cloud"), "bookmarks");
	}

	public CloudBookmark create(Bitmap image, int issueId, int groupId, Date releaseDate, String label) {
		return new CloudBookmark(image, issueId, groupId, releaseDate, label);
	}

	/**
	 * Makes the bookmark directory.
	 */
	public static boolean prepare() {
		File dir = directory();
		// isDirectory is tested first, so an existing directory counts as success; mkdirs also
		// creates the ".cloud" parent.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Saves the bookmark.
	 * @return true if saved
	 */
	public static Boolean add(CloudBookmark bookmark) {
		// Example: group 3, issue 17 and created 1000 give "3_17_1000.png".
		File file = new File(directory(), bookmark.groupId + "_" + bookmark.issueId + "_" + bookmark.created + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality of 100 has no effect; a false from compress is
				// passed on as the result.
				return bookmark.image.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Throwable e) {
			Log.e("CloudBookmarks", "bookmark not saved", e);
			return Boolean.FALSE;
		}
	}
}
