package com.obnomex.pdf.engine;

import com.obnomex.p4p.media.PageSource;

import java.util.List;

/**
 * What a page view asks of the fragment that holds it: the page to show, its annotations, the
 * page set, and the reader state (overlay, orientation, zoom mode).
 */
public interface TileHost {
	FragmentPage findPage();

	boolean isPageReady();

	boolean handleSources(List<PageSource> aPageList);

	boolean isReadyToDraw();

	List<PageSource> getAnnotations(int aPage);
	
	boolean hasPendingTiles();

	void invalidateTiles();

	boolean isEnabled();

	PageSet getRenderer();

	void recycleTiles();
}
