/*
 * Keeps all licence records in memory lists and persists them through BlockStore as six numbered
 * blocks, each holding a count followed by its entries. Purchase flows add records as unanswered,
 * getPendingRecords collects those, and the clear methods drop the answered ones while keeping the
 * pending ones. accepts combines the local checks with any registered tag providers, and
 * selectValues collects product ids the same way. Most methods lock on the store, load fills the
 * lists from the file, and changes reach the file only through save.
 */
package com.obnomex.p4p.billing;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.InitResult;
import com.obnomex.util.BlockStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

/**
 * Encrypted licence store. It holds the period licences (Subscription), the single issue
 * licences (PurchaseRecord), the pending print subscriptions (TimedRecord), the periods a store
 * session scheduled, and the issues downloaded under such a provisional right; as a Selector it
 * decides which issues are unlocked. Tag providers (licence checks, the app) add their own
 * decisions and values. Blocks from 10000 on hold the state of the licence checks.
 */
public final class SubscriptionStore extends BlockStore implements Selector {

	/**
	 * A fixed 24-hour day; daysBetween rounds, so a daylight saving shift of one hour still gives
	 * whole days.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/** Period licences; a Subscription removes itself when the service finds it not premium. */
	public final Vector<Subscription> periodEntries = new Vector<Subscription>();

	/** Ids of the issues unlocked by a single issue licence. */
	public final HashSet<Integer> licenseIds = new HashSet<Integer>();

	/** Single issue licences. */
	private final Vector<PurchaseRecord> idEntries = new Vector<PurchaseRecord>();

	/** Periods scheduled by the store session, not yet confirmed by the service. */
	private final Vector<Subscription> tempEntries = new Vector<Subscription>();

	/** Issues downloaded while provisionally entitled; they stay open until the next sync. */
	private final HashSet<Integer> exemptIds = new HashSet<Integer>();

	/** Pending print subscriptions ("PrintAbo." keys). */
	private final ArrayList<TimedRecord> pendingEntries = new ArrayList<TimedRecord>();

	/** Further selectors asked by accepts and getValues. */
	private final Vector<Selector> tagProviders = new Vector<Selector>();

	/**
	 * The key goes to BlockStore unchanged; the lists stay empty until load is called.
	 */
	public SubscriptionStore(String filePath, byte[] key) {
		super(filePath, key);
	}

	/**
	 * Whole days from start to end, rounded; e.g. 1 March to 31 March gives 30.
	 */
	public static int daysBetween(Date start, Date end) {
		// Rounds instead of truncating: 30 days less one hour across a daylight saving change is
		// 29.96 days and still gives 30. An end before the start gives a negative count.
		return (int) Math.round((end.getTime() - start.getTime()) / (double) DAY_MILLIS);
	}

	/**
	 * The licence period bought at the given date: it starts at the issue's release when that is
	 * earlier, so the issue is covered, and ends the product's days after the date (the group's
	 * probe days for a probe product).
	 */
	public static Period computePeriod(Product product, Date date, Issue issue) {
		Date start = date;
		// Example: a purchase on 10 May for an issue released on 1 May, with a 30-day product,
		// gives 1 May to 9 June, because the end is counted from the purchase date, not from the
		// earlier start.
		if (issue != null && issue.getReleaseDate().before(date)) {
			start = issue.getReleaseDate();
		}
		int days = product.getPeriod();
		// A probe product ignores its own period and takes the probe days from the properties of
		// product.getAccount().
		if (product.getPeriodType() == PeriodKind.PROBE) {
			days = product.getAccount().getProperties().getProbePeriod();
		}
		// Calendar works in the default time zone, so adding days keeps the clock time across
		// daylight saving changes.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_YEAR, days);
		return new Period(start, cal.getTime());
	}

	/** The record with this key in the given list, or null. */
	public static TimedRecord findPendingByTag(String tag, List<TimedRecord> records) {
		// A linear scan where the first match wins. Records with a null key never match, and a
		// null tag finds nothing. It is not synchronized itself; findPending calls it under the
		// store lock.
		for (TimedRecord r : records) {
			if (r.key != null && r.key.equals(tag)) {
				return r;
			}
		}
		return null;
	}

	private static boolean coversGroup(BillingRecord r, ProductGroup group) {
		// A record matches the group itself or the group's root, so a licence stored under a root
		// id covers every group below it; a null group matches nothing.
		return group != null && (r.id == group.getId() || r.id == group.getRootId());
	}

