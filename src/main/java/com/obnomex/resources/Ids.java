/*
 * Re-exports the app's view ids so engine code can find views through this package. Each constant
 * carries the R.id value of the same name. If a view id is renamed or removed in the app layouts,
 * this class no longer compiles, which points straight at the lookup that would break.
 */
package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds the application view ids that the engine looks up.
 */
public final class Ids {

	public static final int  cancel_button = R.id.cancel_button;
	public static final int  delete_button = R.id.delete_button;
	public static final int  file_path = R.id.file_path;
	public static final int  fragment_container = R.id.fragment_container;
	public static final int  landscape_zoom = R.id.landscape_zoom;
	public static final int  menu_back = R.id.menu_back;
	public static final int  menu_feedback = R.id.menu_feedback;
	public static final int  menu_force_update_check = R.id.menu_force_update_check;
	public static final int  menu_hello_messages = R.id.menu_hello_messages;
	public static final int  menu_info = R.id.menu_info;
	public static final int  menu_inapp_messages = R.id.menu_inapp_messages;
	public static final int  open_button = R.id.open_button;
	public static final int  page_grid = R.id.page_grid;
	public static final int  portrait_zoom = R.id.portrait_zoom;
	public static final int  renderer_text = R.id.renderer_text;
	public static final int  select_button = R.id.select_button;
}
