/*
 * Holds one monitored theme: its server id, name, search keywords, last-modified and last-deleted
 * times, and its matched articles. Instances come either from server JSON or from the binary
 * record that write produces. When a fresh list arrives, updateFrom carries over state from the
 * previous list. Equality is by id only, which lets theme lists be matched with indexOf and
 * remove. addArticles keeps only articles that have an issue, with readable ones first.
 */
package com.obnomex.mol.xmlfeatures;

import com.obnomex.mol.MOLApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class Theme {

    /**
     * Server dates are read as year-month-day with 24-hour time and seconds; any other form makes
     * the JSON constructor throw ParseException.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);

    private int id;
    private String name;
    private String keywords;
    private Date lastModified;
    private Date lastDeleted;

    private List<Article> articles;

    private List<Article> readableArticles;

    private boolean upToDate;

    /**
     * Once true, this flag carries over to the theme's successor in every later updateFrom.
     */
    private boolean deletedRemotely;

    private boolean pending;

    public Theme(JSONObject json) throws ParseException {
        id = -1;
        name = null;
        keywords = null;
        lastModified = null;
        lastDeleted = null;
        articles = new ArrayList<Article>();
        readableArticles = new ArrayList<Article>();
        upToDate = true;
        deletedRemotely = false;
        pending = false;

        id = json.optInt("id", -1);
        name = json.optString("name", "");
        keywords = json.optString("keywords", "");
        // A JSON null or a missing key leaves the date null; a present value must match
        // DATE_FORMAT or construction fails.
        String lm = json.isNull("last_modified") ? null : json.optString("last_modified", null);
        if (lm != null) {
            lastModified = DATE_FORMAT.parse(lm);
        }
        String ld = json.isNull("last_deleted") ? null : json.optString("last_deleted", null);
        if (ld != null) {
            lastDeleted = DATE_FORMAT.parse(ld);
        }
    }

    /**
     * Reads a record as write stores it; a 0 date is read as absent.
     */
    public Theme(DataInput in) throws IOException {
        articles = new ArrayList<Article>();
        readableArticles = new ArrayList<Article>();
        upToDate = true;
        deletedRemotely = false;
        pending = false;

        // The version number is read and ignored, so the fields after it must follow write's order
        // exactly.
        in.readInt(); // record version 2
        id = in.readInt();
        name = in.readUTF();
        keywords = in.readUTF();
        long lm = in.readLong();
        lastModified = lm != 0 ? new Date(lm) : null;
        long ld = in.readLong();
        lastDeleted = ld != 0 ? new Date(ld) : null;
    }

    public final int getId() {
        return id;
    }

    public final void write(DataOutputStream out) throws IOException {
        // Layout: version 2, id, name and keywords as modified UTF-8, then both dates as epoch
        // milliseconds, with 0 standing for null.
        out.writeInt(2);
        out.writeInt(id);
        out.writeUTF(name);
        out.writeUTF(keywords);
        if (lastModified != null) {
            long timestamp = lastModified.getTime();
            out.writeLong(timestamp);
        } else {
            out.writeLong(0l);
        }
        if (lastDeleted != null) {
            long timestamp2 = lastDeleted.getTime();
            out.writeLong(timestamp2);
        } else {
            out.writeLong(0l);
        }
    }

    /**
     * Returns true unless both dates are non-null, equal and after the epoch, so a missing date
     * always counts as changed. E.g. 1000 and 1000 give false, null and 1000 give true, and 0 and
     * 0 give true.
     */
    private static boolean dateChanged(Date oldDate, Date newDate) {
        if (oldDate == null || newDate == null || !oldDate.equals(newDate) || newDate.getTime() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds the previous theme with the same id in the given list; with no match nothing changes
     * and the constructor's defaults remain. addArticles then replaces this theme's articles with
     * the old ones. upToDate ends false when neither the stored last-modified nor ArticleManager's
     * section date differs from the new last-modified, and true otherwise.
     */
    public final void updateFrom(List<Theme> themes) {
        int idx = themes.indexOf(this);
        if (idx != -1) {
            Theme oldTheme = themes.get(idx);
            // && binds tighter than ||, so a theme already marked deleted stays marked whatever
            // its dates.
            if (this.lastDeleted != null && this.lastDeleted.getTime() > 0 && dateChanged(oldTheme.lastDeleted, this.lastDeleted) || oldTheme.deletedRemotely) {
                this.deletedRemotely = true;
            } else {
                this.deletedRemotely = false;
            }

            this.addArticles(oldTheme.articles);

            if (!dateChanged(oldTheme.lastModified, this.lastModified) && !dateChanged(
                    ArticleManager.getInstance().getSectionDate(this), this.lastModified)) {
                this.upToDate = false;
            } else {
                this.upToDate = true;
            }
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof Theme) || ((Theme) o).id != id) {
            return false;
        }
        return true;
    }

    /**
     * Readable means the article has an issue whose catalog is the main issue object, compared by
     * reference, and storage reports that issue as downloaded.
     */
    public final void refreshReadableArticles() {
        readableArticles.clear();
        for (Article a : articles) {
            Issue i = a.getIssue();
            if (i != null && i.getCatalog() == MOLApp.getInstance().getMainIssue() && App.getInstance().getStorage().isDownloaded(i)) {
                readableArticles.add(a);
            }
        }
    }

    public final int countUnread() {
        int num = 0;
        for (Article a : articles) {
            boolean isRead = ArticleManager.getInstance().isRead(a);
            if (!isRead) {
                num++;
            }
        }
        return num;
    }

    public final String getName() {
        return name;
    }

    public final List<Article> getArticles() {
        return articles;
    }

    // sorts the given list in place and takes over its distinct articles
    private void setArticles(List<Article> newArticles) {
        Collections.sort(newArticles);
        articles.clear();
        for (Article a : newArticles) {
            if (!articles.contains(a)) {
                articles.add(a);
            }
        }

        refreshReadableArticles();

        // Any non-empty article list sets upToDate to false, overriding what updateFrom decided
        // before this call.
        if (articles.size() > 0) {
            this.upToDate = false;
        }
    }

    /**
     * Replaces the article list rather than appending to it. The given list is sorted and
     * de-duplicated, then readable articles come first, followed by the other articles that have
     * an issue; articles without an issue are dropped. E.g. sorted [A readable, B without issue, C
     * with issue not downloaded] gives [A, C].
     */
    public final void addArticles(List<Article> newArticles) {
        List<Article> availArticles = new ArrayList<Article>();

        setArticles(newArticles);

        availArticles.addAll(readableArticles);

        for (Article a : articles) {
            if (!availArticles.contains(a) && a.getIssue() != null) {
                availArticles.add(a);
            }
        }

        articles.clear();
        articles.addAll(availArticles);
    }

    public final String getKeywords() {
        return keywords;
    }
}
