package com.obnomex.pdf.engine.render;

/**
 * A renderer that a document creates for a named output; no document of the engine creates one,
 * so createRenderer always answers null.
 */
public interface PageRenderer
{
}
