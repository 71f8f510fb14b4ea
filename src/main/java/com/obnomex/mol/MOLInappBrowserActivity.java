/*
 * An activity for the in-app browser that reports its start and stop to Tracker after the base
 * class has handled them.
 */
package com.obnomex.mol;

import com.obnomex.p4p.InappBrowserActivity;

public class MOLInappBrowserActivity extends InappBrowserActivity {

   @Override
   protected void onStart() {
      super.onStart();
      Tracker.activityStarted(this);
   }

   @Override
   protected void onStop() {
      super.onStop();
      Tracker.activityStopped(this);
   }
}
