/*
 * Implementations post any view change to the UI thread themselves.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

/**
 * Receives the tiles it asked the page set for once they are rendered or loaded. Called from the
 * loader or render thread, not the UI thread.
 */
public interface PdfHost
{
	void onTileReady(Tile tile);
}
