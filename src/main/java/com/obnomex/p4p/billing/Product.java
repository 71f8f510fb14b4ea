/*
 * Describes a purchasable product: its id, subscription period in days, availability, trial flag
 * and a display label built from the session's localized strings. The public constructor and
 * fromJson map the period to a PeriodKind and label in the same way. Periods 1, 30, 60, 90, 180
 * and 365 get fixed labels, while other periods depend on the id's prefix, the account's probe
 * period or the day count. fromTransaction builds a single-issue product tied to one Issue. write
 * and readFrom store the fields in one fixed order behind a version int of 1, and getLabel
 * rebuilds the label when forceRefresh is set.
 */
package com.obnomex.p4p.billing;

import com.obnomex.p4p.AppConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/** A product or subscription with its period and display label. */
public class Product implements CacheEntry {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    /** Date pattern with every date letter replaced by a digit class. */
    private static final String         PERIOD_PATTERN = AppConfig.datePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");

    /** When set, the label is rebuilt on every call to getLabel(). */
    public static boolean forceRefresh = false;

    protected ProductGroup  account;
    protected Issue         transaction;

    protected String productId;
    protected int    period, available;
    protected boolean trial = false;
    protected int     periodType;

    /** Display label of the period. */
    protected String label;
    /** SAP id from the product descriptor, empty when missing. */
    protected String sapId = "";

    /**
     * This is a placeholder until setTicket is called, and it is written and read with the other
     * fields.
     */
    protected String ticket = "--";

    /** Used by the factory methods. */
	private Product() {}


    /**
     * Sets only account and transaction; period and available stay 0, and label and productId stay
     * null.
     */
    Product(ProductGroup account, Issue transaction) {
        this.account = account;
        this.transaction = transaction;
    }
    
    /**
     * Example: quota 45 with an id that is neither a probe id nor a store id gets the days label
     * for 45, PeriodKind.DAYS, and trial true.
     */
    public Product(ProductGroup account, String id, int quota) {
        this.account = account;
        productId = id;
        available = 1;
        period = quota;

        QUOTA: switch (period) {
            case 1:
                periodType = PeriodKind.SINGLE;
                label = AppConfig.session.singleIssueLabel;
                // Period 1 returns early, so trial comes from the id test alone. An id that fully
                // matches the date pattern, with its y, M and d letters turned into digits, is not
                // a trial.
                trial = !productId.matches(PERIOD_PATTERN); return;

            case 30:
                label = String.format(AppConfig.session.oneMonthFormat, 1);
                periodType = PeriodKind.MONTH; break QUOTA;

            case 60:
                label = String.format(AppConfig.session.monthsFormat, 2);
                periodType = PeriodKind.TWO_MONTHS; break QUOTA;

            case 90:
                label = String.format(AppConfig.session.monthsFormat, 3);
                periodType = PeriodKind.QUARTER; break QUOTA;

            case 180:
                label = String.format(AppConfig.session.monthsFormat, 6);
                periodType = PeriodKind.HALF_YEAR; break QUOTA;

            case 365:
                label = String.format(AppConfig.session.oneYearFormat, 1);
                periodType = PeriodKind.YEAR; break QUOTA;

            default:
                if (productId.startsWith("probeAbo.")) {
                    // A probe period of 1 uses the singular text and one above 1 the plural text.
                    // A probe period of 0 or less gives NONE and no label.
                    int pa = account.getProperties().getProbePeriod();
                    if (pa == 1) {
                        label = String.format(AppConfig.session.probeSingularFormat, 1);
                        periodType = PeriodKind.PROBE;
                    }
                    else if (pa > 0) {
                        label = String.format(AppConfig.session.probePluralFormat, pa);
                        periodType = PeriodKind.PROBE;
                    }
                    else {
                        periodType = PeriodKind.NONE;
                    }

                    trial = true;
                }
                else if (isFreeId(productId)) {
                    periodType = PeriodKind.SINGLE;
                    label = null;
                    trial = false;
                }
                else if (quota > 0) {
                    label = String.format(AppConfig.session.daysFormat, quota);
                    periodType = PeriodKind.DAYS;
                }
                else {
                    label = null;
                    periodType = PeriodKind.NONE;
                }

                break QUOTA;
        }

        // Every case except period 1 reaches this assignment.
        trial = true;
    }

