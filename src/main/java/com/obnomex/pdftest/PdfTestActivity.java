/*
 * Base activity for the test app's screens. It owns a loading dialog that onLoadStart shows and
 * onLoadEnd dismisses, opens issues as PDF views with chosen zoom flags, and handles the options
 * menu. showErrorAndExit raises a non-cancelable dialog whose button either opens the given URL or
 * shows the force-update report.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.billing.ForceUpdateCheck;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.pdf.PdfView;
import com.obnomex.resources.Ids;
import com.obnomex.resources.LayoutIds;
import com.obnomex.resources.Strings;
import com.obnomex.util.gui.LoadCallback;

import java.util.ArrayList;

public class PdfTestActivity extends P4PActivity implements LoadCallback {
	

	/**
	 * Created in onCreate; the load callbacks skip it while it is still null.
	 */
	private ProgressDialog progressDialog2;
	

	@Override
	protected final void showErrorAndExit(String text, String message, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(Strings.update_now, new UrlOpenClickListener(this, url));
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * Builds the view through createPdfView for the given page with false as its third argument,
	 * and returns the result of open().
	 */
	protected final boolean openPdf(Issue item, int page, boolean useJpg, boolean portrait, boolean landscape) {
		PdfView pdfView = this.createPdfView(item, page, false);
		pdfView.setPortraitZoom(portrait);
		pdfView.setLandscapeZoom(landscape);
		
		return pdfView.open();
	}
	
	/**
	 * Takes a View so that a layout can bind it as an onClick handler.
	 */
	public void finishFromLayout(View v) {
		finishWithoutAnimation();
	}

	/**
	 * Finishes with no exit animation.
	 */
	protected final void finishWithoutAnimation() {
		this.finish();
		// Called right after finish() with 0, 0, so no exit transition plays.
		this.overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.progressDialog2 = new ProgressDialog(this);
		this.progressDialog2.setMessage(this.getText(Strings.loading));
		this.progressDialog2.setIndeterminate(true);
		// A touch outside does not close it, but back still cancels it and reaches
		// ProgressCancelListener.
		this.progressDialog2.setCanceledOnTouchOutside(false);
		this.progressDialog2.setOnCancelListener(new ProgressCancelListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(LayoutIds.main_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == Ids.menu_feedback) {
			this.sendFeedbackMail(Strings.feedback_address, Strings.feedback_subject, Strings.feedback_text);
		}
		else if (item.getItemId() == Ids.menu_hello_messages) {
			this.layoutShowAllHelloMessages(null);
		}
		else if (item.getItemId() == Ids.menu_inapp_messages) {
			this.layoutShowAllInappMessages(null);
		}
		else if (item.getItemId() == Ids.menu_force_update_check){
			this.showForceUpdateReport();
		}
		// Every item, handled here or not, is also passed to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public final void onLoadEnd() {
		// Dismisses only when showing, so extra calls do nothing.
		if (this.progressDialog2 != null && this.progressDialog2.isShowing()) {
			this.progressDialog2.dismiss();
		}
	}

	@Override
	public final void onLoadStart() {
		if (this.progressDialog2 != null) {
			this.progressDialog2.show();
		}
	}

	final void showForceUpdateReport() {
		// The report comes back as one string per line, joined with newlines into the message.
		ArrayList<String> lines = ForceUpdateCheck.buildTestReport(PdfTestApp.getInstance().getState().getMainJson());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("ForceUpdateCheck test results");
		builder.setMessage(TextUtils.join("\n", lines));
		builder.create().show();
	}
}
