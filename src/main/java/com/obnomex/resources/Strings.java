/*
 * Re-exports the app's string resource ids that the engine reads, each under its R.string name.
 * Engine code builds dialogs, errors, feedback and share texts through these constants.
 */
package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds the application string resources that the engine reads.
 */
public final class Strings {

	public static final int  close = R.string.close;
	public static final int  connectionError = R.string.connectionError;
	public static final int  delete_confirm = R.string.delete_confirm;
	public static final int  deleting = R.string.deleting;
	/**
	 * The dialog_ strings cover a whole dialog: title, message, and the positive, negative,
	 * neutral, close and retry button texts.
	 */
	public static final int  dialog_close = R.string.dialog_close;
	public static final int  dialog_message = R.string.dialog_message;
	public static final int  dialog_negative = R.string.dialog_negative;
	public static final int  dialog_neutral = R.string.dialog_neutral;
	public static final int  dialog_positive = R.string.dialog_positive;
	public static final int  dialog_retry = R.string.dialog_retry;
	public static final int  dialog_title = R.string.dialog_title;
	/**
	 * connectionError, errorMessage, unknownError and error_unknown are separate resources, even
	 * where their names overlap.
	 */
	public static final int  errorMessage = R.string.errorMessage;
	public static final int  error_app_id_not_found = R.string.error_app_id_not_found;
	public static final int  error_unknown = R.string.error_unknown;
	/**
	 * The three feedback_ strings are an address, a subject and a text. The share_ strings further
	 * down are a chooser title, a file prefix and a progress title.
	 */
	public static final int  feedback_address = R.string.feedback_address;
	public static final int  feedback_subject = R.string.feedback_subject;
	public static final int  feedback_text = R.string.feedback_text;
	public static final int  loading = R.string.loading;
	public static final int  no = R.string.no;
	public static final int  noNetwork = R.string.noNetwork;
	public static final int  quit = R.string.quit;
	public static final int  retry = R.string.retry;
	public static final int  share_chooser_title = R.string.share_chooser_title;
	public static final int  share_file_prefix = R.string.share_file_prefix;
	public static final int  share_progress_title = R.string.share_progress_title;
	public static final int  unknownError = R.string.unknownError;
	public static final int  update_now = R.string.update_now;
	public static final int  yes = R.string.yes;
}
