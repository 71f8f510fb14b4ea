/*
 * Re-exports four app layout ids under their R names: the file opener and main activities, the
 * page grid fragment and a grid cell.
 */
package com.obnomex.resources;

import com.newscope.epaper.waz.R;

/**
 * Holds the application layout resources.
 */
public final class Layouts {

	public static final int  activity_file_opener = R.layout.activity_file_opener;
	public static final int  activity_main = R.layout.activity_main;
	public static final int  fragment_page_grid = R.layout.fragment_page_grid;
	public static final int  grid_item = R.layout.grid_item;
}
