/*
 * Holds a native operation handle created by PDFCore for one render call; a zero handle throws
 * OutOfMemoryError, and release frees it.
 */
package com.obnomex.pdf.engine;

public final class OpCallback
{
    final PDFCore core;
    final long handle;
    
    public OpCallback(final PDFCore core) {
        this.core = core;
        this.handle = core.createOpCallback();
        if (this.handle == 0L) {
            throw new OutOfMemoryError();
        }
    }
    
    public final void release() {
        this.core.destroyOpCallback(this.handle);
    }
}
