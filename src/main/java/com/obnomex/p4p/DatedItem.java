/*
 * Pairs a date string with a rank, parsing the string once at construction; equality and hash both
 * cover rank, raw text and parsed date.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class DatedItem {

	public int rank = 0;
	public Date date;
	public String dateText;
	
	public DatedItem(String date_i, int rank_i) {
		dateText = date_i;
		rank = rank_i;
		
		// Any parse failure is swallowed, leaving date null while dateText keeps the raw string,
		// so such items still compare by text and rank.
		try {
			date = P4pRequests.parseDate(P4pRequests.dateFormat, dateText);
							
		} catch (Throwable e) {}
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DatedItem other = (DatedItem)obj;
		if (rank != other.rank)
			return false;
		if (dateText == null) {
			if (other.dateText != null)
				return false;
		} else if (!dateText.equals(other.dateText))
			return false;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		return true;
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same three fields as equals, so items that are equal always hash alike.
		result = prime * result + rank;
		result = prime * result + ((dateText == null) ? 0 : dateText.hashCode());
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		return result;
	}
}
