/*
 * Deletes a set of issues in the background. The archive deletes them (and their files when
 * asked), the bitmap cache reloads, the archive and storage lists drop them, and then each issue's
 * download and cached bitmaps are removed. The optional dialog is shown before the work and
 * dismissed after it, and evArchivDeleteTaskDone is posted with the same list.
 */
package com.obnomex.p4p;

import android.app.Dialog;

import com.obnomex.events.Events;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.util.download.DownloadItem;

import java.util.Collection;
import java.util.Vector;

public final class ArchiveDeleteTask extends BaseAsyncTask {
	protected Vector<Issue> documents;
	protected Dialog dialog = null;
	protected boolean deleteFiles;

	protected DeleteCallback listener = null;


	public ArchiveDeleteTask(Collection<Issue> docs, Dialog dialog) {
		this(docs,dialog,false);
	}

	public ArchiveDeleteTask(Collection<Issue> docs, Dialog dialog, boolean deleteFiles) {
		super();
		this.dialog = dialog;
		// Copies the collection, so changes the caller makes to it after construction do not alter
		// what is deleted.
		documents = new Vector<Issue>(docs);
		this.deleteFiles=deleteFiles;
	}
	
	private Void deleteDocuments() {
		App.getInstance().getArchive().delete(documents, deleteFiles);
		if (BitmapCache.getInstance() != null) {
			BitmapCache.getInstance().loadAll(null);
		}
		
		App.getInstance().getArchive().removeAll(documents);
		App.getInstance().getStorage().removeAll(documents);

		for (int i=0; i<documents.size(); i++) {
			// Per-issue failures are swallowed, so one bad entry does not stop the rest.
			try {
				Issue doc = documents.get(i);
				DownloadItem dl = App.getInstance().createDownload(doc);
				dl.delete();
				
				if (BitmapCache.getInstance() != null) BitmapCache.getInstance().removeGroup( doc.getIssueId());
			} catch (Throwable x) {}
		}
		return null;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return deleteDocuments();
	}

	@Override
	protected final void onPostExecute(Object result) {
		if ( dialog != null ) dialog.dismiss();
		Events.post("evArchivDeleteTaskDone", documents);
	}

	@Override
	protected final void onPreExecute() {
		if ( dialog != null ) dialog.show();
	}
}
