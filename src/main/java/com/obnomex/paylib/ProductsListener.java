/*
 * Callback through which UserSession.requestProducts hands over the priced products it found.
 */
package com.obnomex.paylib;

import java.util.List;

/**
 * Receives the store products with their prices asked for by UserSession.requestProducts.
 */
public interface ProductsListener {

	void onProductsLoaded(List<StoreProduct> products);
}
