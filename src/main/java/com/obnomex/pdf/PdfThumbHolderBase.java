/*
 * Binds one overlay thumbnail: bind writes the page label, built by the overlay's formatPageLabel
 * from the page numbers, into the view when it is a TextView, and tiles are ignored. Subclasses
 * override bind and onTileReady to show images.
 */
package com.obnomex.pdf;

import android.view.View;
import android.widget.TextView;

import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.Tile;

/**
 * Holds the view of one thumbnail of the overlay and binds a page to it; it is the host its
 * thumbnail tiles report to. The base shows the page label in a TextView.
 */
public class PdfThumbHolderBase implements PdfHost
{
	protected final PdfOverlayBase overlayBase;
	protected final View view;
	
	
	public PdfThumbHolderBase(PdfOverlayBase overlay, View view)
	{
		this.overlayBase = overlay;
		this.view = view;
	}
	
	
	/**
	 * Shows the page at the given thumbnail position.
	 */
	public void bind(PdfPage pageInfo, int pageNo)
	{
		if(this.view instanceof TextView)
			((TextView)this.view).setText(this.overlayBase.formatPageLabel(pageInfo.getPageNumbers()));
	}
	
	
	/**
	 * A thumbnail tile is ready; the base shows no images.
	 */
	@Override
	public void onTileReady(Tile tile)
	{
	}
}
