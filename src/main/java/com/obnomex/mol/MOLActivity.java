/*
 * Main activity that opens an issue as a PDF view, composes a feedback email and adjusts startup
 * behavior. showIssue builds the PdfView, attaches tracking formats to its intent and, once the
 * view opens, starts MerkzettelService. sendFeedbackEmail gathers due license warnings and
 * subscription lines into the body of a SENDTO intent. onCreate locks phone-sized builds to
 * portrait.
 */
package com.obnomex.mol;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.obnomex.mol.xmlfeatures.MerkzettelService;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.billing.HelloMessages;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.LicenseCheck;
import com.obnomex.p4p.billing.SubscriptionStore;
import com.obnomex.pdf.PdfView;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;
import java.util.List;

public class MOLActivity extends P4PActivity {

	public MOLActivity() {
		super();
	}


	@Override
	public boolean showIssue(Issue clicked, int articleNr,
			boolean showDefaultArticle) {

		// always show PDF
		PdfView pdfView = createPdfView(clicked, articleNr, showDefaultArticle);
		if (pdfView == null) return false;
		pdfView.setDateLabel(MolBaseFragment.weekdayDateFormat.format(clicked.getReleaseDate()));

		// add tracking params

		boolean startActivityOk = false;

		// The tracking formats go into the view's intent before open() so that they travel with
		// it.
		pdfView.getIntent().putExtra("gaPdfTrackingFormat",
				Tracker.getPdfTrackingFormat(clicked));
		pdfView.getIntent().putExtra("gaArticleTrackingFormat",
				Tracker.getArticleTrackingFormat(clicked));

		// The transition and the MerkzettelService start happen only after a successful open;
		// otherwise false is returned.
		if (pdfView.open()) {
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			// merkzettel : start service
			MerkzettelService.startService(getApplicationContext());
			startActivityOk = true;
		}
		return startActivityOk;
	}


	public final boolean sendFeedbackEmail(String feedbackEmail) {
		// A bare address gets the mailto: scheme prepended, so Uri.parse yields a URI that
		// ACTION_SENDTO can route to an email app.
		if (!feedbackEmail.startsWith("mailto:")) {
			feedbackEmail = "mailto:" + feedbackEmail;
		}
		StringBuilder sb = new StringBuilder();
		List<Spanned> relevant = new ArrayList<Spanned>();

		String activeAboTemplate = this.getString(R.string.settActiveAboTemplate);
		String activeSingleIssueTemplate = this.getString(R.string.settActiveSingleIssueTemplate);
		SubscriptionStore subs = App.getInstance().getStorage();
		List<LicenseCheck> failedLicenseChecks = LicenseCheck.getDueChecks();
		// Each warning from a due license check is converted from HTML and added as one line of
		// the body, ahead of the subscription lines.
		if (failedLicenseChecks.size() > 0) {
			for (LicenseCheck check : failedLicenseChecks) {
				List<String> h = check.getWarnings();
				for (String warn : h) {
					Spanned s = Html.fromHtml(warn);
					relevant.add(s);
					sb.append(s);
					sb.append('\n');
				}
			} // end for due licenses
		}
		// Subscription entries are formatted against the server date using the active-subscription
		// and single-issue templates with dd.MM.yyyy dates, one line each.
		for (String s : subs.formatEntries(DeviceSettings.getInstance().getServerDate(),
				activeAboTemplate, activeSingleIssueTemplate, null,"dd.MM.yyyy")) {
			Spanned h = Html.fromHtml(s);
			relevant.add(h);
			sb.append(h);
			sb.append('\n');
		}

		String deviceName = DeviceSettings.getInstance().getDeviceIdLabel()
				+ (AppConfig.useLegacyPayment ? " / " + DeviceSettings.getInstance().getAccountId() : "");
		String msg = getResources().getText(R.string.feedbackMailBodyTemplate)
				.toString();
		// The arguments fill the body template's placeholders in this order: version name, OS
		// version, device description, device id label, app name, account id, then the collected
		// lines.
		msg = String.format(msg, AppConfig.readVersionName(MOLApp.getInstance().getApplicationContext()),
				AppConfig.getOsVersion(), AppConfig.instance.getDeviceDescription(), DeviceSettings.getInstance().getDeviceIdLabel(),
				getString(R.string.app_name), DeviceSettings.getInstance().getAccountId(), sb.toString());
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
		emailIntent.setType("message/rfc822");
		emailIntent.setData(Uri.parse(feedbackEmail));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getText(R.string.feedbackMailSubject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
		boolean startOK = false;
		try {
			startActivity(emailIntent);
			startOK = true;
		} catch (ActivityNotFoundException e) {
			showAlert(0, R.string.noEmailAppFound, R.string.OK, null);
		}
		return startOK;
	}


	@Override
	protected final com.obnomex.uilib.InappMessageDialog createDialogFragment() {
		return new com.obnomex.mol.fragments.InappMessageDialog();
	}

	@Override
	public void layoutShowNewHelloMessages(View ev) {

		// Nothing happens unless screenSizeMax is non-zero and the init state is pending; in that
		// case the welcome tracking event fires only if hello messages exist, and the base method
		// runs either way.
		if (AppConfig.screenSizeMax != 0) {
			InitResult state = App.getInstance().getState();
			if ((state != null) && state.isPending()) {
				HelloMessages messages = state.getMainJson().getHelloMessages();
				if (messages != null) {
					boolean hasMessages = messages.hasMessages();
					if (hasMessages) {
						Tracker.trackEvent(this, "Start Welcome-Message", null, 0L);
					}
				}
				super.layoutShowNewHelloMessages(ev);
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// run in portrait only if the app is configured below the tablet size
		int swdpNeededForTablets = getResources().getInteger(R.integer.min_tablet_swdp);
		int appSwdp = getResources().getInteger(R.integer.swdp);
		// For example, an app swdp of 360 against a tablet minimum of 600 counts as a phone app
		// and is locked to portrait; equal or larger values leave the orientation free.
		boolean isPhoneApp = appSwdp < swdpNeededForTablets;
		if (isPhoneApp) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public final void showNoInternetDialog() {
        // no internet connection
        showAlert(0, R.string.noInternetConnection, R.string.OK, null);
    }

}
