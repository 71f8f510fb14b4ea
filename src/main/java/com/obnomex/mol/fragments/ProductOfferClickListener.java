/*
 * Click handler for one product button in the buy dialog. It starts the purchase through App with
 * the offer, the store product matched by ProductListUpdater and a PurchaseOption for the dialog's
 * document. When a price is known, it records a tracking event chosen by period kind. It then
 * triggers a back press on the activity.
 */
package com.obnomex.mol.fragments;

import android.view.View;

import com.obnomex.mol.MainActivity;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.PeriodKind;
import com.obnomex.p4p.billing.Product;
import com.obnomex.p4p.billing.PurchaseOption;
import com.obnomex.paylib.StoreProduct;

final class ProductOfferClickListener implements View.OnClickListener {
    final BuyAboDialogFragment f;
    Product offer;
    /**
     * Null until ProductListUpdater finds a store match; buttons are only created for offers that
     * have one.
     */
    StoreProduct product;

    ProductOfferClickListener(BuyAboDialogFragment f, Product offer) {
        this.f = f;
        this.offer = offer;
    }

    @Override
    public void onClick(View v) {

        App r = App.getInstance();

        r.startPurchase((MainActivity) (f.getActivity()), ((MainActivity) (f.getActivity())), offer, product, new PurchaseOption(offer, f.document, product));

        // Nothing is tracked without a price, and period kinds other than these four are never
        // tracked.
        if (product != null && product.getPrice() != null) {
            switch (offer.getPeriodType()) {
                case PeriodKind.YEAR:
                    Tracker.trackEvent(f.getActivity(), "Kaufen-Dialog / Jahresabo: " + product.getPrice(), "Kauf Jahresabo", 0L);
                    break;
                case PeriodKind.MONTH:
                    Tracker.trackEvent(f.getActivity(), "Kaufen-Dialog / Monatsabo: " + product.getPrice(), "Kauf Monatsabo", 0L);
                    break;
                case PeriodKind.QUARTER:
                    Tracker.trackEvent(f.getActivity(), "Kaufen-Dialog / Quartalsabo: " + product.getPrice(), "Kauf Quartalsabo", 0L);
                    break;
                case PeriodKind.SINGLE:
                    Tracker.trackEvent(f.getActivity(), "Kaufen-Dialog / Einzelkauf: ab " + product.getPrice(), "Kauf Einzelausgabe", 0L);
                    break;
            }
        }

        ((MainActivity) f.getActivity()).onBackPressed();
    }
}
