/*
 * Callback that ArticleManager invokes with the article whose read state changed.
 */
package com.obnomex.mol.xmlfeatures;

public interface ArticleReadListener {
	void onArticleRead(Article article);
}
