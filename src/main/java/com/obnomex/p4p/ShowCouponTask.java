/*
 * A Runnable that puts one in-app message body into an alert with an OK button and then dispatches
 * the message. It does nothing when InAppMessages no longer reports the message as new when the
 * task runs.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.p4p.inappmsg.InappMessage;

/**
 * Shows a coupon message not read yet as an alert on the activity App holds and marks it as
 * read; the activity must not be null when this runs.
 */
final class ShowCouponTask implements Runnable {

	final App app;
	final InappMessage message;

	ShowCouponTask(App anApp, InappMessage aMessage) {
		this.app = anApp;
		this.message = aMessage;
	}

	@Override
	public final void run() {
		if (InAppMessages.getInstance().isNew(message)) {
			this.app.getActivity().showMessageAlert(null, message.getBody(), app.getString(android.R.string.ok), null);
			InAppMessages.getInstance().dispatch(null, message, false);
		}
	}
}
