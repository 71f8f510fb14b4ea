/*
 * Keeps a billing account's issue transactions in memory and persists them as numbered blocks of a
 * BlockStore, together with consumed ids, hidden ids and pending downloads. ensureLoaded must run
 * first, because it creates the transaction vector that load, addTransaction and the merge methods
 * read. The mutators keep activeIds in step with the vector and empty groupCache.
 * removeTransaction, removeAll and delete call save, while addTransaction leaves saving to the
 * caller. The mergeIssues overloads build MergedIssue lists in one of two ways: by pairing given
 * issues with stored ones of the same id through mergeTransactions, or by sorting and pairing
 * neighbours through groupTransactions.
 */
package com.obnomex.p4p.billing;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.util.BlockStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Blocks 1 to 4 hold the transactions, consumed ids, hidden ids and pending downloads, in that
 * order. Each block is an int count followed by that many entries, and load and save must agree on
 * this numbering and layout. Most methods lock on this instance, but markUnhidden, setHidden and
 * clearHidden do not.
 */
public final class BillingStore extends BlockStore {

    /** Stored transactions, newest release first; null until loaded. */
    private Vector<Issue> transactions = null;

    /** Ids of the stored transactions. */
    private HashSet<Integer> activeIds = new HashSet<Integer>();

    /** Consumed transaction ids, persisted with the store. */
    private HashSet<Integer> consumedIds = new HashSet<Integer>();

    /** Ids left out of the filtered lists. */
    private HashSet<Integer> hiddenIds = new HashSet<Integer>();

    /** Pending downloads. */
    private ArrayList<Download> pendingList = new ArrayList<Download>();

    /* Cached grouped transactions, stored under key -1. */
    private Hashtable<Integer, List<MergedIssue>> groupCache = new Hashtable<Integer, List<MergedIssue>>();

    public BillingStore(String name, byte[] initial) { super(name, initial); }

    /** Sorts the transactions and pairs neighbours with the same id. */
    private static List<MergedIssue> groupTransactions(List<Issue> issues) {
        // Pairs are only found between adjacent entries, so this relies on Issue.idComparator
        // placing equal ids next to each other. The caller's list is reordered in place.
        Collections.sort(issues, Issue.idComparator);

        Vector<MergedIssue> result = new Vector<MergedIssue>();
        Iterator<Issue> iter = issues.iterator();

        // Empty input gives an empty list.
        if (iter.hasNext()) {
            Issue first = iter.next();

            while (iter.hasNext()) {
                Issue second = iter.next();

                // Example with ids 3,3,5,7,7,7: the two 3s are paired and first moves to 5. Since
                // 5 differs from 7, it is added alone and first becomes the first 7, which then
                // pairs with the second 7. The third 7 is added alone after the loop, so the
                // result is (3,3),(5),(7,7),(7) and no group holds more than two issues.
                if (first.getIssueId() == second.getIssueId()) {
                    result.add(new MergedIssue(first, second));
                    // After a pair, the next unread issue starts a new pair attempt. Null means
                    // the input ended exactly on a pair, so nothing is left over to add after the
                    // loop.
                    first = iter.hasNext() ? iter.next() : null;
                } else {
                    result.add(new MergedIssue(first));
                    first = second;
                }
            }

            if (first != null) { result.add(new MergedIssue(first)); }
        }

        return result;
    }

    /**
     * Returns the given issues in their order, each paired with the stored issue of the same id if
     * there is one, followed by the stored issues that nothing claimed. Every matched entry is
     * removed from the passed SparseArray.
     */
    private static List<MergedIssue> mergeTransactions(List<Issue> sparse, SparseArray<Issue> issues) {
        ArrayList<MergedIssue> result = new ArrayList<MergedIssue>(sparse.size());

        // Pair each element with the stored issue of the same id.
        for(int i = 0; i < sparse.size(); i++) {
            Issue first = sparse.get(i);
            // Example: given ids 4 and 9, and stored ids 2, 4 and 7. Issue 4 is paired with stored
            // 4 and 9 stays alone, then stored 2 and 7 are appended as single entries.
            Issue second = issues.get(first.getIssueId());

            result.add(second == null ? new MergedIssue(first) : new MergedIssue(first, second));
            // Removing the match keeps it out of the leftovers. A second given issue with the same
            // id then finds nothing and stays single.
            if (second != null) { issues.remove(second.getIssueId()); }
        }

        if (issues.size() > 0) {
            // Several leftovers are wrapped and sorted with Issue.idComparator; a single one needs
            // no sorting.
            if (issues.size() > 1) {
                ArrayList transactions = new ArrayList(issues.size());
                for(int i = 0; i < issues.size(); i++) { transactions.add(new MergedIssue(issues.valueAt(i))); }

                Collections.sort(transactions, Issue.idComparator);
                result.addAll(transactions);
            }
            else {
                result.add(new MergedIssue(issues.valueAt(0)));
            }
        }

        return result;
    }

