package com.obnomex.mol.xmlfeatures;

import java.util.Date;

/**
 * Maps the service calls onto article read state and bookmarks; each method returns false when
 * anything throws.
 */
final class BookmarkServiceStub extends MerkzettellStub {
    final MerkzettelService service;

    BookmarkServiceStub(MerkzettelService merkzettelservice) {
        super();
        service = merkzettelservice;
    }

    @Override
    public final boolean isFlagged(int i) {
        // Reports the article's read state.
        boolean flag = ArticleManager.getInstance().isReadId(i);
        return flag;
    }

    @Override
    public final boolean updateRange(int i, int j, int k) {
        boolean flag = false;
        try {
            // Reports whether a bookmark exists for the three given values.
            flag = BookmarkManager.getInstance().hasBookmark(i, j, k);
        }
        catch(Throwable throwable) { }
        return flag;
    }

    @Override
    public final boolean addItem(String s, int i) {
        boolean flag = false;
        try {
            Article article = new Article(s, i);
            // Marks the article read and does not add a bookmark.
            ArticleManager.getInstance().markRead(article);
            flag = true;
        }
        catch(Throwable throwable) { }
        return flag;
    }

    @Override
    public final boolean addItemWithTimestamp(String s, int i, int j, long l) {
        boolean flag = false;
        try {
            Article article = new Article(s, i);
            if(BookmarkManager.getInstance().addArticleBookmark(article, j, new Date(l)) != null)
                flag = true;
        }
        catch(Throwable throwable) { }
        return flag;
    }

    @Override
    public final boolean removeItem(String s, int i) {
        boolean flag = false;
        try {
            Article article = new Article(s, i);
            if(BookmarkManager.getInstance().removeArticleBookmark(article) != null)
                flag = true;
        }
        catch(Throwable throwable) { }
        return flag;
    }

    @Override
    public final boolean containsItem(String s, int i) {
        boolean flag = false;
        try {
            Article article = new Article(s, i);
            // Marks the article unread and does not look anything up.
            ArticleManager.getInstance().markUnread(article);
            flag = true;
        }
        catch(Throwable throwable) { }
        return flag;
    }
}
