/*
 * Paints the panel background as a linear gradient from the Swing background color to a second
 * color, between two points placed by edge offsets. setGradientColors stores the start color as
 * the background and the end color in a field, then repaints. setGradientOffsets only stores the
 * offsets, so they take effect on the next paint. During painting the panel is briefly marked
 * non-opaque so the superclass paints its content over the gradient without filling over it.
 */
package com.torralia.misc;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class GradientPanel extends JPanel 
{
	private static final long serialVersionUID = 1L;
	
    public static int PANEL_HEIGHT = -1;
    public static int PANEL_WIDTH = -1;
    private Color _gradientBg;
    private int _leftOffset = 0;
    private int _topOffset = 0;
    private int _rightOffset = 0;
    private int _bottomOffset = 0;

    public GradientPanel()
    {
    	super();
    }

    public GradientPanel(LayoutManager lm)
    {
    	super(lm);
    }

    public void setGradientColors(Color fromColor, Color toColor)
    {
        setBackground(fromColor);
        _gradientBg = toColor;
        repaint();
    }

    public void setGradientOffsets(int left, int top, int right, int bottom)
    {
        _leftOffset = left;
        _topOffset = top;
        _rightOffset = right;
        _bottomOffset = bottom;
    }

    protected void paintComponent(Graphics g)
    {
    	if (!isVisible())
    	{
    		return;
    	}
        // Without an end color, or when the panel is not opaque, painting falls back to plain
        // JPanel behaviour.
        if (isOpaque() && _gradientBg != null)
        {
            // Left and top offsets count from the left and top edges, while right and bottom count
            // inward from the opposite edges; an offset equal to -1 takes the full width or
            // height. For example, width 200 with right offset 20 gives right = 180.
            int left = 
                _leftOffset == PANEL_WIDTH ? getWidth() : _leftOffset;
            int right = 
                _rightOffset == PANEL_WIDTH ? getWidth() : getWidth()-_rightOffset;
            int top = 
                _topOffset == PANEL_HEIGHT ? getHeight() : _topOffset;
            int bottom = 
                _bottomOffset == PANEL_HEIGHT ? getHeight() : getHeight()-_bottomOffset;
            GradientPaint gp = 
                new GradientPaint(left, top, getBackground(), 
                        right, bottom, _gradientBg);
            ((Graphics2D) g).setPaint(gp);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Marking the panel non-opaque stops JPanel's paintComponent from filling the gradient
            // with the background color. Restoring it afterwards keeps the isOpaque check true for
            // the next paint.
            setOpaque(false);
            super.paintComponent(g);
            setOpaque(true);
        } 
        else 
        {
            super.paintComponent(g);
        }
    }
    
}