    /** Issue is among the stored transactions. */
    private synchronized boolean isActive(Issue issue) { return activeIds.contains(issue.getIssueId()); }

    /**
     * A match needs the issue's id as document id, its group id as place id, and a download that
     * is not yet done. The match gets the issue's remote url set before it is returned; null is
     * returned when nothing matches.
     */
    private synchronized Download findPending(Issue issue) {
        for (Iterator<Download> iter = pendingList.iterator(); iter.hasNext();) {
            Download each = iter.next();

            if (each.getDocumentId() == issue.getIssueId() && each.getPdfPlaceId() == issue.getGroupId() && each.isNotDownloaded()) {
                each.setRemoteUrl(issue);
                return each;
            }
        }

        return null;
    }

    /** Removes the downloads of this issue that are not pending. */
    private synchronized void dropPending(Issue transaction) {
        // Iterator.remove lets entries be dropped during the walk without a
        // ConcurrentModificationException. Downloads still pending for the issue are kept.
        for (Iterator<Download> iter = pendingList.iterator(); iter.hasNext();) {
            Download each = iter.next();

            if (each.matchesIssue(transaction) && !each.isPendingDownload()) {
                iter.remove();
            }
        }
    }

    /** Issue can be shown to the user. */
    private boolean isVisible(Issue doc) { return !hiddenIds.contains(doc.getIssueId()); }

    /** Adds or replaces the transaction and returns its position. */
    public final synchronized int addTransaction(Issue transaction, boolean replace) {
        // The cache is emptied even when the id is already stored and nothing is inserted.
        clearCache();

        int i = 0;
        // A known id returns its current position without moving it. With replace, the new object
        // overwrites the old one in place and keeps the old release-date slot.
        if (activeIds.contains(transaction.getIssueId())) {
            for (; i < transactions.size(); i++) {
                if (transactions.get(i).getIssueId() == transaction.getIssueId()) {
                    if (replace) { transactions.setElementAt(transaction, i); }
                    return i;
                }
            }
        }

        // Skips past every stored transaction released after the new one, which keeps the newest
        // first; equal dates go before existing ones. Example: with May, March and January stored,
        // a new April is before May but not before March, so it is inserted at index 1.
        for (; i < transactions.size() && transaction.getReleaseDate().before(transactions.get(i).getReleaseDate()); i++);
        transactions.insertElementAt(transaction, i);

        activeIds.add(transaction.getIssueId());
        // Adding an unknown id also removes it from the hidden set. Nothing is saved here.
        markUnhidden(transaction, true);

        return i;
    }

    /** Returns the stored transaction with this id, or null. */
    public final synchronized Issue findTransaction(int docId) {
        // The activeIds lookup avoids the linear scan for unknown ids.
        if (activeIds.contains(docId)) {
            for (int i = 0; i < this.transactions.size(); i++) {
                if (this.transactions.get(i).getIssueId() == docId) { return transactions.get(i); }
            }
        }

        return null;
    }

    /** Returns an empty or existing download for this transaction. */
    public final synchronized Download getOrCreatePending(Issue issue, String[] targets) {
        // A new download is appended to pendingList and is only persisted on the next save.
        Download pending = findPending(issue);
        if (pending == null) {
            pendingList.add(pending = new Download(issue, targets));
        }

        return pending;
    }

