/*
 * Binds search-result rows, with each row caching its views in a SearchResultViewHolder2. A row
 * shows an info line with issue name, date and category, the HTML title, and the formatted body.
 * While the body is null it shows a progress bar instead. Articles that
 * SearchResultFragment.isLocked reports get a visible buy button wired to BuyButtonClickListener.
 * Items are read from the owner fragment's articles list while the count comes from the list given
 * to ArrayAdapter, so both lists must stay the same length and order.
 */
package com.obnomex.mol.fragments;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.util.TimeFormatter;
import com.newscope.epaper.waz.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

final class SearchResultAdapter extends ArrayAdapter {

    final SearchResultFragment owner;
    Context context;
    List<Article> articles;

    public SearchResultAdapter(SearchResultFragment owner, Context context, List articles) {
        super(context, R.layout.search_list_row, articles);
        this.owner = owner;
        this.context = context;
        this.articles = articles;
    }

    /**
     * Positions outside the owner's list throw.
     */
    private Article getArticle(int id) {
        return owner.articles.get(id);
    }

    @Override
    public Object getItem(int position) {
        return getArticle(position);
    }


    private static void setButtonVisible(Button btn, boolean vis) {
        if (vis) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "name | dd.MM.yyyy | category", leaving out the category part when it is null. If a
     * step throws, the text built so far is returned, for example only the name when the date
     * cannot be formatted.
     */
    private static String buildInfoLine(Article cArticle) {
        String result = "";
        Issue doc = cArticle.getIssue();
        try {
            result += doc.getName();

            DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

            result += " | " + df.format(doc.getReleaseDate());


            if (cArticle.getCategory() != null) {
                result += " | " + cArticle.getCategory();
            }

        } catch (Throwable e) {

        }
        return result;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        SearchResultViewHolder2 viewHolder = null;
        // New rows create a holder and store it as the row's tag; recycled rows reuse that holder.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(owner.getActivity());
            rowView = inflater.inflate(R.layout.search_list_row, parent, false);
            viewHolder = new SearchResultViewHolder2(this, rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (SearchResultViewHolder2) rowView.getTag();
        }

        Article cArticle = getArticle(position);

        viewHolder.setArticle(cArticle);

        if (SearchResultFragment.isLocked(cArticle)) {
            // A new listener is set each time a locked article is bound; unlocked rows only hide
            // the button.
            viewHolder.bindBuyClick();
            setButtonVisible(viewHolder.buyButton, true);
        } else {
            setButtonVisible(viewHolder.buyButton, false);
        }

        String infoText = buildInfoLine(cArticle);

        viewHolder.infoText.setText(infoText);


        CharSequence title = "";
        if (cArticle.getTitle() != null) {
            title = Html.fromHtml(cArticle.getTitle());
        }

        viewHolder.titleText.setText(title);

        String descText = "";
        // A null body means the text is still missing: the description is cleared and the spinner
        // shown. INVISIBLE hides the spinner but keeps its space in the row.
        if (cArticle.getBody() == null) {
            viewHolder.descriptionText.setText(descText);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            descText = cArticle.getBody();
            // The body passes through both TimeFormatter steps before Html.fromHtml renders it.
            descText = TimeFormatter.prepareText(descText);
            descText = TimeFormatter.formatBody(descText);
            viewHolder.descriptionText.setText(Html.fromHtml(descText));
        }

        return rowView;
    }
}
