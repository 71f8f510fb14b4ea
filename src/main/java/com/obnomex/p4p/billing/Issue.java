/*
 * Describes one issue and moves it between three forms: server JSON via fromJson, a full binary
 * record via write and readFields, and a shorter summary record via writeSummary and read.
 * fromJson fills in defaults for missing dates and ids, picks a main product and registers the
 * issue with the ProductCatalog. The remaining methods derive URLs and zip paths from AppConfig
 * format strings, a version key from update stamps and an ordering key, and choose a fallback
 * product. Both binary layouts begin with CURRENT_SCHEMA, but only read accepts older schemas.
 */
package com.obnomex.p4p.billing;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.list.ListItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements CacheEntry, ListItem {

    private final static SimpleDateFormat pageDateTimeFormat = new SimpleDateFormat(AppConfig.datePattern);
    /**
     * Turns the date pattern into a regex of digit classes, e.g. a pattern yyMMdd would become six
     * [0-9] classes, so any product id of that shape matches.
     */
    private final static String pageDatePattern = AppConfig.datePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");


    public static Comparator<Issue> dateComparator = new ReleaseDateComparator();
    public static Comparator<Issue> idComparator = new IdComparator();
    public static Comparator<Issue> titleComparator = new TitleComparator();
    public static Comparator<Issue> productComparator = new ProductTitleComparator();

    protected List<Product> products = new ArrayList<Product>(1);
    protected Product mainProduct = null;
    /**
     * parentId is -1 when the JSON has none; getRootId treats any negative value as no parent.
     */
    protected int id, groupId, pdfSize, parentId;
    protected long mediaSize;
    protected String fileType;
    protected String releaseDateFull;
    protected String compression;
    protected String zipName;
    protected String name;
    protected HashMap<String, String> properties = new HashMap<String, String>(1);
    protected Date pdfUpdate, mediaJsonUpdate, mediaUpdate;
    protected Date releaseDate;
    protected boolean hasMedia;
    protected ProductGroup catalog;
    protected int year;
    protected int month;
    /**
     * Flags from JSON stored as ints; only the value 1 switches pageByPage and akamai on.
     */
    protected int pageByPage, pages, akamai = 0, hidden = 0;
    protected String cover = "";


    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Format of release_date_full in the JSON.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
    /**
     * Shared by read and fromJson to split releaseDate into year and month.
     */
    private static Calendar calendar = Calendar.getInstance();

    public Issue() {
    }

    Issue(ProductGroup catalog) {
        this.catalog = catalog;
    }

    /**
     * Parses the writeSummary layout. hidden exists only from schema 3 and cover only from schema
     * 4, so older records keep 0 and an empty cover. Products, properties, pages and akamai aren't
     * in this layout and stay at their defaults, and catalog stays null until getCatalog looks it
     * up.
     */
    public static Issue read(DataInput dat) throws IOException {
        Issue doc = new Issue();
        int schema = dat.readInt();

        doc.id = dat.readInt();
        doc.groupId = dat.readInt();
        doc.parentId = dat.readInt();
        doc.pdfSize = dat.readInt();
        doc.releaseDate = new Date(dat.readLong());
        doc.pdfUpdate = new Date(dat.readLong());
        synchronized (calendar) {
            calendar.setTime(doc.releaseDate);
            doc.year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so January is stored as 0.
            doc.month = calendar.get(Calendar.MONTH);
        }


        doc.mediaSize = dat.readLong();
        doc.fileType = dat.readUTF();
        doc.compression = dat.readUTF();
        doc.zipName = dat.readUTF();

        doc.mediaJsonUpdate = new Date(dat.readLong());
        doc.mediaUpdate = new Date(dat.readLong());
        doc.hasMedia = dat.readBoolean();
        doc.name = dat.readUTF();

        if (schema >= 3) {
            doc.hidden = dat.readInt();
        }

        if (schema >= 4) {
            doc.cover = dat.readUTF();
        }

        return doc;
    }

    /**
     * id, groupId, filetype, media_size, compression, hasMedia, pdf_size and issue_zip are
     * required, and a missing one throws JSONException; the other fields fall back to defaults.
     */
    public static Issue  fromJson(JSONObject pdfDocument, ProductGroup group, ProductCatalog catalog) throws JSONException {
        Issue doc = new Issue();
        doc.catalog = group;
        doc.id = pdfDocument.getInt("id");
        doc.groupId = pdfDocument.getInt("groupId");
        doc.fileType = pdfDocument.getString("filetype");
        doc.mediaSize = pdfDocument.getInt("media_size");
        try {
            doc.pdfUpdate = dateTimeFormat.parse(pdfDocument.getString("pdf_update"));
        } catch (Exception e) {
            // A missing or unparseable update stamp becomes the epoch (0 ms), so in MergedIssue's
            // comparison any later stamp from the other side wins.
            doc.pdfUpdate = new Date(0);
        }
        try {
            doc.mediaJsonUpdate = dateTimeFormat.parse(pdfDocument.getString("media_json_update"));
        } catch (Exception e) {
            doc.mediaJsonUpdate = new Date(0);
        }

        try {
            doc.parentId = pdfDocument.getInt("parentId");
        } catch (Exception e) {
            doc.parentId = -1;
        }

        try {
            doc.releaseDateFull = pdfDocument.getString("release_date_full");
            doc.releaseDate = dateFormat.parse(doc.releaseDateFull);
        } catch (Exception e) {
            // Without its own date, a child issue takes its parent's date from the group's parent.
            // If that lookup fails, the epoch is used and formatted into releaseDateFull.
            try {
                Issue parent = group.getParent().documentById(doc.parentId);
                doc.releaseDateFull = parent.releaseDateFull;
                doc.releaseDate = parent.releaseDate;
            } catch (Exception e2) {
                 doc.releaseDate = new Date(0);
                doc.releaseDateFull = dateFormat.format(doc.releaseDate);
            }
        }

        calendar.setTime(doc.releaseDate);
        doc.year = calendar.get(Calendar.YEAR);
        doc.month = calendar.get(Calendar.MONTH);
        doc.compression = pdfDocument.getString("compression");
        doc.hasMedia = pdfDocument.getBoolean("hasMedia");
        try {
            doc.mediaUpdate = dateTimeFormat.parse(pdfDocument.getString("media_update"));
        } catch (Exception e) {
            doc.mediaUpdate = new Date(0);
        }
        doc.pdfSize = pdfDocument.getInt("pdf_size");
        doc.zipName = pdfDocument.getString("issue_zip");

        if (pdfDocument.has("name"))
            doc.name = pdfDocument.getString("name");

        if (doc.name == null || doc.name.length() == 0)
            doc.name = group.getName();

        doc.pages = pdfDocument.optInt("pages", 0);

        try {
            doc.pageByPage = pdfDocument.getInt("pageByPage");
        } catch (Exception e) {
            doc.pageByPage = 0;
        }
	    doc.akamai = pdfDocument.optInt("akamai", 0);
        doc.hidden = pdfDocument.optInt("hidden", 0);
        doc.cover = pdfDocument.optString("cover", "");

        JSONArray productsArray = pdfDocument.optJSONArray("products");
        if (productsArray != null) {
            for (int j = 0; j < productsArray.length(); j++) {
                JSONObject productJSONObject = productsArray.getJSONObject(j);
                Product prod = Product.fromTransaction(productJSONObject, doc);
                doc.products.add(prod);
                // mainProduct ends up as the last available probe product, or else the first
                // available product; e.g. [A available, B probe available] picks A, then replaces
                // it with B.
                if (doc.mainProduct == null && prod.isAvailable()) {
                    doc.mainProduct = prod;
                } else if (prod.isProbe() && prod.isAvailable()) {
                    doc.mainProduct = prod;
                }
            }
        }
        JSONObject _properties =pdfDocument.optJSONObject("properties");
        if(_properties != null){
            Iterator<String> keys =  _properties.keys();
            while (keys.hasNext()){
                String k = keys.next().toString();
                doc.properties.put(k, _properties.getString(k));
            }
        }
        JSONArray categories =pdfDocument.optJSONArray("categories");

        // Categories are kept as JSON text under a reserved property key.
        if(categories != null)
            doc.properties.put("specProp_categories_jsonArray", categories.toString());
        // Registering with the catalog is a side effect of parsing.
        catalog.addDocument(doc);
        return doc;
    }

    /**
     * True only for a name ending in .1.zip, the first part of a split archive.
     */
    public static boolean isSplitZip(String zipName) {
        return (zipName != null && zipName.endsWith(".1.zip"));
    }

    public final String getName() {
        return name;
    }

    public final String getCoverUrl( boolean LARGE){
        // A non-empty cover from the JSON wins; otherwise the large or small format gets groupId,
        // id and id again.
        return cover !=null && cover.length() > 0 ? cover : (LARGE ? String.format(AppConfig.instance.largeCoverUrlFormat, groupId, id,id) : String.format(AppConfig.instance.smallCoverUrlFormat, groupId, id, id));
    }

    /**
     * Copies every field. products and properties get new collections, but the Product objects,
     * dates and catalog are shared with the source.
     */
    protected final void copyFrom(Issue source) {
        id = source.id;
        groupId = source.groupId;
        mediaSize = source.mediaSize;
        pdfSize = source.pdfSize;
        parentId = source.parentId;
        catalog = source.catalog;
        fileType = source.fileType;
        releaseDateFull = source.releaseDateFull;
        compression = source.compression;
        zipName = source.zipName;

        pdfUpdate = source.pdfUpdate;
        mediaJsonUpdate = source.mediaJsonUpdate;
        mediaUpdate = source.mediaUpdate;
        releaseDate = source.releaseDate;
        year = source.year;
        month = source.month;
        hasMedia = source.hasMedia;
        name = source.name;
        pageByPage = source.pageByPage;
        pages = source.pages;
        mainProduct = source.mainProduct;
        products = new ArrayList<Product>(source.products);
        properties = new HashMap<String, String>(source.properties);
        akamai = source.akamai;
        hidden = source.hidden;
        cover = source.cover;
    }

    private final static int CURRENT_SCHEMA = 4;

    @Override
    public final void write(DataOutput dat) throws IOException {
        // Full layout, read back by readFields in the same order; changing one means changing both
        // and raising CURRENT_SCHEMA.
        dat.writeInt(CURRENT_SCHEMA);

        dat.writeInt(id);
        dat.writeInt(groupId);
        dat.writeInt(pdfSize);
        dat.writeInt(parentId);

        dat.writeLong(mediaSize);

        int size = products.size();
        dat.writeInt(size);
        for (int i = 0; i < size; i++) {
            products.get(i).write(dat);
        }

        dat.writeUTF(fileType);
        // writeUTF can't take null, so a missing date string is written as a sentinel that
        // readFields turns back into null. The other strings and the four dates must be non-null.
        dat.writeUTF(releaseDateFull == null ? "nUlL" : releaseDateFull);
        dat.writeUTF(compression);
        dat.writeUTF(zipName);
        dat.writeUTF(name);
        dat.writeLong(pdfUpdate.getTime());
        dat.writeLong(mediaJsonUpdate.getTime());
        dat.writeLong(mediaUpdate.getTime());
        dat.writeLong(releaseDate.getTime());

        dat.writeInt(year);
        dat.writeInt(month);

        dat.writeInt(pages);
        dat.writeInt(pageByPage);

        dat.writeBoolean(hasMedia);

        dat.writeInt(akamai);
        dat.writeInt(hidden);
        size = properties.size();
        dat.writeInt(size);
        for (Map.Entry<String, String> p : properties.entrySet()) {
            dat.writeUTF(p.getKey());
            dat.writeUTF(p.getValue());
        }
        dat.writeUTF(cover);
    }

    public final String getRemoteUrl() {
        // Only issues flagged akamai get a remote URL, built from the main config's base URL,
        // company id, groupId, id and zipName. Otherwise, or without that config, the result is
        // null, which Download compares against the finished task's URL.
        if (akamai == 1) {
            com.obnomex.p4p.billing.AppConfig appIn = App.getInstance().getState().getMainJson();
            if (appIn != null) {
                return appIn.getAkamaiUrl() + String.format("published/company/%d/pdfplace/%d/files/%d/%s", appIn.getCompanyId(),
                        groupId, id, zipName);
            }
        }
        return null;

    }

    /**
     * Expects exactly CURRENT_SCHEMA and throws DataCache.OLD_VERSION_ERROR otherwise. It adds to
     * the existing products and properties rather than replacing them, and builds each Product
     * with the current catalog, so it suits a freshly built issue whose catalog is already set.
     */
    public final void readFields(DataInput dat) throws Throwable {
        int schema = dat.readInt();

        if (schema != CURRENT_SCHEMA) {
            throw DataCache.OLD_VERSION_ERROR;
        }

        id = dat.readInt();
        groupId = dat.readInt();

        pdfSize = dat.readInt();
        parentId = dat.readInt();

        mediaSize = dat.readLong();

        int size = dat.readInt();
        for (int i = 0; i < size; i++) {
            Product prod = new Product(catalog, this);
            prod.readFrom(dat);
            products.add(prod);
            // Unlike fromJson, the first available product wins here, and a probe product does not
            // replace it.
            if (mainProduct == null && prod.isAvailable()) {
                mainProduct = prod;
            }
        }

        fileType = dat.readUTF();
        releaseDateFull = dat.readUTF();
        if (releaseDateFull.equals("nUlL")) releaseDateFull = null;
        compression = dat.readUTF();
        zipName = dat.readUTF();
        name = dat.readUTF();
        pdfUpdate = new Date(dat.readLong());
        mediaJsonUpdate = new Date(dat.readLong());
        mediaUpdate = new Date(dat.readLong());
        releaseDate = new Date(dat.readLong());
        year = dat.readInt();
        month = dat.readInt();
        pages = dat.readInt();
        pageByPage = dat.readInt();

        hasMedia = dat.readBoolean();

        akamai = dat.readInt();
        hidden = dat.readInt();

        size = dat.readInt();
        for (int i = 0; i < size; i++) {
            String key, value;
            key = dat.readUTF();
            value = dat.readUTF();
            properties.put(key, value);
        }
        cover = dat.readUTF();
    }

    public final void writeSummary(DataOutput dat) throws IOException {
        // Summary layout for read. It omits products, properties, pages, pageByPage, akamai and
        // the release date string, and read recomputes year and month from releaseDate.
        dat.writeInt(CURRENT_SCHEMA);

        dat.writeInt(id);
        dat.writeInt(groupId);
        dat.writeInt(parentId);
        dat.writeInt(pdfSize);
        dat.writeLong(releaseDate.getTime());
        dat.writeLong(pdfUpdate.getTime());
        dat.writeLong(mediaSize);
        dat.writeUTF(fileType);
        dat.writeUTF(compression);

        dat.writeUTF(zipName);
        dat.writeLong(mediaJsonUpdate.getTime());
        dat.writeLong(mediaUpdate.getTime());
        dat.writeBoolean(hasMedia);
        dat.writeUTF(name);
        dat.writeInt(hidden);
        dat.writeUTF(cover);
    }

    public final String getZipPath() {
        return String.format(AppConfig.instance.zipUrlFormat, groupId, id, zipName);
    }


    @Override
    public final int getYear() {
        return year;
    }

    @Override
    public final int getMonth() {
        return month;
    }

    @Override
    public final long getReleaseTime() {
        return releaseDate.getTime();
    }

    @Override
    public final int getOrderKey() {
        // Issues under a higher parent id get far higher keys, and within one parent a higher id
        // gives a lower key. E.g. id 5 under parent 2 gives -5 + 2000 = 1995, and a root issue
        // with parentId -1 and id 5 gives -1005.
        return id * -1 + parentId * 1000;
    }


    public final String getSplitZipPattern() {
        // Drops the last four characters (the .zip suffix) and leaves a %s for the part number,
        // e.g. issue.zip becomes issue.%s.zip. The %s survives because it is passed as an
        // argument, not as part of the format.
        String zip = zipName.substring(0, zipName.length() - 4) + ".%s.zip";
        return String.format(AppConfig.instance.zipUrlFormat, groupId, id, zip);
    }

    public final String getPreviewZipPath() {
        return String.format(AppConfig.instance.zipUrlFormat, groupId, id, zipName + ".preview.zip");
    }


    public final int getIssueId() {
        return this.id;
    }

    public final String getIdString() {
        return Integer.toString(id);
    }

    public final String getPreviewZipName() {
        return Integer.toString(id) + ".preview.zip";
    }

    public final String getVersionKey() {
        // Sum of the three update stamps in milliseconds, so a change to any single one alters the
        // key.
        return Long.toString(pdfUpdate.getTime() + mediaJsonUpdate.getTime() + mediaUpdate.getTime());
    }

    public final int getGroupId() {
        return groupId;
    }

    public final ProductGroup getCatalog() {
        if (catalog == null) {
            // Resolved lazily by groupId for issues read without a group, then cached.
            catalog = App.getInstance().getState().getPlacesJson().getGroupById(groupId);
        }
        return catalog;
    }


    public final int getPdfSize() {
        return pdfSize;
    }

    public final int getParentId() {
        return parentId;
    }

    public final int getRootId() {
        // A negative parentId means no parent, so the issue is its own root.
        return parentId < 0 ? id : parentId;
    }

    public final String getDateString() {
        return releaseDateFull;
    }

    public final Date getPdfUpdate() {
        return pdfUpdate;
    }

    public final Date getReleaseDate() {
        return releaseDate;
    }

    public final boolean hasMediaFlag() {
        return hasMedia;
    }

    public final boolean isPageByPage() {
        return pageByPage == 1;
    }

    // Prefers an available single product whose id matches the release date,
    // otherwise the first one whose id has the shape of a date.
    public final Product findMatchingProduct() {
        // A set main product short-circuits the search. The formatted release date serves as a
        // whole-string regex, and null comes back when no product fits.
        if (mainProduct != null) return mainProduct;

        Product suited = null;
        List<Product> allProducts = getCatalog().getProducts();
        String verifiedDateMismatch = pageDateTimeFormat.format(releaseDate);
        for (Product p : allProducts) {
            if (p.isAvailable()) {
                if (p.getPeriodType() != PeriodKind.SINGLE) {
                    continue;
                }
                String productId = p.getProductId();
                if (productId.matches(verifiedDateMismatch)) {
                    return p;
                }
                if (suited == null && productId.matches(pageDatePattern)) {
                    suited = p;
                }
            }
        }

        return suited;
    }

    public final Product getMainProduct() {
        return mainProduct;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public final String getDisplayId() {
        return DownloadItem.formatId(id);
    }


}