    /** Creates a single purchase product for the given transaction. */
    public static Product fromTransaction(JSONObject cfg, Issue transaction) throws JSONException {
        // The private constructor leaves every field to be filled here. getInt and getString throw
        // JSONException when available or productId is missing, while sapId defaults to empty.
        Product obj = new Product();
        // The account is the root of the transaction's catalog.
        obj.account = transaction.getCatalog().getRoot();

        obj.transaction = transaction;
        obj.available = cfg.getInt("available");
        obj.period = 1;
        obj.periodType = PeriodKind.SINGLE;
        obj.trial = false;
        obj.label = AppConfig.session.singleIssueLabel;
        obj.productId = cfg.getString("productId");
        obj.sapId = cfg.optString("sapId", "");

        return obj;
    }

    /** Reads this product from a json descriptor. */
    public static Product fromJson(JSONObject cfg, ProductGroup group) throws JSONException {
        // available, subscriptionPeriod and productId are required. The period then chooses the
        // kind and label as in the public constructor, with the probe period read from group.
        Product obj = new Product();
        obj.account = group;

        obj.available = cfg.getInt("available");
        obj.period = cfg.getInt("subscriptionPeriod");
        obj.productId = cfg.getString("productId");
        obj.sapId = cfg.optString("sapId", "");

        QUOTA: switch (obj.period) {
            case 1:
                obj.periodType = PeriodKind.SINGLE;
                obj.trial = !obj.productId.matches(PERIOD_PATTERN);
                obj.label = AppConfig.session.singleIssueLabel;
                // Single-issue periods return here, with trial set by the id test.
                return obj;

            case 30:
                obj.label = String.format(AppConfig.session.oneMonthFormat, 1);
                obj.periodType = PeriodKind.MONTH; break QUOTA;

            case 60:
                obj.label = String.format(AppConfig.session.monthsFormat, 2);
                obj.periodType = PeriodKind.TWO_MONTHS; break QUOTA;

            case 90:
                obj.label = String.format(AppConfig.session.monthsFormat, 3);
                obj.periodType = PeriodKind.QUARTER; break QUOTA;

            case 180:
                obj.label = String.format(AppConfig.session.monthsFormat, 6);
                obj.periodType = PeriodKind.HALF_YEAR; break QUOTA;

            case 365:
                obj.label = String.format(AppConfig.session.oneYearFormat, 1);
                obj.periodType = PeriodKind.YEAR; break QUOTA;

            default:
                if (obj.productId.startsWith("probeAbo.")) {
                    int pa = obj.account.getProperties().getProbePeriod();
                    if (pa == 1) {
                        obj.label = String.format(AppConfig.session.probeSingularFormat, 1);
                        obj.periodType = PeriodKind.PROBE;
                    }
                    else if (pa > 0) {
                        obj.label = String.format(AppConfig.session.probePluralFormat, pa);
                        obj.periodType = PeriodKind.PROBE;
                    }
                    else {
                        obj.periodType = PeriodKind.NONE;
                    }

                    obj.trial = true;
                }
                else if (isFreeId(obj.productId)) {
                    obj.periodType = PeriodKind.SINGLE;
                    obj.label = null;
                    obj.trial = false;
                }
                else if (obj.period > 0) {
                    obj.label = String.format(AppConfig.session.daysFormat, obj.period);
                    obj.periodType = PeriodKind.DAYS;
                }
                else {
                    obj.label = null;
                    obj.periodType = PeriodKind.NONE;
                }

                break QUOTA;
        }

        obj.trial = true;
        return obj;
    }


    /** Collects the productId strings from all products in the list. */
    public static List<String> toProductIds(List<Product> list) {
        // The list order is kept, and a null id is copied as null.
        Vector<String> result = new Vector<String>();
        for (int i = 0; i < list.size(); i++) { result.add(list.get(i).productId); }
        return result;
    }


