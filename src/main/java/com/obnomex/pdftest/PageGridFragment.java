/*
 * Fragment that shows issues in a grid and supports tap, long press and multi-select delete.
 * onResume starts app init with this fragment as listener. onResult then shows an update or error
 * dialog, or reloads the items. Items are rebuilt by merging the state's documents with storage,
 * after init and whenever the delete progress dialog closes. For a long-pressed issue,
 * ZoomOptionListener writes the zoom choices into portraitSelected and landscapeSelected, and
 * OpenSelectedListener reads them back.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.InitListener;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.AppConfig;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.resources.Ids;
import com.obnomex.resources.Layouts;
import com.obnomex.resources.Strings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public final class PageGridFragment extends P4PFragment implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, InitListener {

	/**
	 * The pattern gives a two-digit day, two-digit month and four-digit year, separated by dots.
	 */
	static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	String pageFormat = null;
	List<MergedIssue> items;
	/**
	 * The issue chosen by a long press, which OpenSelectedListener opens.
	 */
	Issue selectedItem = null;

	ProgressDialog progressDialog;

	DialogInterface.OnClickListener openListener = new OpenSelectedListener(this);
	DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new ZoomOptionListener(this);

	SelectionController selectionController;

	/**
	 * Zoom flags for the long-press dialog. They start from the issue's catalog properties and
	 * change as the checkboxes are toggled.
	 */
	boolean portraitSelected, landscapeSelected;

	GridView gridView;
	GridAdapter adapter;
	View selectButton, cancelButton, confirmButton;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Services are initialised before any view is created.
		App.getInstance().initializeServices();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Layouts.fragment_page_grid, container, false);
		// Takes two positional arguments; for example, 3 and 12 format as "3 / 12".
		pageFormat = "%1$s / %2$s";
		gridView = (GridView) view.findViewById(Ids.page_grid);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		selectButton = view.findViewById(Ids.select_button);
		cancelButton = view.findViewById(Ids.cancel_button);
		// The delete button acts as the selection controller's confirm button.
		confirmButton = view.findViewById(Ids.delete_button);

		// In selection mode the controller shows confirm and cancel and hides select; otherwise
		// the reverse.
		View[] hiddenViews = new View[] { this.confirmButton, this.cancelButton };
		View[] visibleViews = new View[] { this.selectButton };
		progressDialog = new ProgressDialog(this.getActivity());
		progressDialog.setIndeterminate(true);
		// Not cancelable, so it stays up for the whole deletion. Its dismissal reaches onDismiss,
		// which reloads the grid.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(this.getText(Strings.deleting));
		progressDialog.setOnDismissListener(this);

		this.selectionController = new SelectionController(this, selectButton, cancelButton, confirmButton, hiddenViews, visibleViews, getText(Strings.delete_confirm), progressDialog);
		return view;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		// Only the delete progress dialog registers this listener, so the grid reloads when a
		// deletion ends.
		this.reloadItems();
	}

	private void reloadItems() {
		// A fresh adapter is built each time, which also drops the previous adapter's cached
		// first-cell view.
		items = App.getInstance().getArchive().mergeIssues(App.getInstance().getState().getDocuments(), false, App.getInstance().getStorage());
		adapter = new GridAdapter(this, items);
		gridView.setAdapter(adapter);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		IssueViewHolder holder = (IssueViewHolder) view.getTag();
		// In selection mode, only items whose state is not 0 can be toggled. In normal mode, state
		// 0 starts a download and state 3 re-downloads a changed issue or opens it.
		if (this.selectionController.isSelectionMode()) {
			if (holder.downloadState.getState() != 0) {
				this.selectionController.toggleSelection(holder.issue);
			}
		}
		else {
			switch (holder.downloadState.getState()) {
			case 0:
				Log.i("PDF_DOWNLOAD", holder.downloadState.getUrl());
				App.getInstance().downloadIssue(holder.issue);
				break;

			case 3:
				// A changed issue is removed from the archive and its state is reset before
				// downloading again. Its changes are cleared only after the download has started.
				if (holder.issue.isChanged()) {
					App.getInstance().getArchive().removeTransaction(holder.issue);
					holder.downloadState.reset();
					App.getInstance().downloadIssue(holder.issue);
					holder.issue.resetChanges();
				}
				else {
					((PdfTestActivity) this.getActivity()).openPdf(holder.issue, 0, false, holder.issue.getCatalog().getProperties().isPortraitZoom(), holder.issue.getCatalog().getProperties().isLandscapeZoom());
				}
				break;
			}
		}
		// Redraws every visible cell so that selection and download-state changes appear.
		this.gridView.invalidateViews();
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press acts only outside selection mode and on items in state 3. Returning true
		// consumes the press, so no click follows.
		if (this.selectionController.isSelectionMode() == false) {
			IssueViewHolder holder = (IssueViewHolder) view.getTag();
			if (holder.downloadState.getState() == 3) {
				this.selectedItem = holder.issue;
				portraitSelected = this.selectedItem.getCatalog().getProperties().isPortraitZoom();
				landscapeSelected = this.selectedItem.getCatalog().getProperties().isLandscapeZoom();
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
				// Index 0 is portrait and index 1 is landscape, matching the switch in
				// ZoomOptionListener.
				builder.setMultiChoiceItems(new CharSequence[] { "pdfPortrait50zoom", "pdfLandscape50zoom" }, new boolean[] { portraitSelected, landscapeSelected }, multiChoiceListener);
				builder.setPositiveButton("Open", openListener);
				builder.create().show();
				return true;
			}
		}
		return false;
	}

	@Override
	public final void onResult(InitResult result) {
		// The init reports its cached state from its worker thread; the views change on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Hands the result to an InitResultRunnable on the UI thread and returns, so nothing
			// below runs off the main thread.
			getActivity().runOnUiThread(new InitResultRunnable(this, result));
			return;
		}
		((PdfTestActivity) getActivity()).onLoadEnd();
		// Status 100 shows the update dialog using the config's text and store link. Statuses -1
		// and -1000 show dialogs that finish the activity on OK or cancel. Any other status
		// reloads the grid.
		if (result.getStatus() == 100) {
			AppConfig state = result.getMainJson();
			((PdfTestActivity) getActivity()).showErrorAndExit(null, state.getUpdateText(), state.getAndroidStoreLink());
			return;
		}
		else if (result.getStatus() == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setMessage(this.getText(Strings.error_unknown).toString());
			builder.setNegativeButton("Ok", new FinishOnClickListener(this));
			builder.setOnCancelListener(new FinishOnCancelListener(this));
			builder.create().show();
		}
		else if (result.getStatus() == -1000) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setMessage(Strings.error_app_id_not_found);
			builder.setNegativeButton(android.R.string.ok, new FinishOnOkClickListener(this));
			builder.setOnCancelListener(new FinishOnDismissCancelListener(this));
			builder.create().show();
		}
		else {
			this.reloadItems();
		}

	}

	@Override
	public final void onResume() {
		super.onResume();

		App.getInstance().checkForUpdates(this.getActivity());
		// When initApp returns true, the archive cache is cleared and the loading dialog shown;
		// onResult later closes it.
		if (App.getInstance().initApp(this)) {
			if (App.getInstance().getArchive() != null) {
				App.getInstance().getArchive().clearCache();
			}
			((PdfTestActivity) getActivity()).onLoadStart();
		}
	}
}
