/*
 * Caches the views of one search row and the article it currently shows. The adapter replaces the
 * article on every bind, and BuyButtonClickListener reads it at click time, so the buy button
 * always refers to the row's current article.
 */
package com.obnomex.mol.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.mol.xmlfeatures.Article;
import com.newscope.epaper.waz.R;

final class SearchResultViewHolder2 {
    final SearchResultAdapter adapter;

    /**
     * Looked up once per inflated row; these ids must exist in search_list_row.
     */
    TextView infoText, titleText, descriptionText;
    Button buyButton;
    ProgressBar progressBar;

    Article article;

    public SearchResultViewHolder2(SearchResultAdapter adapter, View rowView) {
        this.adapter = adapter;


        infoText = (TextView) rowView.findViewById(R.id.search_result_newspaperInfo);
        titleText = (TextView) rowView.findViewById(R.id.search_result_articleTitle);
        descriptionText = (TextView) rowView.findViewById(R.id.search_result_articleDescription);
        buyButton = (Button) rowView.findViewById(R.id.search_result_buyButton);
        progressBar = (ProgressBar) rowView.findViewById(R.id.search_result_progressBar);
    }

    public void bindBuyClick() {
        buyButton.setOnClickListener(new BuyButtonClickListener(this));
    }

    public void setArticle(Article cArticle) {
        article = cArticle;
    }
}
