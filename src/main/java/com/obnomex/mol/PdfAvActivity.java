/*
 * Article reader for a custom set of articles. launch stores the articles through ArticleManager
 * in one file and passes its path twice, as the document path and as the custom set; the selected
 * index and the file's directory travel as extras. loadCustomArticles reads that path back, turns
 * each Article into JSON and lets the media store build the page sources from it.
 */
package com.obnomex.mol;

import android.app.Activity;
import android.content.Intent;

import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.mol.xmlfeatures.ArticleManager;
import com.obnomex.p4p.media.PageSource;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.newscope.epaper.waz.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.json.JSONArray;

/**
 * Article reader for the article lists (search, radar, bookmarks): launch writes the articles to a
 * file, and the reader shows them as rendered articles.
 */
public class PdfAvActivity extends PdfArticleViewActivity {

    /**
     * Opens the articles at the given index; nothing opens if the list cannot be written.
     */
    public static void launch(Activity activity, List<Article> articles, int selectedIndex) {
        File file = ArticleManager.getInstance().saveArticleList(articles, ".avarticles");
        if (file != null) {
            Intent intent = new Intent(activity, PdfAvActivity.class);
            intent.putExtra("PDF_FILE_PATH", file.getAbsolutePath());
            intent.putExtra("CustomSetOfArticlesFilePath", file.getAbsolutePath());
            intent.putExtra("pdfSelectedMediaIdx", selectedIndex);
            intent.putExtra("pdfMediaDirPath", file.getParent());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.article_open_enter, R.anim.article_open_exit);
        }
    }

    /**
     * Reads the file written by launch (a count, then the articles) and turns each article into
     * the page media entry of a rendered article.
     */
    @Override
    protected boolean loadCustomArticles(List<PageSource> resultList, Intent intent) {
        JSONArray media = new JSONArray();
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new FileInputStream(intent.getStringExtra("CustomSetOfArticlesFilePath")));
            // The count read first bounds the loop. If reading fails before count articles, the
            // articles read so far stay in media.
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                media.put(new Article(stream).toJson());
            }
        } catch (Throwable t) {
        }
        try {
            // stream is still null when the file could not be opened, and the NullPointerException
            // from close is caught here as well.
            stream.close();
        } catch (Throwable t) {
        }
        resultList.addAll(getMediaStore().loadPages(media, 0));
        // Returns true only when resultList is non-empty after the pages from the media store are
        // appended.
        return resultList.size() > 0;
    }
}