	private static String groupName(ProductGroup group) {
		// A missing name becomes the empty string, so the keys of these records are never null.
		return group.getName() == null ? "" : group.getName();
	}

	// ----- selectors

	public final synchronized void addTagProvider(Selector selector) {
		// Duplicates are ignored, so a provider is asked at most once per accepts or getValues
		// call.
		if (!tagProviders.contains(selector)) {
			tagProviders.add(selector);
		}
	}

	public final synchronized void removeTagProvider(Selector selector) {
		tagProviders.remove(selector);
	}

	public final synchronized void clearTagProviders() {
		tagProviders.clear();
	}

	/**
	 * An issue is unlocked when it is free (its main product has the store's free prefix), by a
	 * single issue licence or download exemption, a period licence of its group, a provisional
	 * period, a pending print subscription of its group, or a tag provider.
	 */
	@Override
	public final boolean accepts(Issue issue) {
		// Periods are matched on the issue's release date, while pending print subscriptions are
		// matched on the current server date.
		if (isFree(issue) || hasLicense(issue) || hasGroupLicense(issue.getCatalog(), issue.getReleaseDate())
				|| isTemporarilyEntitled(issue) || isPending(issue.getCatalog(), DeviceSettings.getServerDate())) {
			return true;
		}
		// Providers are asked on a copy and without the store lock, so a provider may call back
		// into the store or change the provider list while it is being asked.
		for (Selector s : providers(null)) {
			if (s.accepts(issue)) {
				return true;
			}
		}
		return false;
	}

	/** Product ids of the records covering the issue, then the values of every tag provider. */
	@Override
	public final String[] getValues(Issue issue) {
		return selectValues(issue, null);
	}

	/**
	 * Like getValues, without asking the given selector (which may be the caller itself).
	 */
	public final String[] selectValues(Issue issue, Selector exclude) {
		// The LinkedHashSet drops repeated ids and keeps first-seen order: the free product, then
		// single issue licences, then periods, then providers.
		LinkedHashSet<String> values = new LinkedHashSet<String>();
		if (isFree(issue)) {
			// isFree has just shown that the main product is not null.
			values.add(mainProductOf(issue).getProductId());
		}
		// Only the record scan holds the lock; providers are asked after it is released.
		synchronized (this) {
			for (PurchaseRecord r : idEntries) {
				// The issue id must also be in licenseIds, which is kept alongside idEntries and
				// persisted separately.
				if (r.count == issue.getIssueId() && r.productId != null && licenseIds.contains(r.count)) {
					values.add(r.productId);
				}
			}
			for (Subscription s : periodEntries) {
				if (coversGroup(s, issue.getCatalog()) && s.isActiveOn(issue.getReleaseDate()) && s.productId != null) {
					values.add(s.productId);
				}
			}
		}
		// Provider values may repeat ids found earlier; the set drops those.
		for (Selector s : providers(exclude)) {
			String[] more = s.getValues(issue);
			if (more != null) {
				for (String v : more) {
					values.add(v);
				}
			}
		}
		return values.toArray(new String[values.size()]);
	}

	/** The issue's main product is a free one. */
	private static boolean isFree(Issue issue) {
		Product p = mainProductOf(issue);
		// All three conditions must hold; a product missing from both the issue and the current
		// catalog makes the issue not free.
		return p != null && p.isAvailable() && p.isProbe();
	}

	/**
	 * The issue's main product; an archived issue, read back without its products, has that of
	 * its copy in the current catalog (null if the catalog no longer lists it).
	 */
	private static Product mainProductOf(Issue issue) {
		Product p = issue.getMainProduct();
		// The fallback needs a published state with a catalog. Before that, an archived issue has
		// no product and so is never free.
		InitResult state = App.getInstance().getState();
		if (p == null && state != null && state.getPlacesJson() != null) {
			Issue listed = state.getPlacesJson().getDocumentById(issue.getIssueId());
			p = listed == null ? null : listed.getMainProduct();
		}
		return p;
	}

	private synchronized List<Selector> providers(Selector exclude) {
		// A snapshot taken under the lock. Removing a null or unregistered selector leaves the
		// copy unchanged.
		ArrayList<Selector> list = new ArrayList<Selector>(tagProviders);
		list.remove(exclude);
		return list;
	}

	// ----- queries

