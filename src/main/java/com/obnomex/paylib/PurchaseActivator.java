package com.obnomex.paylib;

/**
 * Marks the screen that starts a purchase; the store's purchase page is started on it.
 */
public interface PurchaseActivator {
}
