package com.obnomex.pdf.engine;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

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
        File map = file;
        if (file.isDirectory()) {
            map = new File(file, DocumentParser.FILE_NAME);
        }
        final JSONObject json = new JSONObject(readText(map));
        final int pageCount = json.getInt("pageCount");
        final JSONArray list = json.getJSONArray("pages");
        this.pages = new PageInfo[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            final JSONObject page = list.getJSONObject(i);
            this.pages[i] = new PageInfo(new Rect(0, 0, (int)Math.round(page.getDouble("width")), (int)Math.round(page.getDouble("height"))));
        }
    }

    private static String readText(final File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    public final int getPageCount() {
        return this.pages.length;
    }

    public final PageInfo getPage(final int n) {
        return this.pages[n];
    }
}
