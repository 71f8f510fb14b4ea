/*
 * Adds nothing of its own to QueCoverFlow: both constructors pass straight through, so layouts can
 * name it as a separate type.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The kiosk's cover flow (kiosk_fragment layout).
 */
public class MOLQueCoverFlow extends QueCoverFlow {

    public MOLQueCoverFlow(Context context) {
        super(context);
    }

    public MOLQueCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
