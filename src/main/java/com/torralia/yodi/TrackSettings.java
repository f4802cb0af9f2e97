package com.torralia.yodi;

import com.torralia.yodi.drawer.SequenceDrawer;

/**
 * View settings kept per track, such as the examiner's zoom.
 */
public class TrackSettings {
	/**
	 * Starts at the drawer's default, so a track nobody has zoomed shows at the standard width.
	 */
	public int measureWidth = SequenceDrawer.DEFAULT_MEASURE_WIDTH;
}