    /** Merges the visible stored transactions with the given ones, optionally filtered. */
    public final synchronized List<MergedIssue> mergeIssues(ProductGroup account, List<Issue> sparse, boolean allowHidden, Selector mod) {
        // Stored issues are keyed by id, so when several share an id only the last in the vector
        // survives; given issues keep their order and duplicates. Hidden ids are dropped from both
        // sides, and when mod is set it must also accept the issue.
        SparseArray<Issue> issues = new SparseArray<Issue>();
        List<Issue> sparseElements = new ArrayList<Issue>();

        if (mod == null) {
            for (Issue doc : transactions) { if (isVisible(doc)) { issues.put(doc.getIssueId(), doc); } }
            for (Issue doc : sparse) { if (isVisible(doc)) { sparseElements.add(doc); } }
        }
        else {
            for (Issue doc : transactions) { if (isVisible(doc) && mod.accepts(doc)) issues.put(doc.getIssueId(), doc); }
            for (Issue doc : sparse) { if (isVisible(doc) && mod.accepts(doc)) sparseElements.add(doc); }
        }

        return mergeTransactions(sparseElements, issues);
    }

    /** Groups the stored and the given transactions by id and caches the result. */
    public final synchronized List<MergedIssue> mergeIssues(List<Issue> sparse, boolean allowHidden, Selector mod) {
        if (groupCache.contains(-1)) {
            return groupCache.get(-1);
        }

        // Unlike the other overload, this one does not filter hidden ids. Copying into a new
        // vector keeps groupTransactions' sort from reordering the caller's lists.
        Vector<Issue> issues = new Vector<Issue>();
        if (mod == null) {
            issues.addAll(transactions);
            issues.addAll(sparse);
        }
        else {
            for (Issue doc : transactions) { if (mod.accepts(doc)) issues.add(doc); }
            for (Issue doc : sparse) { if (mod.accepts(doc)) { issues.add(doc); } }
        }

        // Group the stored transactions with the given ones.
        List<MergedIssue> result = groupTransactions(issues);
        // The grouped list is stored under key -1. clearCache, which addTransaction and the
        // removals call, empties the table.
        groupCache.put(-1, result);

        return result;
    }

    /** Returns the transaction merged with the stored one of the same id. */
    public final synchronized MergedIssue resolve(Issue transaction) {
        // Null gives null and an unknown id gives a single entry. Otherwise the given transaction
        // comes first and the stored one second.
        if (transaction == null) { return null; }

        Issue primary = findTransaction(transaction.getIssueId());
        if (primary == null) { return new MergedIssue(transaction); }

        return new MergedIssue(transaction, primary);
    }

    /** Removes the issue from the hidden ids. */
    public final void markUnhidden(Issue issues, boolean allowRemove) {
        hiddenIds.remove(issues.getIssueId());
    }

    /** Unhides the issues when marked is true, hides them otherwise. */
    public final void setHidden(Collection<Issue> issues, boolean marked) {
        for (Issue each : issues) {
            // True removes each id from hiddenIds and false adds it; nothing is saved here.
            if (marked) { hiddenIds.remove(each.getIssueId()); }
            else { hiddenIds.add(each.getIssueId()); }
        }
    }

    /** Clears the hidden ids and saves when there were any. */
    public final void clearHidden(boolean async) {
        // Saving is skipped when the set was already empty.
        boolean save = !hiddenIds.isEmpty();
        hiddenIds.clear();

        if (save) { save(); }
    }

