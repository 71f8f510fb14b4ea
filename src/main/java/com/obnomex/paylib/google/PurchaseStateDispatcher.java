/*
 * Routes a purchase state update to the listener waiting for one product or, when that product
 * does not match, to a fallback listener that receives the product's display name.
 */
package com.obnomex.paylib.google;

import android.content.Intent;
import android.content.IntentSender;

public final class PurchaseStateDispatcher
    {
    private static final Class[] parameterTypes = new Class[] { IntentSender.class, Intent.class, int.class, int.class, int.class };

    private com.obnomex.paylib.PurchaseInfo purchaseInfo;

    private com.obnomex.paylib.PurchaseListener listener;

    private com.obnomex.paylib.PurchaseNotificationListener fallbackListener;

    private Object callbackTag;

    public final void notifyPending()
        {
        if (listener != null)
            {
            listener.onPurchaseResult(purchaseInfo, false, callbackTag);
            }
        }

    public final void onPurchaseUpdate(PurchaseState state, String productId, String developerPayload, String purchaseToken)
        {
        // Product ids match ignoring case. On a match the token is always stored, but success is
        // reported only for PURCHASED, so other states update the token silently. A mismatch falls
        // through to the fallback listener even when listener is set.
        if (listener != null && purchaseInfo.getProductId().equalsIgnoreCase(productId))
            {
            purchaseInfo.setToken(purchaseToken);
            if (state == PurchaseState.PURCHASED)
                {
                listener.onPurchaseResult(purchaseInfo, true, callbackTag);
                }
            }
        else if (fallbackListener != null)
            {
            String displayName = productId;
            // Without a PayLibManager instance, the raw product id serves as the display name.
            if (com.obnomex.paylib.PayLibManager.getInstance() != null)
                {
                displayName = com.obnomex.paylib.PayLibManager.getInstance().getDisplayName(productId);
                }

            fallbackListener.onResult(displayName, purchaseToken, null, null);
            }
        }
    }
