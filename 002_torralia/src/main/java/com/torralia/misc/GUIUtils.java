package com.torralia.misc;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JSpinner;

public class GUIUtils 
{
    public static ImageIcon getImageIcon(String path, String name)
    {
        ImageIcon ii = null;
    	// The lookup starts at the classpath root, so path is relative to it. An unknown resource
    	// gives null rather than an exception.
    	URL imageURL = GUIUtils.class.getResource("/" + path + "/" + name);
        if (imageURL != null)
        {
            ii = new ImageIcon(imageURL);
        }
    	return ii;
    }

	/**
	 * Returns null when comp is null or has no JFrame among its ancestors.
	 */
	public static JFrame getParentFrame(Component comp)
	{
		Component c = comp;
		while (c != null && !(c instanceof JFrame)) c = c.getParent();
		return (JFrame) c;
	}

	public static JDialog getParentDialog(Component comp)
	{
		Component c = comp;
		while (c != null && !(c instanceof JDialog)) c = c.getParent();
		return (JDialog) c;
	}

	public static void centerWindow(Window parent, Window w)
    {
		// Center window in parent.
		int mw = parent.getWidth();
		int mh = parent.getHeight();
		int ww = w.getWidth();
		int wh = w.getHeight();
		Point loc = parent.getLocation();
		// Example: parent at (100,50) sized 800x600 and w sized 400x300 gives (300,200).
		int x = (int)loc.getX() + (mw-ww)/2;
		int y = (int)loc.getY() + (mh-wh)/2;
		// A window larger than its parent is clamped to 0 rather than placed off-screen to the
		// left or top.
		w.setLocation(x >= 0 ? x : 0, y >= 0 ? y : 0);
    }

	public static Point getOffsetLocation(Component comp, int offset)
	{
		Point p = comp.getLocationOnScreen();
		return new Point(p.x+offset, p.y+offset);
	}

	public static void setSpinnerWidth(JSpinner spinner, int columns)
	{
		// Throws ClassCastException if the spinner's editor is not a DefaultEditor.
		JComponent c = (JSpinner.DefaultEditor) spinner.getEditor();
        JFormattedTextField ftf = 
        	((JSpinner.DefaultEditor) c).getTextField();
       	ftf.setColumns(columns);
	}
	
}
