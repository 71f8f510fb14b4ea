package com.obnomex.resources;

/**
 * Holds the engine's string resources, resolved from the generated R class of the app package.
 */
public final class R {

	public static final class string {
		public static final int  p4pengine_btn_dialog = com.newscope.epaper.waz.R.string.p4pengine_btn_dialog;
		public static final int  p4pengine_btn_quit = com.newscope.epaper.waz.R.string.p4pengine_btn_quit;
		public static final int  p4pengine_btn_reset = com.newscope.epaper.waz.R.string.p4pengine_btn_reset;
		public static final int  p4pengine_btn_retry = com.newscope.epaper.waz.R.string.p4pengine_btn_retry;
		public static final int  p4pengine_cms_error = com.newscope.epaper.waz.R.string.p4pengine_cms_error;
		public static final int  p4pengine_connection_error = com.newscope.epaper.waz.R.string.p4pengine_connection_error;
		public static final int  p4pengine_incompatible_version = com.newscope.epaper.waz.R.string.p4pengine_incompatible_version;
		public static final int  p4pengine_new_version_url = com.newscope.epaper.waz.R.string.p4pengine_new_version_url;
		public static final int  p4pengine_offline = com.newscope.epaper.waz.R.string.p4pengine_offline;
		public static final int  p4pengine_sync_general = com.newscope.epaper.waz.R.string.p4pengine_sync_general;
		public static final int  p4pengine_sync_login = com.newscope.epaper.waz.R.string.p4pengine_sync_login;
	}
}
