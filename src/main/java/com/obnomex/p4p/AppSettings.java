/*
 * Holds one fixed constant of the engine; the private constructor keeps the class from being
 * instantiated.
 */
package com.obnomex.p4p;

/**
 * Fixed settings of the P4P engine.
 */
public final class AppSettings {

	/**
	 * Index of the app's resource string that holds the crash reporter's app id
	 * (App.getResourceString).
	 */
	public static final int DEFAULT_VALUE = 1;

	private AppSettings() {
	}
}
