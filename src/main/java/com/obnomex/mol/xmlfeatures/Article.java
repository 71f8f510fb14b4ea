/*
 * Holds one article of a document, built from server JSON, a binary stream or an Android parcel,
 * and written back out with writeTo or writeToParcel in matching field order. Text is loaded
 * lazily: when content or category is missing, the getters look up the article's issue and copy
 * content from that issue's cached pages through ArticleManager. getIssue resolves the issue from
 * the app state or archive on first use, keeps it only weakly, and sets source as a side effect.
 * compareTo orders articles with the newest release first.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.mol.Tracker;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.media.ArticleObject;
import com.obnomex.p4p.media.PageRepository;
import com.obnomex.p4p.media.PageSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Parcelable, Comparable {
  private int articleId;
  private int documentId;
  private int page;
  
  private String category;
  private JSONObject content;
  
  /**
   * Null until a parcel supplies it or writeToParcel copies the issue's release date into it.
   */
  private Date publishDate = null;
  /**
   * -1 means unknown; writeToParcel replaces it with the issue's group id the first time an issue
   * resolves.
   */
  private int issueNumber = -1;
  private String source = "";
  
  private static final int VERSION_PARCELABLE = 1;

  /**
   * The id comes from "articleId" or, when that is absent or negative, from "article_id", so
   * either spelling works and both missing gives -1. "content" is required and its absence throws
   * JSONException, while a missing page becomes 0; the issue is not looked up here.
   */
  public Article(String json, int documentId) throws JSONException {
    JSONObject obj = new JSONObject(json);
    articleId = obj.optInt("articleId", -1);
    if (articleId < 0) {
      articleId = obj.optInt("article_id", -1);
    }
    page = obj.optInt("page");
    
    this.documentId = documentId;

    content = obj.getJSONObject("content");
    category = obj.optString("category");
  }

  /**
   * Placeholder without text: the null category and content make the getters try the page cache.
   */
  public Article(int articleId, int documentId, int page) {
    issueRef = null;
    this.documentId = documentId;
    this.articleId = articleId;
    this.page = page;
    this.category = null;
    this.content = null;
  }
  
  /**
   * Reads exactly what writeTo writes, in the same order; the document id read here is the issue
   * id that writeTo stored, or -1. Content text that is not valid JSON throws JSONException.
   */
  public Article(DataInputStream stream) throws IOException, JSONException {
    issueRef = null;
    // format version, not evaluated
    stream.readInt();
    articleId = stream.readInt();
    page = stream.readInt();
    documentId = stream.readInt();
    category = stream.readUTF();
    
      String contStr = stream.readUTF();
      content = new JSONObject(contStr);
    
    source = stream.readUTF();
  }

  /**
   * Reads fields in writeToParcel's order. The issue is looked up eagerly, and a failed lookup
   * stores a reference to null, after which getIssue returns null without searching again;
   * Long.MIN_VALUE in the date slot means no publish date.
   */
  public Article(Parcel parcel) throws JSONException {
    articleId = parcel.readInt();
    page = parcel.readInt();
    documentId = parcel.readInt();
    
    if (App.getInstance().getState() != null && App.getInstance().getState().getPlacesJson() != null) {
      Issue issue = App.getInstance().getState().getPlacesJson().getDocumentById(documentId);
      issueRef = new WeakReference<Issue>(issue);
    }
    else {
      issueRef = null;
    }
    
    category = (String)parcel.readValue(null);
    
      String contStr = (String)parcel.readValue(null);
      content = new JSONObject(contStr);
    
    long longDate = parcel.readLong();
    if (longDate != Long.MIN_VALUE) {
      publishDate = new Date(longDate);    
    }
    issueNumber = parcel.readInt();
    source = parcel.readString();
  }

  /**
   * Returns true only if the issue's page repository holds this article; ArticleManager.init must
   * have run, because getInstance() is dereferenced directly.
   */
  private boolean loadCachedContent() {
    Issue issue = getIssue();
    PageRepository pageList = ArticleManager.getInstance().getPageList(issue);
    if (pageList != null) {
      return fillFromPages(pageList);
    }
    
    return false;
  }

  public final int getDocumentId() {
    return documentId;
  }

  /**
   * Null category and content become "" and "{}" so the stream constructor can always parse them
   * back. The slot after the page holds the resolved issue's getIssueId(), or -1, and calling
   * getIssue here also sets source before it is written.
   */
  public final void writeTo(DataOutputStream stream) throws IOException {
    stream.writeInt(VERSION_PARCELABLE);
    stream.writeInt(articleId);
    stream.writeInt(page);
    
    if (getIssue() != null) {
      stream.writeInt(getIssue().getIssueId());
    }
    else {
      stream.writeInt(-1);
    }
    
    stream.writeUTF(category != null ? category : "");
    
    stream.writeUTF(content != null ? content.toString() : "{}");
    stream.writeUTF(source);
  }

  private WeakReference<Theme> sectionRef = null;
  /**
   * Null means not looked up yet; once set, a cleared or null referent makes getIssue return null
   * without a new lookup.
   */
  private WeakReference<Issue> issueRef = null;

  public final boolean fillFromPages(PageRepository pageList) {
    if (pageList != null) {
      // Article pages count from 1 and page sources from 0, so page 3 reads getSources(2); the
      // first ArticleObject with this article id ends the search, and no match returns false.
      List<PageSource> sources = pageList.getSources(page - 1);
      if (sources != null) {
        for (PageSource ps : sources) {
          if (ps instanceof ArticleObject) {
            ArticleObject psm = (ArticleObject)ps;
            if (psm.getArticleId() == articleId) {
              
              ArticleObject artContent = psm;
              if (artContent != null) {
                content = artContent.getContent();
                category = artContent.getJson().optString("category");
                return true;
              }
              return false;
            }
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Expects the wrapper shape that toJson builds; without a "content" key content becomes null,
   * and a missing category becomes "" through optString.
   */
  public final boolean setContent(JSONObject json) {
    if (json == null) {
      return false;
    }
    content = json.optJSONObject("content");
    category = json.optString("category");
    return true;
  }

  public final int getArticleId() {
    return articleId;
  }
  
  public final int getPage() {
    return page;
  }

  /**
   * Descending order: the later release date comes first, and equal dates or a missing date on
   * either side fall back to the higher document id, then the higher article id. With this in
   * document 5 and the other in document 7, 7 - 5 is positive, so document 7 sorts first.
   */
  @Override
  public int compareTo(Object obj) {
    Article oth = (Article)obj;
    Date dateFirst;
    Date dateSecond;
    
    if (getIssue() != null)
      dateFirst = getIssue().getReleaseDate();
    else 
      dateFirst = null;
    
    if (oth.getIssue() != null)
      dateSecond = oth.getIssue().getReleaseDate();
    else
      dateSecond = null;
    
    int retVal;
    if (dateFirst != null && dateSecond != null) {
      retVal = dateSecond.compareTo(dateFirst);
      if (retVal == 0) {
        retVal = oth.documentId - documentId;
        if (retVal == 0) {
          retVal = oth.articleId - articleId;
        }
      }
    }
    else {
      retVal = oth.documentId - documentId;
      if (retVal == 0) {
        retVal = oth.articleId - articleId;
      }
    }
    return retVal;
  }
  
  public final JSONObject getContent() {
    return content;
  }

  @Override
  public int describeContents() {
    return 0;
  }
  
  /**
   * Each call with null content retries the page cache; content without a "title" key yields ""
   * rather than null.
   */
  public final String getTitle() {
    if (content == null) {
      loadCachedContent();
    }
    
    return content == null ? null : content.optString("title");
  }
  
  /**
   * Equality compares article ids only, so the same id in two documents counts as equal.
   */
  @Override
  public boolean equals(final Object obj) {
    return obj != null && obj instanceof Article && ((Article)obj).articleId == articleId;
  }

  public final String getCategory() {
    if (category == null) {
      loadCachedContent();
    }
    
    return category;
  }

  public final String getBody() {
    if (content == null) {
      loadCachedContent();
    }
    
    return content == null ? null : content.optString("body");
  }

  public final String getSource() {
    return source;
  }
  
  public final Date getPublishDate() {
    return publishDate;
  }

  public final int getIssueNumber() {
    return issueNumber;
  }

  /**
   * Searches the places JSON by document id, then the archive's findTransaction, and caches the
   * result weakly even when it is null, setting source from Tracker for that result. While the app
   * state is not ready issueRef stays null, so a later call retries; document id -1 never looks
   * up.
   */
  public final Issue getIssue() {
    if (issueRef == null && documentId != -1) {
      if (App.getInstance() != null && App.getInstance().getState() != null&& App.getInstance().getState().getPlacesJson() != null) {
        Issue issue = App.getInstance().getState().getPlacesJson().getDocumentById(documentId);
        
        if (issue == null && App.getInstance().getArchive() != null) {
          issue = App.getInstance().getArchive().findTransaction(documentId);
        }
        
        issueRef = new WeakReference<Issue>(issue);
        source = Tracker.getSource(issue);
      }
      else {
        issueRef = null;
      }
    }
    return issueRef == null ? null : issueRef.get() == null ? null : issueRef.get();
  }

  /**
   * Resolves the article's issue, and with it the source, before the article is listed.
   */
  public final void prepare() {
    getIssue();
  }

  public final Theme getSection() {
    return sectionRef == null ? null : sectionRef.get() == null ? null : sectionRef.get();
  }

  public final boolean hasText() {
    return (getTitle() != null && getTitle().length() > 0) 
       || (getBody() != null && getBody().length() > 0);
  }

  /**
   * Builds the wrapper that setContent and ArticleUpdateTask read back, with zero geometry;
   * org.json drops keys put with null, so a null category or content is left out, and put failures
   * are ignored.
   */
  public final JSONObject toJson() {
    JSONObject result = new JSONObject();
    try {
      result.put("media_type", "article_json");
      result.put("width", 0);
      result.put("height", 0);
      result.put("x", 0);
      result.put("y", 0);

      result.put("article_id", articleId);
      result.put("document_id", documentId);
      result.put("page", page);
      result.put("category", category);
      result.put("content", content);
    }
    catch (Throwable thr) {
      
    }
    return result;
  }

  /**
   * Field order must match the parcel constructor, and the issue id goes into the slot that is
   * read back as the document id.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(articleId);
    parcel.writeInt(page);
    
    if (getIssue() != null) {
      parcel.writeInt(getIssue().getIssueId());
    }
    else {
      parcel.writeInt(-1);
    }
    
    parcel.writeValue(category != null ? category : "");
    // As in writeTo, missing content is written as an empty object, which the parcel constructor
    // parses back.
    parcel.writeValue(content != null ? content.toString() : "{}");
    
    // Long.MIN_VALUE tells the parcel constructor there is no date; the issue's release date is
    // cached into publishDate along the way.
    long longDate = Long.MIN_VALUE;
    if (publishDate == null) {
      Issue issue = getIssue();
      if (issue != null) {
        publishDate = issue.getReleaseDate();
        longDate = publishDate.getTime();
      }
    }
    else {
      longDate = publishDate.getTime();
    }
    parcel.writeLong(longDate);
    
    if (issueNumber == -1) {
      Issue issue = getIssue();
      if (issue != null) {
        issueNumber = issue.getGroupId();
      }
    }
    
    parcel.writeInt(issueNumber);
    parcel.writeString(source != null ? source : "");
  }
  
  //static constructor creator
  public static final Parcelable.Creator<Article> CREATOR = new ArticleCreator();
}
