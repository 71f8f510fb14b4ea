/*
 * Callback for UserSession.loadPurchaseItems, called at once and again after every price-list
 * read.
 */
package com.obnomex.paylib;

import java.util.List;

/**
 * Receives the purchase items with their prices asked for by UserSession.loadPurchaseItems.
 */
public interface PurchaseItemsListener {

	void onPurchaseItemsLoaded(List<PurchaseItem> items);
}
