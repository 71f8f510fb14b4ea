/*
 * Text helpers for the lists. They provide one shared case-insensitive collator, clamped percent
 * labels, and size labels with a decimal comma. A two-step cleanup first turns article markup into
 * plain lines and then turns those lines into HTML breaks.
 */
package com.obnomex.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Text formatting for the lists: locale collation, progress and size labels, and article text.
 */
public final class TimeFormatter {

	private static Collator collator;

	/** A collator for the default locale that ignores case. */
	public static synchronized Collator getCollator() {
		// Made lazily on the first call and then shared by every caller. SECONDARY strength tells
		// accents apart but not case.
		if (collator == null) {
			collator = Collator.getInstance();
			collator.setStrength(Collator.SECONDARY);
		}
		return collator;
	}

	/** Orders Strings by {@link #getCollator()}. */
	public static Comparator comparator() {
		return new CollatorComparator();
	}

	/** A progress label in percent, e.g. 450 of 1000 gives "45 %". */
	public static String formatProgress(int value, int max) {
		// Multiplies in long so that large values do not overflow; a max of zero or less gives 0.
		int percent = max <= 0 ? 0 : (int) (100L * value / max);
		// Clamped: for example, 1500 of 1000 gives "100 %" and a negative value gives "0 %".
		if (percent < 0) percent = 0;
		if (percent > 100) percent = 100;
		return percent + " %";
	}

	/** A size label: bytes, KB or MB with one decimal, e.g. 12582912 gives "12,0 MB". */
	public static String formatSize(long bytes) {
		if (bytes < 1024) return bytes + " B";
		// Locale.GERMANY gives a decimal comma; for example, 1536 gives "1,5 KB", while 1023 stays
		// "1023 B".
		if (bytes < 1024 * 1024) return String.format(Locale.GERMANY, "%.1f KB", bytes / 1024.0);
		return String.format(Locale.GERMANY, "%.1f MB", bytes / (1024.0 * 1024.0));
	}

	/**
	 * Cleans an article body for a short preview: scripts, styles and images are removed, line
	 * breaks become '\n' and runs of blanks one blank.
	 */
	public static String prepareText(String text) {
		if (text == null) return "";
		// Case-insensitive and dot-all, so a script spread over several lines is removed; the lazy
		// match stops at the first closing tag.
		String s = text.replaceAll("(?is)<script.*?</script>", "");
		s = s.replaceAll("(?is)<style.*?</style>", "");
		s = s.replaceAll("(?i)<img[^>]*>", "");
		// Line ends are unified before blanks are collapsed. For example, a, two blanks, CR LF,
		// two blanks, b ends as a, newline, b. Other HTML tags are kept.
		s = s.replace("\r\n", "\n").replace('\r', '\n');
		s = s.replaceAll("[ \\t\\u00a0]+", " ");
		s = s.replaceAll(" *\\n *", "\n");
		return s.trim();
	}

	/** Turns the line breaks of a prepared text into HTML breaks, for Html.fromHtml. */
	public static String formatBody(String text) {
		if (text == null) return "";
		// Runs of two or more breaks are replaced first, so three breaks become one gap of two br
		// tags rather than three.
		return text.replaceAll("\\n{2,}", "<br/><br/>").replace("\n", "<br/>");
	}
}
