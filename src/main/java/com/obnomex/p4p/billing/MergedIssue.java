/*
 * Builds one issue from a catalog copy and a server copy, taking each part from whichever side is
 * newer and flagging which kinds of difference were found.
 */
package com.obnomex.p4p.billing;

public final class MergedIssue extends Issue {

    protected boolean datesDiffer = false, changedFlag = false, updatesDiffer = false, changed = false;

    /**
     * Wraps a single issue with no comparison, so all flags stay false.
     */
    public MergedIssue(Issue i1){
        this.copyFrom(i1);
    }

    public MergedIssue(Issue catalog, Issue server) {
        // The base record comes from the side with the later pdfUpdate; on a tie the catalog copy
        // wins only if it has a release date string. E.g. catalog 2000 ms and server 1000 ms give
        // diff 1000, so the catalog is copied.
        long diff = catalog.pdfUpdate.getTime() - server.pdfUpdate.getTime();
        if (diff != 0) {
            changed = true;
            datesDiffer = true;
            if (diff > 0) {
                copyFrom(catalog);
            } else {
                copyFrom(server);
            }
        } else if (catalog.releaseDateFull != null) {
            copyFrom(catalog);
        } else {
            copyFrom(server);
        }

        // The media stamps are reconciled separately afterwards, so they may come from the other
        // side than the base record.
        diff = catalog.mediaJsonUpdate.getTime() - server.mediaJsonUpdate.getTime();
        if (diff != 0) {
            // set media json to the newest
            changed = true;
            updatesDiffer = true;
            if (diff > 0) {
                mediaJsonUpdate = catalog.mediaJsonUpdate;
            } else {
                mediaJsonUpdate = server.mediaJsonUpdate;
            }
        }

        diff = catalog.mediaUpdate.getTime() - server.mediaUpdate.getTime();
        if (diff != 0) {
            // set media update and size to the newest
            changed = true;
            updatesDiffer = true;
            if (diff > 0) {
                mediaUpdate = catalog.mediaUpdate;
                mediaSize = catalog.mediaSize;
            } else {
                mediaUpdate = server.mediaUpdate;
                mediaSize = server.mediaSize;
            }
        }
    }

    public final boolean isChanged() {
        return changed;
    }

    /**
     * Flags are set only by the merge constructor, so after this isChanged stays false.
     */
    public final void resetChanges() {
        changed = false;
        datesDiffer = false;
        changedFlag = false;
        updatesDiffer = false;
    }

}