	/** A single issue licence, or a download made under a provisional right. */
	public final synchronized boolean hasLicense(Issue issue) {
		// Both sets hold issue ids. Exemptions are kept apart, so clearExempt can drop them
		// without touching bought licences.
		return licenseIds.contains(issue.getIssueId()) || exemptIds.contains(issue.getIssueId());
	}

	/** A period licence of the group (or its root group) active on the date. */
	public final synchronized boolean hasGroupLicense(ProductGroup group, Date date) {
		// One active matching period is enough, and unanswered records count too, because applied
		// is not checked.
		for (Subscription s : periodEntries) {
			if (coversGroup(s, group) && s.isActiveOn(date)) {
				return true;
			}
		}
		return false;
	}

	/** A period or single issue record of this product id exists. */
	public final synchronized boolean hasKey(String productId) {
		for (Subscription s : periodEntries) {
			// The comparison ignores case. A null productId argument throws, while records with a
			// null id simply don't match. Pending print subscriptions and provisional periods are
			// not searched.
			if (productId.equalsIgnoreCase(s.productId)) {
				return true;
			}
		}
		for (PurchaseRecord r : idEntries) {
			if (productId.equalsIgnoreCase(r.productId)) {
				return true;
			}
		}
		return false;
	}

	/** A period scheduled by the store session, not yet confirmed, covers the issue. */
	public final synchronized boolean isTemporarilyEntitled(Issue issue) {
		// Uses the same group and release date rule as hasGroupLicense, on the provisional list.
		for (Subscription s : tempEntries) {
			if (coversGroup(s, issue.getCatalog()) && s.isActiveOn(issue.getReleaseDate())) {
				return true;
			}
		}
		return false;
	}

	/** A pending print subscription of the group lies within its window at the date. */
	public final synchronized boolean isPending(ProductGroup group, Date date) {
		for (TimedRecord r : pendingEntries) {
			// Answered and unanswered records alike count while they are inside their window.
			if (coversGroup(r, group) && r.isWithinWindow(date)) {
				return true;
			}
		}
		return false;
	}

	/** The issue is in the archive (downloaded) and unlocked. */
	public final boolean isDownloaded(Issue issue) {
		// Not synchronized itself; an archived issue that has lost its licence reports false.
		return App.getInstance().getArchive().findTransaction(issue.getIssueId()) != null && accepts(issue);
	}

	// ----- entries

	/** Keeps the issue open after a download made under a provisional right. */
	public final synchronized void addPurchased(Issue issue) {
		// Saves only when the id is new, so repeated downloads of the same issue don't rewrite the
		// file.
		if (exemptIds.add(issue.getIssueId())) {
			save();
		}
	}

	/** Adds a single issue licence to be validated by the service. */
	public final synchronized PurchaseRecord addIdEntry(Issue issue, Product product, String transaction, String context, String priceLabel, String receipt, String signature) {
		// The purchase date is the server date. The record starts unanswered and is not saved
		// here, unlike in saveIdEntry, so the caller must call save.
		PurchaseRecord r = new PurchaseRecord(issue.getGroupId(), issue.getIssueId(), DeviceSettings.getServerDate(), groupName(issue.getCatalog()), priceLabel, context, product.getProductId(), transaction, receipt);
		// The signature is not a constructor argument, so it is set afterwards, before the record
		// is stored.
		r.signature = signature;
		putIdEntry(r);
		return r;
	}

	/** Stores a single issue licence the service already knows (restored), and saves. */
	public final synchronized void saveIdEntry(Issue issue, Product product, String transaction, String context, String priceLabel) {
		PurchaseRecord r = new PurchaseRecord(issue.getGroupId(), issue.getIssueId(), DeviceSettings.getServerDate(), groupName(issue.getCatalog()), priceLabel, context, product.getProductId(), transaction, null);
		// Marked applied at once, so getPendingRecords never returns it; its receipt is null.
		r.applied = true;
		putIdEntry(r);
		save();
	}

	/** Adds a single issue licence the service listed for an issue not in the catalog yet. */
	public final synchronized void addPendingIssueEntry(ProductGroup group, int issueId, Date date, String productId, String transaction, String context, String priceLabel) {
		// Takes the group and date directly, since there is no Issue object; the record is left
		// unanswered and is not saved.
		putIdEntry(new PurchaseRecord(group.getId(), issueId, date, groupName(group), priceLabel, context, productId, transaction, null));
	}

