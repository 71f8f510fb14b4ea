/*
 * Runs the grid's multi-select delete mode. Select hides the normal views, shows the selection
 * views and enters the mode; cancel reverses this and clears the chosen issues. Confirm opens a
 * yes/no dialog, and yes starts an ArchiveDeleteTask with the shared progress dialog and then
 * leaves the mode. Confirm is enabled when an issue is added and disabled when the last one is
 * removed or selection starts.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.resources.Strings;

import java.util.HashSet;

final class SelectionController implements DialogInterface.OnClickListener, android.view.View.OnClickListener {
	private boolean selectionMode;
	/**
	 * The issues chosen for deletion; toggling the same issue twice removes it again.
	 */
	private HashSet<Issue> selectedItems;

	private View selectButton, cancelButton, confirmButton;
	private View[] selectionViews, normalViews;
	private AlertDialog confirmDialog;
	private ProgressDialog progressDialog;

	final PageGridFragment fragment;

	/**
	 * hidden holds the views shown only in selection mode, and visible those shown otherwise. The
	 * yes/no dialog is built once here and reused.
	 */
	public SelectionController(PageGridFragment fragment, View selectButton, View cancelButton, View confirmButton, View[] hidden, View[] visible, CharSequence confirmPrompt, ProgressDialog progressDialog) {

		this.fragment = fragment;
		this.selectionMode = false;
		this.selectedItems = new HashSet<Issue>();

		this.selectButton = selectButton;
		this.selectButton.setOnClickListener(this);

		this.cancelButton = cancelButton;
		this.cancelButton.setOnClickListener(this);

		this.confirmButton = confirmButton;
		this.confirmButton.setOnClickListener(this);

		this.normalViews = visible;
		this.selectionViews = hidden;

		this.confirmDialog = new AlertDialog.Builder(fragment.getActivity()).setMessage(confirmPrompt).setPositiveButton(Strings.yes, this).setNegativeButton(Strings.no, this).create();

		this.progressDialog = progressDialog;
	}

	public final boolean isSelectionMode() {
		return this.selectionMode;
	}

	public final boolean isSelected(Object object) {
		return this.selectedItems.contains(object);
	}

	/**
	 * Returns true when the item is added and false when it is removed. For example, toggling A,
	 * then B, then A leaves {B}, with confirm still enabled.
	 */
	public final boolean toggleSelection(Issue item) {
		if (this.selectedItems.remove(item)) {
			if (this.selectedItems.size() == 0) {
				this.confirmButton.setEnabled(false);
				this.confirmButton.postInvalidate();
			}
			return false;
		}
		else {
			this.selectedItems.add(item);
			this.confirmButton.setEnabled(true);
			this.confirmButton.postInvalidate();
			return true;
		}
	}

	private void setSelectionMode(boolean mode) {
		this.selectionMode = mode;
		// Redraws the grid so the cells reflect the new mode.
		this.fragment.gridView.invalidateViews();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only yes acts; no just closes the dialog. After yes, the mode is left exactly as if
		// cancel had been pressed.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (this.selectedItems.size() > 0) {
				new ArchiveDeleteTask(this.selectedItems, this.progressDialog).execute((Void) null);
			}
			this.onClick(this.cancelButton);
		}
	}

	@Override
	public final void onClick(View view) {
		if (view == this.selectButton) {
			for (int i = 0; i < this.normalViews.length; i++) {
				this.normalViews[i].setVisibility(View.GONE);
			}
			for (int i = 0; i < this.selectionViews.length; i++) {
				this.selectionViews[i].setVisibility(View.VISIBLE);
			}

			// Stays disabled until an issue is chosen.
			this.confirmButton.setEnabled(false);
			this.setSelectionMode(true);
		}
		else if (view == this.cancelButton) {
			for (int i = 0; i < this.selectionViews.length; i++) {
				this.selectionViews[i].setVisibility(View.GONE);
			}
			for (int i = 0; i < this.normalViews.length; i++) {
				this.normalViews[i].setVisibility(View.VISIBLE);
			}

			this.setSelectionMode(false);
			this.selectedItems.clear();
		}
		else if (view == this.confirmButton) {
			this.confirmDialog.show();
		}
	}
}
