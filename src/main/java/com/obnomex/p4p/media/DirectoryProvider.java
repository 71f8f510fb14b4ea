/*
 * Holds the single root directory for downloads and builds PageRepository objects from an issue's
 * media.json and media directory. setRootDirectory has to run first, because getInstance returns
 * null until it does. The static openAnnotationSource works from any PDF path without the
 * instance.
 */
package com.obnomex.p4p.media;

import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.util.FileUtil;

import org.json.JSONArray;

import java.io.File;

/**
 * Where downloaded issues and their media live. An issue directory holds the PDF (or the split
 * parts), "media.json" (one array of entries per raw page) and the "media" directory with the
 * files the entries name.
 */
public final class DirectoryProvider
{
	private static DirectoryProvider instance = null;
	private final File rootDirectory;
	
	
	private DirectoryProvider(File rootDirectory)
	{
		this.rootDirectory = rootDirectory;
	}
	
	
	/**
	 * Sets the directory the downloads are kept in; called when the app builds its config.
	 */
	public static void setRootDirectory(File rootDirectory)
	{
		// Each call replaces the instance, so the last root set wins.
		instance = new DirectoryProvider(rootDirectory);
		ensureDirectory(rootDirectory);
	}
	
	
	public static DirectoryProvider getInstance()
	{
		return instance;
	}
	
	
	public final File getRootDirectory()
	{
		return this.rootDirectory;
	}
	
	
	/**
	 * The rich media icons, unpacked from the server's icon archive.
	 */
	public final File getIconsDir()
	{
		return new File(this.rootDirectory, ".icons");
	}
	
	
	/**
	 * The media of a downloaded issue, null when it has none.
	 */
	public final PageRepository loadPages(Issue issue)
	{
		return openAnnotationSource(new File(App.createDownload(issue).getLocalPath()));
	}
	
	
	/**
	 * Creates the directory if it is missing; false when it cannot be made.
	 */
	public static boolean ensureDirectory(File directory)
	{
		// isDirectory is checked first, so an existing directory succeeds without mkdirs; a null
		// directory gives false.
		return directory != null && (directory.isDirectory() || directory.mkdirs());
	}
	
	
	/**
	 * The media of the document at the given PDF file or split directory, null when its directory
	 * holds no readable media.json.
	 */
	public static PageRepository openAnnotationSource(File pdf)
	{
		// A split issue is itself a directory; a single PDF's media sits beside it, in its parent
		// directory.
		File directory = pdf.isDirectory() ? pdf : pdf.getParentFile();
		File mediaJson = new File(directory, "media.json");
		if(!mediaJson.isFile())
			return null;
		try
		{
			return new PageRepository(new File(directory, "media"), new JSONArray(FileUtil.readText(mediaJson)));
		}
		catch(Throwable t)
		{
			return null;
		}
	}
	
	
	/**
	 * A repository over a media directory alone, for entries passed in as JSON.
	 */
	public static PageRepository getRepository(File mediaDirectory)
	{
		return new PageRepository(mediaDirectory, null);
	}
}