	/** A new record replaces one of the same issue and product. */
	private void putIdEntry(PurchaseRecord r) {
		// Runs under the caller's lock. Example: buying product X for the same issue twice leaves
		// one record; a record with a null product id replaces nothing and is always added.
		for (Iterator<PurchaseRecord> it = idEntries.iterator(); it.hasNext();) {
			PurchaseRecord old = it.next();
			if (old.count == r.count && r.productId != null && r.productId.equalsIgnoreCase(old.productId)) {
				it.remove();
			}
		}
		idEntries.add(r);
		// The issue id is added even when a record is replaced, which is harmless for a set;
		// nothing here removes it.
		licenseIds.add(r.count);
	}

	/** Adds a period licence to be validated by the service. */
	public final synchronized Subscription addPeriodEntry(ProductGroup group, Product product, Date start, Date end, String transaction, String context, String priceLabel, String receipt, String signature) {
		// The length is the product's period, not one worked out from start and end. Not saved
		// here.
		Subscription s = new Subscription(group.getId(), groupName(group), product.getPeriod(), start, end, priceLabel, product.getProductId(), transaction, context, receipt);
		s.signature = signature;
		// No duplicate check, unlike putIdEntry, so adding the same purchase twice keeps two
		// records.
		periodEntries.add(s);
		return s;
	}

	/** Stores a period licence the service already knows (restored), and saves. */
	public final synchronized void savePeriodEntry(ProductGroup group, Product product, Date start, Date end, String transaction, String context, String priceLabel) {
		Subscription s = new Subscription(group.getId(), groupName(group), product.getPeriod(), start, end, priceLabel, product.getProductId(), transaction, context, null);
		s.applied = true;
		periodEntries.add(s);
		save();
	}

	/** Stores a period the store session scheduled; it counts until the next sync. */
	public final synchronized void addAboPeriod(ProductGroup group, Date start, Date end, String transaction) {
		// Here the length is derived from the dates, e.g. 1 to 31 March gives 30. Label, product
		// id, context and receipt are null.
		Subscription s = new Subscription(group.getId(), groupName(group), daysBetween(start, end), start, end, null, null, transaction, null, null);
		// Kept apart from periodEntries, so clearPeriodEntries leaves it in place and only
		// clearTemp or load removes it.
		tempEntries.add(s);
		save();
	}

	/** Adds a pending print subscription of the group (key "PrintAbo.code.detail.groupId"). */
	public final synchronized TimedRecord addPendingEntry(ProductGroup group, String code, String detail, Date date) {
		TimedRecord r = new TimedRecord(group.getId(), 0, code, detail, date);
		// The product id repeats the key, so the record is reported like the others; load sets it
		// the same way after reading.
		r.productId = r.key;
		// Not saved here.
		pendingEntries.add(r);
		return r;
	}

	/** The pending print subscription with this key, or null. */
	public final synchronized TimedRecord findPending(String tag) {
		return findPendingByTag(tag, pendingEntries);
	}

	/** The live list of pending print subscriptions. */
	public final List<TimedRecord> getPendingEntries() {
		// Returns the list itself without the lock, so a caller iterating it should synchronize on
		// the store to avoid a ConcurrentModificationException.
		return pendingEntries;
	}

	public final synchronized void clearPending() {
		// Not saved; a later save writes an empty block 3.
		pendingEntries.clear();
	}

	/**
	 * Drops the pending print subscriptions whose group the state's catalog no longer has; an
	 * answered one past its time limit becomes pending again, so it is checked anew.
	 */
	public final synchronized void refreshPending(InitResult state) {
		// Without a state or catalog nothing is removed, but expired answered records are still
		// reset.
		ProductCatalog catalog = state == null ? null : state.getPlacesJson();
		for (Iterator<TimedRecord> it = pendingEntries.iterator(); it.hasNext();) {
			TimedRecord r = it.next();
			if (catalog != null && catalog.getGroupById(r.id) == null) {
				it.remove();
			} else if (r.applied && r.isExpired()) {
				// Clearing applied puts the record back into getPendingRecords.
				r.applied = false;
			}
		}
	}

	/** The records the service has not answered for yet. */
	public final synchronized Vector<BillingRecord> getPendingRecords() {
		// A new vector on each call that holds the live records, in this order: periods, single
		// issues, print subscriptions. Provisional periods are never included.
		Vector<BillingRecord> result = new Vector<BillingRecord>();
		for (Subscription s : periodEntries) {
			if (!s.applied) result.add(s);
		}
		for (PurchaseRecord r : idEntries) {
			if (!r.applied) result.add(r);
		}
		for (TimedRecord r : pendingEntries) {
			if (!r.applied) result.add(r);
		}
		return result;
	}

