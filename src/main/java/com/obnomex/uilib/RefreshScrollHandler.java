/*
 * Animates a RefreshableListView's header toward a target offset by posting a chain of messages to
 * the list's scrollHandler. A what of 0 targets headerOffsetLimit, and any other value targets 0.
 * arg1 carries the offset to apply next.
 */
package com.obnomex.uilib;

import android.os.Handler;
import android.os.Message;

final class RefreshScrollHandler extends Handler {
    final RefreshableListView owner;

    RefreshScrollHandler(RefreshableListView refreshableListView) {
        owner = refreshableListView;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        int target = 0;
        switch (msg.what) {
        case 0:
            target = owner.headerOffsetLimit;
            break;
        case 1:
            target = 0;
            break;
        default:
            target = 0;
        }
        // An offset equal to the target is still applied. The chain ends only at the first offset
        // below the target, so an arg1 that starts below the target applies nothing.
        if (msg.arg1 >= target) {
            owner.setHeaderOffset(msg.arg1);
        } else {
            return;
        }

        // step a tenth of the remaining distance, at least one
        int distLeft = (msg.arg1 - target) / 10;
        if (distLeft == 0) {
            owner.scrollHandler.sendMessage(owner.scrollHandler.obtainMessage(msg.what, msg.arg1 - 1,
                    0));
        } else {
            owner.scrollHandler.sendMessage(owner.scrollHandler.obtainMessage(msg.what, msg.arg1
                    - distLeft, 0));
        }
    }
}
