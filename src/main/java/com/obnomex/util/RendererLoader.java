/*
 * Finishes building a TextBitmapRenderer: gives it a FrameLayout, measures that frame, inflates
 * the renderer's layout resource into it with the PdfReaderActivity instance as context, and keeps
 * the renderer_text TextView for drawing.
 */
package com.obnomex.util;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.resources.Ids;

public final class RendererLoader
{
	TextBitmapRenderer renderer;

	public final TextBitmapRenderer inflate2()
	{
		renderer.layout = new FrameLayout( App.getInstance() );
		renderer.measureAndLayout();

		LayoutInflater li = LayoutInflater.from( PdfReaderActivity.getInstance() );
		View v = li.inflate( renderer.layoutRes, renderer.layout );
		renderer.textView = (TextView)v.findViewById( Ids.renderer_text );

		return renderer;
	}


}