	/** Drops the provisional periods. */
	public final synchronized void clearTemp() {
		// Not saved here, as with the other clear methods.
		tempEntries.clear();
	}

	/** Drops the download exemptions. */
	public final synchronized void clearExempt() {
		exemptIds.clear();
	}

	/** Drops the period licences the service has answered for; pending ones stay. */
	public final synchronized void clearPeriodEntries() {
		for (Iterator<Subscription> it = periodEntries.iterator(); it.hasNext();) {
			// Unanswered records stay, so a purchase still waiting for validation survives.
			if (it.next().applied) it.remove();
		}
	}

	/** Drops the single issue licences the service has answered for; pending ones stay. */
	public final synchronized void clearAll() {
		// licenseIds is rebuilt from the surviving pending records. Example: answered issue 3 and
		// pending issue 5 leave licenseIds as {5}; exemptIds is left untouched.
		licenseIds.clear();
		for (Iterator<PurchaseRecord> it = idEntries.iterator(); it.hasNext();) {
			PurchaseRecord r = it.next();
			if (r.applied) {
				it.remove();
			} else {
				licenseIds.add(r.count);
			}
		}
	}

	/** Forgets the download exemptions of deleted issues, and saves. */
	public final synchronized boolean removeAll(Collection<Issue> issues) {
		// Only exemptions are removed; single issue licences of those issues stay.
		for (Issue i : issues) {
			exemptIds.remove(i.getIssueId());
		}
		// Saves even when nothing changed and returns the result of save.
		return save();
	}

	/** Every period, single issue and pending record. */
	public final synchronized Collection<BillingRecord> getEntries() {
		// Provisional periods are left out. The list is a copy, but it shares the record objects.
		ArrayList<BillingRecord> result = new ArrayList<BillingRecord>(periodEntries);
		result.addAll(idEntries);
		result.addAll(pendingEntries);
		return result;
	}

	/**
	 * The records in force at the date: periods active on it, single issue licences still held
	 * and pending print subscriptions within their window.
	 */
	public final synchronized List<BillingRecord> entriesOn(Date date) {
		ArrayList<BillingRecord> result = new ArrayList<BillingRecord>();
		// Single issue licences don't depend on the date; they count while their issue id is in
		// licenseIds.
		for (Subscription s : periodEntries) {
			if (s.isActiveOn(date)) result.add(s);
		}
		for (PurchaseRecord r : idEntries) {
			if (licenseIds.contains(r.count)) result.add(r);
		}
		for (TimedRecord r : pendingEntries) {
			if (r.isWithinWindow(date)) result.add(r);
		}
		return result;
	}

