/*
 * Implements the MerkzettellStub callbacks by delegating to the ArticleManager and BookmarkManager
 * singletons. Each method except isRead wraps its work in a try block. Any Throwable along the
 * way, such as a failed Article parse or an absent manager, is swallowed and reported as false.
 */
package com.obnomex.mol.xmlfeatures;

import java.util.Date;

final class BookmarkServiceStub extends MerkzettellStub {
    final MerkzettelService service;

    BookmarkServiceStub(MerkzettelService merkzettelservice) {
        super();
        service = merkzettelservice;
    }

    /**
     * Unlike the other methods, this lookup is not guarded, so an exception reaches the caller.
     */
    @Override
    public final boolean isRead(int articleId) {
        boolean flag = ArticleManager.getInstance().isReadId(articleId);
        return flag;
    }

    @Override
    public final boolean hasBookmark(int issueId, int page, int articleId) {
        boolean flag = false;
        try {
            flag = BookmarkManager.getInstance().hasBookmark(issueId, page, articleId);
        }
        catch(Throwable throwable) { }
        return flag;
    }

    @Override
    public final boolean markRead(String articleJson, int issueId) {
        boolean flag = false;
        try {
            Article article = new Article(articleJson, issueId);
            ArticleManager.getInstance().markRead(article);
            flag = true;
        }
        catch(Throwable throwable) { }
        return flag;
    }

    @Override
    public final boolean addBookmark(String articleJson, int issueId, int groupId, long releaseTime) {
        boolean flag = false;
        try {
            Article article = new Article(articleJson, issueId);
            if(BookmarkManager.getInstance().addArticleBookmark(article, groupId, new Date(releaseTime)) != null)
                flag = true;
        }
        catch(Throwable throwable) { }
        return flag;
    }

    @Override
    public final boolean removeItem(String articleJson, int issueId) {
        boolean flag = false;
        try {
            Article article = new Article(articleJson, issueId);
            // A null result from removeArticleBookmark counts as failure.
            if(BookmarkManager.getInstance().removeArticleBookmark(article) != null)
                flag = true;
        }
        catch(Throwable throwable) { }
        return flag;
    }

    @Override
    public final boolean markUnread(String articleJson, int issueId) {
        boolean flag = false;
        try {
            Article article = new Article(articleJson, issueId);
            // Marks the article unread.
            ArticleManager.getInstance().markUnread(article);
            flag = true;
        }
        catch(Throwable throwable) { }
        return flag;
    }
}
