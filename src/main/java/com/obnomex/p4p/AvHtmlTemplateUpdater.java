/*
 * Runs on its own thread to bring the HTML template folders up to date. It waits a short while for
 * a network connection, refreshes the main template directory named in the app configuration, and
 * then refreshes the template of each product group it was given. For each target it compares the
 * local file's last-modified time with the server's modification time. It downloads and extracts
 * the zip only when the local copy is older, then stamps the local file with the server time so
 * later runs skip it.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.pdf.PdfConstants;
import com.obnomex.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AvHtmlTemplateUpdater extends Thread {
	
	public static final String TAG = AvHtmlTemplateUpdater.class.getSimpleName();
	
	/**
	 * Either the single group from the first constructor or the caller's list, used as is; entries
	 * is filled from it in run.
	 */
	List<ProductGroup> issues;
	List<AvHtmlTemplateEntry> entries;
	
	public AvHtmlTemplateUpdater(ProductGroup anIssue) {
		entries = new ArrayList<AvHtmlTemplateEntry>();
		issues = new ArrayList<ProductGroup>(1); issues.add(anIssue);
	}
	public AvHtmlTemplateUpdater(List<ProductGroup> anIssueList) {
		entries = new ArrayList<AvHtmlTemplateEntry>();
		this.issues = anIssueList;
	}
	
	@Override
	public void run() {
		// wait for the network, one second per retry
		for(int i = AppConfig.retryCount; i > 0; i--) {
			if(!DeviceSettings.isNetworkAvailable()) {
				try{ Thread.sleep(1000); }catch(Throwable e){}
			}else {
				break;
			}
		}
		// Checked again because the loop also ends when the retries run out with the network still
		// down.
		if(!DeviceSettings.isNetworkAvailable()) {
			Log.e(TAG, "Cannot update AvHtmlTemplates - no network..");
		}else {
			/*
			 ***********************************************************************
			 * first handle global update.
			 ***********************************************************************
			 */
			try {	
				if(App.getInstance().getState() != null && App.getInstance().getState().getMainJson() != null) {
					final com.obnomex.p4p.billing.AppConfig j = App.getInstance().getState().getMainJson();
					if(j.getAvTemplateZipAndroidUrl() != null) {
						final File tplMainFile = PdfConstants.getDefaultTemplateDirectory();
						
						// A directory that does not exist reports lastModified 0, so any positive
						// server time makes it download.
						if(tplMainFile.lastModified() < j.getAvTemplateZipModifiedMillis()) {
							if(FileUtil.downloadAndExtract(j.getAvTemplateZipAndroidUrl(), tplMainFile, true)) {		
								// Stamping the server time makes the comparison above false on
								// later runs until the server time moves forward.
								tplMainFile.setLastModified(j.getAvTemplateZipModifiedMillis());
							}else if(DeviceSettings.isNetworkAvailable()){
								// A failed download is cleaned up only while the network is still
								// up; deleting resets lastModified to 0, so the next run downloads
								// again.
								FileUtil.deleteDirectory(tplMainFile);
							}
						}
					}
				}
			}catch(Throwable t) {
				Log.e(TAG, "Error processing Main AvHtmlTemplate", t);
			}

			/*
			 ***********************************************************************
			 * now handle templates by product groups.
			 ***********************************************************************
			 */
			for(final ProductGroup i : issues) {
				// Groups without a URL or a date are skipped, since the date is needed for the
				// time comparison below.
				if(i.getTemplateZipUrl() != null && i.getTemplateZipModified() != null) {
					entries.add(new AvHtmlTemplateEntry(this, i));
				}
			}
			for(final AvHtmlTemplateEntry i : entries) {
				// Each entry has its own try, so one failing group does not stop the rest.
				try {
					boolean doDownload = i.file.lastModified() < i.releaseDate.getTime();
					if(doDownload){
						if(FileUtil.downloadAndExtract(i.url, i.file, true)) {		
							i.file.setLastModified(i.releaseDate.getTime());
							Log.i(TAG, "Downloaded AvHtmlTemplate for " + i.title);
						}else {
							Log.e(TAG, "Error downloading AvHtmlTemplate for " + i.title);
							
							if(DeviceSettings.isNetworkAvailable()){
								FileUtil.deleteDirectory(i.file);
							}
						}
					}
				}catch(Throwable t) {
					Log.e(TAG, "Error processing AvHtmlTemplate for " + i.title, t);
				}
			}			
		}
	}

}
