package com.obnomex.pdf.engine.render;

/**
 * What a caller asks of a PageRenderer; passed to PdfDocument.createRenderer.
 */
public class RenderRequest
{
}
