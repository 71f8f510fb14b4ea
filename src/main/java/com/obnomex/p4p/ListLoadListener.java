/*
 * Receives the response of a document list load, whether it succeeded or not.
 */
package com.obnomex.p4p;

import java.util.Vector;

public interface ListLoadListener {

	void onListLoaded(ServiceResponse<Vector<PdfDocumentEntry>> response);
}
