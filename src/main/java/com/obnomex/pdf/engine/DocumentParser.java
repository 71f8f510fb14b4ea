/*
 * Parses the JSON page map into one PageInfo per page. Each PageInfo holds a rectangle from the
 * origin to the page's rounded width and height. Page count and sizes are then read back by raw
 * index.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Reads the page map of a split issue, PagesMap.json in the issue folder:
 * {"pageCount":N,"pages":[{"width":w,"height":h},...]} with sizes in PDF points, one entry per raw
 * page. Throws when the map is missing or does not describe pageCount pages.
 */
public final class DocumentParser
{
    public static final String FILE_NAME = "PagesMap.json";
    private final PageInfo[] pages;

    /**
     * Takes the issue folder or the page map itself.
     */
    public DocumentParser(final File file) throws Exception {
        // A directory argument is resolved to the page map inside it; any other file is read as
        // the map itself.
        File map = file;
        if (file.isDirectory()) {
            map = new File(file, DocumentParser.FILE_NAME);
        }
        final JSONObject json = new JSONObject(FileUtil.readText(map));
        final int pageCount = json.getInt("pageCount");
        final JSONArray list = json.getJSONArray("pages");
        // The array length comes from pageCount. Extra entries in pages are ignored, and too few
        // make getJSONObject throw.
        this.pages = new PageInfo[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            final JSONObject page = list.getJSONObject(i);
            // Sizes are rounded to whole points, so 595.3 by 841.9 becomes 595 by 842.
            this.pages[i] = new PageInfo(new Rect(0, 0, (int)Math.round(page.getDouble("width")), (int)Math.round(page.getDouble("height"))));
        }
    }

    public final int getPageCount() {
        return this.pages.length;
    }

    public final PageInfo getPage(final int n) {
        return this.pages[n];
    }
}