    /** True for ids with the configured prefix or made of eight letters and digits. */
    public static boolean isSubscriptionId(String productId) {
        // The character class is the union of A-Z, a-z and 0-9, and matches needs the whole
        // string, so only exactly eight ASCII letters or digits pass. Ab3dEf9Z passes; Ab3dEf9 and
        // Ab3d-f9Z do not.
        return productId.startsWith(AppConfig.instance.couponPrefix) || productId.matches("([[A-Z][a-z][0-9]]){8}");
    }

    public static boolean isProbeId(String productId) { return productId.startsWith("probeAbo."); }

    /**
     * A null id is not free.
     */
    private static boolean isFreeId(String productId) { return productId == null ? false : productId.startsWith(AppConfig.instance.storeId); }

    /** Subscription period. */
    public final int getPeriod() { return period; }

    public final void readFrom(DataInput input) throws Throwable {
        // Only version 1 is accepted, and the fields must be read in the order write puts them.
        if (input.readInt() != 1) { throw DataCache.OLD_VERSION_ERROR; }

        // The stored int is an index into PeriodKind.all(); an index outside the array throws.
        periodType = PeriodKind.all()[input.readInt()];
        period = input.readInt();
        available = input.readInt();
        trial = input.readBoolean();

        productId = input.readUTF();
        sapId = input.readUTF();

        label = input.readUTF();
        // The sentinel is turned back into a null label.
        if (label.equals("nUlL")) { label = null; }

        ticket = input.readUTF();
    }

    @Override public final void write(DataOutput output) throws IOException {
        output.writeInt(1);
        output.writeInt(periodType - 1);
        output.writeInt(period);
        output.writeInt(available);
        output.writeBoolean(trial);

        output.writeUTF(productId);
        output.writeUTF(sapId);

        // writeUTF cannot take null, so a null label is written as the sentinel that readFrom
        // turns back into null.
        output.writeUTF(label == null ? "nUlL" : label);
        output.writeUTF(ticket);
    }

    public final ProductGroup getAccount() { return account; }

    public final void setTicket(String ticket) { this.ticket = ticket; }

    public final boolean isAvailable() { return available > 0; }

    public final boolean isProbe() {
        // Makes the same test as isFreeId: true for ids starting with the configured store id.
        return isFreeId(productId);
    }

    public final boolean isTrial() { return trial; }

    public final String getProductId() {
        return productId;
    }

    public final String getLabel() {
        // Only the label is rebuilt, from the current session strings; periodType and trial stay
        // as they were. In the default case, a probe id with a probe period of 0 or less keeps its
        // old label, and a store id with a positive period gets the days label.
        if (forceRefresh) {
            QUOTA: switch (period) {
                case 1:
                    label = AppConfig.session.singleIssueLabel;
                    break QUOTA;

                case 30:
                    label = String.format(AppConfig.session.oneMonthFormat, 1);
                    break QUOTA;

                case 60:
                    label = String.format(AppConfig.session.monthsFormat, 2);
                    break QUOTA;

                case 90:
                    label = String.format(AppConfig.session.monthsFormat, 3);
                    break QUOTA;

                case 180:
                    label = String.format(AppConfig.session.monthsFormat, 6);
                    break QUOTA;

                case 365:
                    label = String.format(AppConfig.session.oneYearFormat, 1);
                    break QUOTA;

                default:
                    if (productId.startsWith("probeAbo.")) {
                        int pa = account.getProperties().getProbePeriod();
                        if (pa == 1) {
                            label = String.format(AppConfig.session.probeSingularFormat, 1);
                        } else if (pa > 0) {
                            label = String.format(AppConfig.session.probePluralFormat, pa);
                        }
                    } else if (period > 0) {
                        label = String.format(AppConfig.session.daysFormat, period);
                    } else {
                        label = null;
                    }
            }
        }
        return label;
    }

    public final String getTicket() { return ticket; }

    public final int getPeriodType() {
        return periodType;
    }

    @Override
    public String toString() {
        // Gives Object's default form of class name and hash code.
        return super.toString();
    }
}