    /** Removes a single transaction. */
    public final synchronized boolean removeTransaction(Issue issues) {
        // Unknown ids return false without saving. The id leaves activeIds and its non-pending
        // downloads are dropped before the vector is searched, and save runs only once the entry
        // is found.
        if (isActive(issues)) {
            dropPending(issues);
            clearCache();

            activeIds.remove(issues.getIssueId());
            for (int i = 0; i < transactions.size(); i++) {
                if (transactions.get(i).getIssueId() == issues.getIssueId()) {
                    transactions.removeElementAt(i);

                    save();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Hides the issues from the merged lists until the hidden ids are cleared, and saves; with
     * deleteFiles their downloaded files are deleted too.
     */
    public final synchronized boolean delete(Collection<Issue> issues, boolean deleteFiles) {
        // The issues stay in transactions and activeIds and are only hidden. The account overload
        // of mergeIssues skips them until clearHidden, or setHidden with true, unhides them.
        setHidden(issues, false);
        if (deleteFiles) {
            for (Issue each : issues) { App.createDownload(each).delete(); }
        }

        return save();
    }

    /** Removes a list of transactions and saves. */
    public final synchronized boolean removeAll(Collection<Issue> issues) {
        // Empty input returns false and does not save.
        if (issues.isEmpty()) { return false; }
        clearCache();

        for (Issue each : issues) {
            activeIds.remove(each.getIssueId());
            // Only the first stored entry with each id is removed.
            for (Iterator<Issue> iter = transactions.iterator(); iter.hasNext();) {
                if (iter.next().getIssueId() == each.getIssueId()) {
                    iter.remove(); break;
                }
            }

            dropPending(each);
        }

        // One save covers the whole batch, and its result is returned.
        return save();
    }

    @Override public final synchronized boolean load() {
        // This needs transactions to be non-null, which ensureLoaded arranges before calling. Each
        // block is read in its own try, so a missing or corrupt block leaves its collection with
        // whatever was read before the failure, and the remaining blocks are still read.
        if (super.load()) {
            clearCache();

            transactions.clear();
            consumedIds.clear();
            pendingList.clear();

            // Read the pending downloads.
            try {
                byte[] barray = getBlock(4);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(barray));
                int pendings = input.readInt();

                for (int i = 0; i < pendings; i++) {
                    Download each = new Download(input);
                    pendingList.add(each);
                }
            }
            catch (Throwable ex) {   }

            // Read the consumed ids.
            try {
                byte[] barray = getBlock(2);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(barray));

                int count = input.readInt();
                for (int i = 0; i < count; i++) {
                    int id = input.readInt();
                    consumedIds.add(id);
                }
            }
            catch (Throwable ex) {   }

            // Read the hidden ids.
            try {
                byte[] barray = getBlock(3);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(barray));

                int count = input.readInt();
                for (int i = 0; i < count; i++) {
                    int id = input.readInt();
                    hiddenIds.add(id);
                }
            }
            catch (Throwable ex) {   }


            byte[] barray = getBlock(1);
            // A store without a transaction block still counts as a successful load.
            if (barray == null) { return true; }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(barray));
            try {
                // A failure while reading transactions returns false and keeps the entries read so
                // far.
                int count = input.readInt();
                for (int i = 0; i < count; i++) {
                    Issue doc = Issue.read(input);

                    transactions.add(doc);
                    activeIds.add(doc.getIssueId());
                }

                return true;
            }
            catch (Throwable ex) {   }
        }

        return false;
    }

    /**
     * Failures in blocks 4, 2 and 3 are ignored. A failure writing block 1 returns false before
     * BlockStore's own save runs.
     */
    @Override public final synchronized boolean save() {
        // Write the pending downloads.
        try {
            ByteArrayOutputStream barray = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(barray);
            output.writeInt(pendingList.size());

            for (Download each : pendingList) {
                if (!each.isDone()) { each.write(output); }
            }

            putBlock(4, barray.toByteArray());
        }
        catch (Throwable ex) {   }

        // Write the consumed ids.
        try {
            ByteArrayOutputStream barray = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(barray);
            output.writeInt(consumedIds.size());

            for (Integer docId : consumedIds) {
                output.writeInt(docId);
            }

            putBlock(2, barray.toByteArray());
        }
        catch (Throwable ex) {   }

        // Write the hidden ids.
        try {
            ByteArrayOutputStream barray = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(barray);
            output.writeInt(hiddenIds.size());

            for (Integer docId : hiddenIds) {
                output.writeInt(docId);
            }

            putBlock(3, barray.toByteArray());
        }
        catch (Throwable ex) {   }

        // Save the transactions now.
        try {
            ByteArrayOutputStream barray = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(barray);
            output.writeInt(transactions.size());

            for (int i = 0; i < transactions.size(); i++) {
                // Issue.read in load must read back exactly what writeSummary writes here.
                transactions.get(i).writeSummary(output);
            }

            putBlock(1, barray.toByteArray());
        }
        catch (Throwable ex) {
            return false;
        }

        return super.save();
    }

    public final synchronized void ensureLoaded() {
        // Only the first call loads. transactions stays non-null afterwards even if load fails, so
        // later calls do not retry.
        if (transactions == null) {
            transactions = new Vector<Issue>();
            load();
        }
    }

    /** Drops the cached groups. */
    public final synchronized void clearCache() {
        groupCache.clear();
    }

    public final synchronized List<Download> getPendingEntries() {
        // Returns a new list, so callers can change it without touching pendingList; the Download
        // objects themselves are shared.
        ArrayList<Download> result = new ArrayList<Download>();
        for (Download down : pendingList) {
            if (down.isPendingDownload()) {
                result.add(down);
            }
        }

        return result;
    }

}
