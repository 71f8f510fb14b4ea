/*
 * An immutable holder of seven product label texts. Each CharSequence is turned into a String
 * once, at construction, so the fields can be read without further conversion.
 */
package com.obnomex.p4p.billing;

/**
 * Product label texts (AppConfig.session), created by App.createDialogTexts. All but the first
 * are format strings taking the number of days, months or years as %d.
 */
public class DialogTexts {

	public final String singleIssueLabel, probeSingularFormat, probePluralFormat, daysFormat,
			oneMonthFormat, monthsFormat, oneYearFormat;

	public DialogTexts(CharSequence singleIssueLabel, CharSequence probeSingularFormat,
			CharSequence probePluralFormat, CharSequence daysFormat, CharSequence oneMonthFormat,
			CharSequence monthsFormat, CharSequence oneYearFormat) {
		this.singleIssueLabel = toText(singleIssueLabel);
		this.probeSingularFormat = toText(probeSingularFormat);
		this.probePluralFormat = toText(probePluralFormat);
		this.daysFormat = toText(daysFormat);
		this.oneMonthFormat = toText(oneMonthFormat);
		this.monthsFormat = toText(monthsFormat);
		this.oneYearFormat = toText(oneYearFormat);
	}

	/**
	 * A null text stays null instead of throwing, so a missing resource leaves only that field
	 * null.
	 */
	private static String toText(CharSequence s) {
		return s == null ? null : s.toString();
	}
}
