package com.obnomex.p4p.billing;

/**
 * Contract for testing whether an Issue is accepted and which string values it has.
 */
public interface Selector {
	public boolean accepts(Issue issue);
	public String[] getValues(Issue issue);
}
