package com.obnomex.pdf;

import java.io.File;

/**
 * Told when a page image has been written to a file.
 */
public interface FileSaveCallback
{
	/**
	 * The file written, or null when the page could not be saved.
	 */
	void onFileSaved(File file);
}
