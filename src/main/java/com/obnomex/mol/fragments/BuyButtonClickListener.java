/*
 * Opens MainActivity's purchase flow for the issue of the article a search-result row shows when
 * that row's buy button is clicked. The holder is read at click time, so a recycled row buys the
 * issue of the article it was last bound to.
 */
package com.obnomex.mol.fragments;

import android.view.View;

import com.obnomex.mol.MainActivity;

final class BuyButtonClickListener implements View.OnClickListener {
    final SearchResultViewHolder2 holder;

    BuyButtonClickListener(SearchResultViewHolder2 holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View ref) {
        if (ref == holder.buyButton) {

            ((MainActivity) holder.adapter.owner.getActivity()).buyIssue(holder.article.getIssue());

        }
    }
}
