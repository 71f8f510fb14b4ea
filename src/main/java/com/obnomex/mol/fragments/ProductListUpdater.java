/*
 * Runnable posted by BuyAboDialogFragment.onProductsLoaded that rebuilds the product buttons. For
 * each offer listener it finds the store product with the same id, ignoring case, and stores that
 * product and its price as the offer's ticket. Offers without a match are removed from
 * productItems. Each matched offer gets an inflated buy_abo_item button that shows a period label
 * with the price and uses the listener for clicks.
 */
package com.obnomex.mol.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obnomex.p4p.billing.PeriodKind;
import com.obnomex.paylib.StoreProduct;
import com.newscope.epaper.waz.R;

import java.util.Iterator;
import java.util.List;

final class ProductListUpdater implements Runnable {
    final BuyAboDialogFragment f;
    final List products;

    ProductListUpdater(BuyAboDialogFragment f, List products) {
        this.f = f;
        this.products = products;
    }

    @Override
    public void run() {
        // Old buttons are cleared so repeated loads do not add buttons twice.
        f.productContainer.removeAllViews();

        Iterator<ProductOfferClickListener> iter = f.productItems.iterator();

        while (iter.hasNext()) {

            ProductOfferClickListener li = iter.next();

            boolean offerFound = false;

            for (Object item : products) {
                StoreProduct product = (StoreProduct) item;

                // Example: offer id "abo_year" matches store id "ABO_YEAR"; the first matching
                // store product wins.
                if (product.getProductId().equalsIgnoreCase(li.offer.getProductId())) {
                    li.product = product;

                    //update ticket
                    li.offer.setTicket(li.product.getPrice());

                    offerFound = true;
                    break;
                }
            }

            if (!offerFound) {
                // Removing through the iterator keeps the loop valid; the offer stays dropped
                // until the next onResume rebuilds productItems.
                iter.remove();
                continue;
            }

            LayoutInflater inflater = LayoutInflater.from(f.getActivity());

            View view = inflater.inflate(R.layout.buy_abo_item, f.productContainer, false);

            Button button = (Button) view.findViewById(R.id.buyAboItemBtn);

            switch (li.offer.getPeriodType()) {
                case PeriodKind.YEAR:
                    button.setText(f.getString(R.string.buyAbo1Year) + ": " + li.offer.getTicket());
                    break;
                case PeriodKind.SINGLE:
                    button.setText(f.getString(R.string.buySingle) + ": " + li.offer.getTicket());
                    break;
                case PeriodKind.MONTH:
                    button.setText(f.getString(R.string.buyAbo1Month) + ": " + li.offer.getTicket());
                    break;
                case PeriodKind.QUARTER:
                    button.setText(f.getString(R.string.buyAbo3Months) + ": " + li.offer.getTicket());
                    break;
                default:
                    // Period kinds other than the four above fall back to the offer's own label.
                    button.setText(li.offer.getLabel() + ": " + li.offer.getTicket());
            }

            button.setOnClickListener(li);

            // The Button is added instead of the inflated root, which only works when the button
            // is that layout's root, since a view that already has a parent cannot be added
            // elsewhere.
            f.productContainer.addView(button);

        }
    }
}
