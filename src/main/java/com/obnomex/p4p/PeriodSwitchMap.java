/*
 * Keeps its own copy of all PeriodKind values, so changing CASES cannot alter PeriodKind's array.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.billing.PeriodKind;

/**
 * Switch map of PeriodKind: CASES[kind - 1] is the case label of that kind, 4 for a single issue
 * and 5 to 10 for the period kinds.
 */
final class PeriodSwitchMap {

	static final int[] CASES = PeriodKind.all();

	private PeriodSwitchMap() {
	}
}
