package com.obnomex.mol.xmlfeatures;

import java.util.List;

/**
 * Receives the articles found by a search, or null when the search failed.
 */
public interface ArticlesCallback {
    public void onArticlesLoaded(List<Article> articles);
}
