/*
 * Draws text into a bitmap through an off-screen TextView held in a FrameLayout. createForLayout
 * returns a RendererLoader whose inflate2 must run before rendering, because it supplies the
 * layout and the TextView; renderText then sets the text, lays the frame out again and draws the
 * view into a new ARGB_8888 bitmap of the view's laid-out size.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TextBitmapRenderer
{
	/**
	 * -1 in fixedWidth or fixedHeight means no constraint: measureAndLayout then uses an
	 * UNSPECIFIED spec and WRAP_CONTENT, while e.g. fixedWidth 300 gives an EXACTLY 300 spec and a
	 * width of 300.
	 */
	int layoutRes,
		fixedWidth = -1,
		fixedHeight = -1;

	protected FrameLayout layout;
	protected TextView textView;
	protected int widthSpec,
		heightSpec;

	public static RendererLoader createForLayout( int layoutRes )
	{
		final RendererLoader loader = new RendererLoader();
		loader.renderer = new TextBitmapRenderer();
		loader.renderer.layoutRes = layoutRes;
		return loader;
	}

	public final Bitmap renderText( final String text )
	{
		textView.setText( text );
		measureAndLayout();

		final Bitmap fbmp = Bitmap.createBitmap( textView.getWidth(), textView.getHeight(),
			Bitmap.Config.ARGB_8888 );

		final Canvas canvas = new Canvas( fbmp );
		textView.draw( canvas );

		return fbmp;
	}

	protected final void measureAndLayout()
	{
		widthSpec = MeasureSpec.makeMeasureSpec( fixedWidth < 0 ? 0 : fixedWidth,
			fixedWidth < 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY );

		heightSpec = MeasureSpec.makeMeasureSpec( fixedHeight < 0 ? 0 : fixedHeight,
			fixedHeight < 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY );

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			fixedWidth < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : fixedWidth,
			fixedHeight < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : fixedHeight );

		layout.setLayoutParams( params );
		layout.measure( widthSpec, heightSpec );
		layout.layout( 0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight() );
	}

	/**
	 * Needs the layout from inflate2, since a changed width is remeasured at once.
	 */
	public final void setFixedWidth( int width )
	{
		if ( fixedWidth != width )
		{
			// remeasure
			fixedWidth = width;
			measureAndLayout();
		}
		else
		{
			fixedWidth = width;
		}
	}
}
