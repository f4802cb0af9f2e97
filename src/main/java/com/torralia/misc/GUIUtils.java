package com.torralia.misc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JSpinner;

public class GUIUtils {

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	public static ImageIcon getImageIcon(String path, String name) {
		// The leading slash makes the lookup relative to the classpath root rather than this
		// package.
		URL iconURL = GUIUtils.class.getResource("/" + path + "/" + name);
		return iconURL == null ? null : new ImageIcon(iconURL);
	}

	/**
	 * Walks up the parent chain; returns null if no ancestor is a JFrame, including when comp is
	 * null.
	 */
	public static JFrame getParentFrame(Component comp) {
		Component parent = comp;
		while (parent != null && (parent instanceof JFrame == false)) {
			parent = parent.getParent();
		}
		return (JFrame) parent;
	}

	public static JDialog getParentDialog(Component comp) {
		Component parent = comp;
		while (parent != null && (parent instanceof JDialog == false)) {
			parent = parent.getParent();
		}
		return (JDialog) parent;
	}

	public static void centerWindow(Window parent, Window wdw) {
		int mw = parent.getWidth();
		int mh = parent.getHeight();
		int ww = wdw.getWidth();
		int wh = wdw.getHeight();

		Point loc = parent.getLocation();
		// A window larger than its parent gets a negative offset, which the next line clamps to 0.
		int x = (int) loc.getX() + (mw - ww) / 2;
		int y = (int) loc.getY() + (mh - wh) / 2;
		wdw.setLocation(x < 0 ? 0 : x, y < 0 ? 0 : y);
	}

	/**
	 * Set position and size of frame. If rect has a width or height of 0 the window is maximized.
	 * 
	 * @param frame
	 *            The frame to change position and size
	 * @param rect
	 *            The rectangle with the new position and size
	 */
	public static void setPositionAndSize(JFrame frame, Rectangle rect) {
		Rectangle bounds = getVirtualBounds();

		// Be sure the new location is valid
		if (rect.x >= bounds.width)
			rect.x = bounds.width - 100;
		if (rect.y >= bounds.height)
			rect.y = bounds.height - 100;

		frame.setLocation(rect.x, rect.y);

		// Width or height 0 is the marker written by getPositionAndSize for a maximized window.
		if (rect.width == 0 || rect.height == 0) {
			// Maximize window
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		} else {
			// Change size of window
			frame.setPreferredSize(new Dimension(rect.width, rect.height));
			frame.setSize(new Dimension(rect.width, rect.height));
		}
	}

	/**
	 * Get the size of the virtual device - all monitors together
	 * 
	 * @return the Rectangle with the location (0,0) and the size of the virtual device
	 */
	public static Rectangle getVirtualBounds() {
		// Starting at (0,0) with no size keeps the origin inside the union, so monitors placed
		// left of or above the primary one stretch the bounds but x and y stay at most 0.
		Rectangle bounds = new Rectangle(0, 0, 0, 0);

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] lstGDs = ge.getScreenDevices();

		for (GraphicsDevice gd : lstGDs) {
			bounds.add(gd.getDefaultConfiguration().getBounds());
		}

		return bounds;
	}

	/**
	 * Retrieves the actual position and size of a window
	 * 
	 * @param frame
	 *            specifies the window
	 * @return Rectangle with position and size. If the window is maximized both values width and height will be 0.
	 */
	public static Rectangle getPositionAndSize(JFrame frame) {
		Rectangle rect = new Rectangle();

		rect.x = frame.getX();
		rect.y = frame.getY();

		// Both bits must be set; a window maximized in only one direction is saved with its real
		// size.
		if ((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
			// Maximized windows
			rect.width = 0;
			rect.height = 0;
		} else {
			// Standard windows
			rect.width = frame.getWidth();
			rect.height = frame.getHeight();
		}

		return rect;
	}

	// Returns a Point based on the comp parameter and shifted by the offset value
	public static Point getOffsetLocation(Component comp, int offset) {
		// Throws IllegalComponentStateException if comp is not showing on screen.
		Point p = comp.getLocationOnScreen();
		return new Point(p.x + offset, p.y + offset);
	}

	// Change spinner size and prevent that resize with content
	public static void setSpinnerWidth(JSpinner spinner, int columns) {
		JComponent editor = spinner.getEditor();
		// The cast fails for a custom editor that is not a JSpinner.DefaultEditor.
		final JFormattedTextField ftf = ((JSpinner.DefaultEditor) editor).getTextField();
		ftf.setColumns(columns);
	}	
}
