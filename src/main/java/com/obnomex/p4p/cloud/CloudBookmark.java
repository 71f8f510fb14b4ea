/*
 * Holds one cloud bookmark as a fixed value: the page image plus issue, group, release date and
 * label, stamped with its creation time when it is built.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * A page bookmark of cloud mode: the page image and which issue and page it shows.
 */
public final class CloudBookmark {

	final Bitmap image;
	final int issueId;
	final int groupId;
	final Date releaseDate;
	final String label;
	/**
	 * Milliseconds since the epoch at construction; CloudBookmarks.add puts it into the file name,
	 * so two bookmarks of the same page get different files.
	 */
	final long created;

	CloudBookmark(Bitmap image, int issueId, int groupId, Date releaseDate, String label) {
		this.image = image;
		this.issueId = issueId;
		this.groupId = groupId;
		this.releaseDate = releaseDate;
		this.label = label;
		this.created = System.currentTimeMillis();
	}

	public int getIssueId() {
		return issueId;
	}

	public int getGroupId() {
		return groupId;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public String getLabel() {
		return label;
	}
}
