/*
 * Holds the three numeric parts of a parsed version string.
 */
package com.obnomex.util;

public final class Version
{
	int major, minor, patch;
}
