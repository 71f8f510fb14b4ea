/*
 * Compares dotted version strings by major, then minor, then patch, after parsing each into a
 * Version.
 */
package com.obnomex.util;

public final class VersionComparator
{
	/** returns -1 if version1 is greater than version2, 0 if version1 equals version2 or 1 if version1 is
	 * less than version2 **/
	public static int compareVersions( final String version1, final String version2 )
	{
		final Version v1 = parseVersion( version1 ), v2 = parseVersion( version2 );

		// Reached only when some part differs; e.g. "1.10" against "1.9" has equal majors and
		// minor 10 > 9, so the result is -1.
		if ( v1.major != v2.major || v1.minor != v2.minor || v1.patch != v2.patch )
		{
			if ( v1.major > v2.major ) return -1;
			else if ( v1.major < v2.major ) return 1;
			else if ( v1.major == v2.major && v1.minor > v2.minor ) return -1;
			else if ( v1.major == v2.major && v1.minor < v2.minor ) return 1;
			else if ( v1.major == v2.major && v1.minor == v2.minor && v1.patch > v2.patch ) return
				-1;
			else if ( v1.major == v2.major && v1.minor == v2.minor && v1.patch < v2.patch ) return 1;
		}

		return 0;
	}

	/**
	 * Splits on dots and keeps the first three parts; a part that is not a plain integer counts as
	 * 0, so "1.2.3-beta" parses as 1.2.0 and "2" as 2.0.0. Parts past the third are ignored.
	 */
	private static Version parseVersion( final String version )
	{
		final Version v = new Version();
		final String[] vSplit = version.split( "\\." );

		if ( vSplit.length > 0 )
		{
			for ( int i = 0; i < vSplit.length; ++i )
			{
				if ( i == 0 )
				{
					try { v.major = Integer.parseInt( vSplit[i] ); }
					catch ( ArrayIndexOutOfBoundsException _x ) { v.major = 0; }
					catch ( NumberFormatException _x ) { v.major = 0; }
				}
				else if ( i == 1 )
				{
					try { v.minor = Integer.parseInt( vSplit[i] ); }
					catch ( ArrayIndexOutOfBoundsException _x ) { v.minor = 0; }
					catch ( NumberFormatException _x ) { v.minor = 0; }
				}
				else if ( i == 2 )
				{
					try { v.patch = Integer.parseInt( vSplit[i] ); }
					catch ( ArrayIndexOutOfBoundsException _x ) { v.patch = 0; }
					catch ( NumberFormatException _x ) { v.patch = 0; }
				}
			}
		}
		else
		{
			v.major = 0;
			v.minor = 0;
			v.patch = 0;
		}

		return v;
	}
}
