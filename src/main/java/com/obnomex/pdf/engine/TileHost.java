package com.obnomex.pdf.engine;

import com.obnomex.p4p.model.PageSource;

import java.util.List;

/**
 * Page-level services that tiles call to load and render regions.
 */
public interface TileHost {
	FragmentPage getTileCache();

	boolean isPageReady();

	boolean indexOfPage(List<PageSource> aPageList);

	boolean isReadyToDraw();

	List<PageSource> getAnnotations(int aPage);
	
	boolean hasPendingTiles();

	void invalidateTiles();

	boolean isEnabled();

	PageSet getRenderer();

	void recycleTiles();
}
