package com.obnomex.resources;

import com.obnomex.p4p.AppSettings;

/**
 * Holds a reference to an application resource value.
 */
public final class AppConfig {

	/**
	 * Mirrors the AppSettings default as a compile-time constant.
	 */
	public static final int  VALUE = AppSettings.DEFAULT_VALUE;
}