	/**
	 * One line per record in force at the date: aboTemplate (group name, end date) for a period,
	 * trialTemplate instead for a probe period when given, singleTemplate (group name, purchase
	 * date) for a single issue; a template given as null leaves that kind out, and equal lines
	 * appear once.
	 */
	public final List<String> formatEntries(Date date, String aboTemplate, String singleTemplate, String trialTemplate, String datePattern) {
		// Not synchronized; entriesOn returns a copy, so formatting runs without the lock.
		SimpleDateFormat fmt = new SimpleDateFormat(datePattern);
		ArrayList<String> lines = new ArrayList<String>();
		// TimedRecords match neither branch below and give no line.
		for (BillingRecord r : entriesOn(date)) {
			String line = null;
			if (r instanceof Subscription && aboTemplate != null) {
				Subscription s = (Subscription) r;
				String end = s.getEndDate() == null ? "" : fmt.format(s.getEndDate());
				// Example: aboTemplate "%s until %s" with group "News" gives "News until" followed
				// by the formatted end date; a probe product id switches to trialTemplate.
				String tpl = trialTemplate != null && s.productId != null && Product.isProbeId(s.productId) ? trialTemplate : aboTemplate;
				line = String.format(tpl, r.key, end);
			} else if (r instanceof PurchaseRecord && singleTemplate != null) {
				// The purchase date must not be null here, because SimpleDateFormat.format throws
				// on null.
				line = String.format(singleTemplate, r.key, fmt.format(r.date));
			}
			// Equal lines are dropped keeping the first, so the order follows entriesOn.
			if (line != null && !lines.contains(line)) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Brings the records in line with a newly published state: group names come from its
	 * catalog, and pending print subscriptions are refreshed (refreshPending).
	 */
	public final synchronized void applyState(InitResult state) {
		ProductCatalog catalog = state == null ? null : state.getPlacesJson();
		if (catalog != null) {
			// getEntries is a copy, but its records are the live ones, so renaming them changes
			// the stored records. TimedRecords keep their key because it also serves as their
			// product id. Provisional periods are not renamed.
			for (BillingRecord r : getEntries()) {
				ProductGroup g = catalog.getGroupById(r.id);
				if (g != null && !(r instanceof TimedRecord)) {
					r.key = groupName(g);
				}
			}
		}
		// Runs even with a null state or catalog.
		refreshPending(state);
	}

	/** Applies the state and saves. */
	public final boolean save(InitResult state) {
		// applyState and save each take the lock on their own, so another thread may change the
		// lists between the two calls.
		applyState(state);
		return save();
	}

	// ----- persistence: 1 periods, 2 single issues, 3 pending, 4 provisional periods,
	// 5 download exemptions, 6 licensed issue ids

	@Override
	public final synchronized boolean load() {
		// If BlockStore cannot load, the lists keep their current contents and false is returned.
		if (!super.load()) {
			return false;
		}
		// Every list is cleared before reading so that a reload adds no duplicates.
		periodEntries.clear();
		idEntries.clear();
		pendingEntries.clear();
		tempEntries.clear();
		exemptIds.clear();
		licenseIds.clear();
		// Any error, such as truncated data or a bad record, returns false and keeps whatever was
		// read up to that point.
		try {
			DataInputStream in = stream(1);
			// A missing block counts as zero entries, so a file that lacks any block still loads,
			// with that list empty.
			for (int n = in == null ? 0 : in.readInt(); n > 0; n--) {
				periodEntries.add(new Subscription(in));
			}
			in = stream(2);
			for (int n = in == null ? 0 : in.readInt(); n > 0; n--) {
				idEntries.add(new PurchaseRecord(in));
			}
			in = stream(3);
			for (int n = in == null ? 0 : in.readInt(); n > 0; n--) {
				TimedRecord r = new TimedRecord(in);
				// The product id is set from the key, as in addPendingEntry.
				r.productId = r.key;
				pendingEntries.add(r);
			}
			in = stream(4);
			for (int n = in == null ? 0 : in.readInt(); n > 0; n--) {
				tempEntries.add(new Subscription(in));
			}
			in = stream(5);
			for (int n = in == null ? 0 : in.readInt(); n > 0; n--) {
				exemptIds.add(in.readInt());
			}
			in = stream(6);
			for (int n = in == null ? 0 : in.readInt(); n > 0; n--) {
				licenseIds.add(in.readInt());
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private DataInputStream stream(int block) {
		// Returns null for a block that is absent; each call wraps a fresh stream around the
		// block's bytes.
		byte[] data = getBlock(block);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	@Override
	public final synchronized boolean save() {
		// Each block is a count followed by its records, in the same order load reads them, so a
		// change on one side needs the same change on the other.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(periodEntries.size());
			for (Subscription s : periodEntries) s.writeTo(out);
			// Blocks are put one at a time; if a later block throws, false is returned without
			// super.save, and the blocks already put are not undone here.
			putBlock(1, bytes.toByteArray());

			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeInt(idEntries.size());
			for (PurchaseRecord r : idEntries) r.writeTo(out);
			putBlock(2, bytes.toByteArray());

			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeInt(pendingEntries.size());
			for (TimedRecord r : pendingEntries) r.writeTo(out);
			putBlock(3, bytes.toByteArray());

			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeInt(tempEntries.size());
			for (Subscription s : tempEntries) s.writeTo(out);
			putBlock(4, bytes.toByteArray());

			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeInt(exemptIds.size());
			// Set iteration order is arbitrary, and load does not depend on it.
			for (Integer id : exemptIds) out.writeInt(id);
			putBlock(5, bytes.toByteArray());

			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeInt(licenseIds.size());
			for (Integer id : licenseIds) out.writeInt(id);
			putBlock(6, bytes.toByteArray());
		} catch (Throwable t) {
			return false;
		}
		// BlockStore writes the store only after all six blocks are put.
		return super.save();
	}
}
