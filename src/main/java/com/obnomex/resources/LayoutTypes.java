/*
 * Re-exports the full-screen layout ids of the hello and in-app message dialogs.
 */
package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds the full-screen layouts of the message dialogs.
 */
public final class LayoutTypes {

	public static final int  HELLO_FULLSCREEN = R.layout.hello_message_dialog_fullscreen;
	public static final int  INAPP_FULLSCREEN = R.layout.in_app_message_dialog_fullscreen;
}
