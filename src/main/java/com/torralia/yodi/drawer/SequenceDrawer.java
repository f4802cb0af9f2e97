/*
 * Paints a horizontal timeline of the sequence held by YodiEnv's sequence player, mapping ticks
 * linearly onto the component's width, which is the measure count times a per-measure pixel width.
 * It subscribes to tick-position and length events, moving a vertical playhead line or resizing in
 * response. Painting layers a background (selection, plain or gradient), an optional highlight
 * rectangle, subclass content from drawContents, measure grid and numbers, a selection border, and
 * finally the playhead. Most setters store the value and repaint only when it actually changes.
 */
package com.torralia.yodi.drawer;

import com.torralia.event.AppActionEvent;
import com.torralia.event.AppActionListener;
import com.torralia.midi.Measure;
import com.torralia.yodi.YodiEnv;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;

import javax.swing.JComponent;

public class SequenceDrawer extends JComponent implements AppActionListener {
	public static final int DEFAULT_MEASURE_WIDTH = 50;
	/**
	 * A negative value means no playhead; paintComponent draws the line only for ticks of 0 or
	 * more.
	 */
	private long _tick = -1;
	private int _measureWidth = DEFAULT_MEASURE_WIDTH;
	private Color _background = Color.WHITE;
	private Color _gradientBg = null;
	private Color _selectionBg = Color.LIGHT_GRAY;
	private boolean _isSelected = false;
	private int _height = 25;
	private boolean _drawMeasureGrid = false;
	private boolean _drawMeasureNumber = false;
	/**
	 * Number of grid divisions per beat; 0 turns the beat grid off.
	 */
	private int _drawBeatGrid = 0;
	/**
	 * A value of 0 or less makes the dashed beat lines span the full component height.
	 */
	private int _beatGridHeight = 10;
	private boolean _drawTextLine = false;
	/**
	 * Held in pixel coordinates, so it does not follow a later change of width; null means no
	 * highlight.
	 */
	private Rectangle _highligthSection;

	public SequenceDrawer(int height) {
		this();
		_height = height;
	}
	
	public SequenceDrawer() {
    	super();
    	setOpaque(true);
    	// Both event types arrive at actionPerformed below.
    	YodiEnv.addEventListener(this, AppActionEvent.SEQ_TICK_POS_CHANGED);
    	YodiEnv.addEventListener(this, AppActionEvent.SEQ_LENGTH_CHANGED);
	}
	
	public void setTickMark(long tick) {
		_tick = tick;
    	repaint();
	}
	
	public void setBackground(Color bg) {
		_background = bg;
		repaint();
	}
	
	public void setBackground(Color bg, Color gradientBg) {
		_background = bg;
		_gradientBg = gradientBg;
		repaint();
	}

	public void setSelectionBackground(Color bg) {
		_selectionBg = bg;
		if (_isSelected) {
			repaint();
		}
	}

	public void setMeasureWidth(int width) {
		if (_measureWidth != width) {
			_measureWidth = width;
			adjustWidth();
		}
	}
    
    public void adjustWidth() {
        // For example 16 measures at 50 pixels give 800 pixels; the actual size is set too, so
        // tickToX, which uses getWidth, matches at once.
        int width = YodiEnv.getSequencePlayer().getSequenceInfo().getNumMeasures() * _measureWidth;
        setPreferredSize(new Dimension(width, _height));
        setSize(new Dimension(width, _height));
        repaint();
    }

    public void setHeight(int height) {
		if (_height != height) {
			_height = height;
			int width = YodiEnv.getSequencePlayer().getSequenceInfo().getNumMeasures() * _measureWidth;
			setPreferredSize(new Dimension(width, _height));
			setSize(new Dimension(width, _height));
			repaint();
		}
    }

    public void setDrawMeasureGrid(boolean draw) {
    	if (_drawMeasureGrid != draw) {
    		_drawMeasureGrid = draw;
    		repaint();
    	}
    }

    public void setDrawBeatGrid(int grid) {
    	if (_drawBeatGrid != grid) {
    		_drawBeatGrid = grid;
    		repaint();
    	}
    }
    
    public int getDrawBeatGrid() {
    	return _drawBeatGrid;
    }
    
    public void setBeatGridHeight(int h) {
    	if (_beatGridHeight != h) {
    		_beatGridHeight = h;
    		repaint();
    	}
    }
    
    public void setDrawMeasureNumber(boolean draw) {
    	if (_drawMeasureNumber != draw) {
    		_drawMeasureNumber = draw;
    		repaint();
    	}
    }

    public void setDrawTextLine(boolean draw) {
    	if (_drawTextLine != draw) {
    		_drawTextLine = draw;
    		repaint();
    	}
    }

    public void setSelected(boolean selected) {
    	if (_isSelected == selected) {
    		return;
    	}
    	_isSelected = selected;
    	repaint();
    }

    public boolean isSelected() {
    	return _isSelected;
    }
    
    public void setHighlightSection(long startTick, long stopTick) {
    	Rectangle rec = null;
    	// Equal start and stop ticks clear the highlight by passing null.
    	if (startTick != stopTick) {
        	int startX = tickToX(startTick);
    		int width = tickToX(stopTick) - startX;
        	rec = new Rectangle(startX, 0, width, getHeight());
    	}
    	setHighlightSection(rec);
    }
    
    public void setHighlightSection(Rectangle rec) {
    	_highligthSection = rec;
    	repaint();
    }

	public void update(Graphics g) {
		// Skips the default clear, since paintComponent fills every clipped column itself.
		paint(g);   // no need to clear. always draw whole picture
	}

	protected void paintComponent(Graphics gr) {
    	if (!isVisible()) {
    		return;  // performance
    	}
    	
    	if (_isSelected) {
    		gr.setColor(_selectionBg);
    	} else if (_gradientBg == null) {
    		gr.setColor(_background);
    	} else {
    		// The gradient runs horizontally from x 0 to x 100; past x 100 the second colour is
    		// used unchanged.
    		GradientPaint gp = new GradientPaint(0, getHeight(), _background, 100, getHeight(), _gradientBg);
    		((Graphics2D)gr).setPaint(gp);
    	}
    	Rectangle clip = gr.getClipBounds();
    	// Only the clip's horizontal span is filled, but always at full height.
    	gr.fillRect(clip.x, 0, clip.width, getHeight());

    	if (_highligthSection != null) {
    		gr.setColor(Color.lightGray);
    		gr.fillRect((int)_highligthSection.getX(), (int)_highligthSection.getY(), 
    				(int)_highligthSection.getWidth(), (int)_highligthSection.getHeight());
    	}

    	// Subclass content lands above the background and highlight but below the grid and
    	// playhead.
    	drawContents(gr);

        if (_drawMeasureGrid || _drawMeasureNumber) {
        	drawMeasures(gr);
        }
        
        if (_isSelected) {
        	gr.setColor(Color.darkGray);
        	gr.drawRect(0, 0, getWidth()-1, getHeight()-1);
        }
        
        // paint tick indicator
        if (_tick >= 0) {
        	int offset = tickToX(_tick);
	    	gr.setColor(Color.black);
	    	gr.drawLine(offset, 0, offset, getHeight());
        }
	}

	public void drawMeasures(Graphics g) {
        // Works on a copy so stroke changes don't leak to the caller; the copy is disposed on both
        // exits.
        Graphics2D gr = (Graphics2D) g.create();
    	Stroke defStroke = gr.getStroke();
    	Stroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {1, 1}, 0);
    	// With no sequence length every tick maps to x 0, so nothing is drawn.
    	if (getNumTicks() == 0) {
    		gr.dispose();
    		return;
    	}
        ArrayList<Measure> measures = YodiEnv.getSequencePlayer().getSequenceInfo().getMeasures();
        int measureNo = 0;
        int beatGridHeight = _beatGridHeight > 0 ? _beatGridHeight : getHeight();
        float gridSpace = 0;
        Rectangle clip = gr.getClipBounds();
        for (Measure measure : measures) {
        	measureNo++;
        	if (_drawMeasureGrid) {
        		int startX = tickToX(measure.getMeasureWindow().getStartTick());
        		// Stops at the first measure starting right of the clip, relying on measures being
        		// in tick order.
        		if (startX > clip.x + clip.width) {
        			break;		// optimization: clipping
        		}
        		int endX = tickToX(measure.getMeasureWindow().getEndTick());
        		// Measures that end left of the clip are skipped.
        		if (endX < clip.x) {
        			continue;   // clipping
        		}
        		gr.setColor(getForeground());
        		gr.setStroke(defStroke);
        		gr.drawLine(startX, 0, startX, getHeight());
        		if (_drawBeatGrid > 0) {
        			// Beat spacing comes from this measure, as measures may differ in length.
        			gridSpace = (float)(endX - startX) / _drawBeatGrid / measure.getBeatCount();
        			float xf = startX + gridSpace;
           			int loopCnt = measure.getBeatCount()*_drawBeatGrid;
        			for (int i=1; i < loopCnt; i++) {
        				gr.setStroke(dashedStroke);
        				gr.drawLine((int)xf, 0, (int)xf, beatGridHeight);
        				xf += gridSpace;
        			}
        		}
        	}
        	if (_drawMeasureNumber) {
        		// measureNo counts every measure, skipped ones included, so numbers stay correct
        		// while clipping.
        		drawText(gr, new Integer(measureNo).toString(), measure.getMeasureWindow().getStartTick(), getForeground());
        	}
        }
    	gr.dispose();
	}

	public Dimension getPreferredSize() {
        int width = YodiEnv.getSequencePlayer().getSequenceInfo().getNumMeasures() * _measureWidth;
        return new Dimension(width, _height);
    }

    public long getNumTicks() {
        return YodiEnv.getSequencePlayer().getTickLength();
    }

	public int tickToX(long tick) {
		// Multiplying before dividing keeps precision: tick 480 at width 800 over 7680 ticks gives
		// x 50.
		return getNumTicks() > 0 ? (int)((tick * getWidth()) / getNumTicks()) : 0;
	}

    public long xToTick(int x) {
        // Inverse of tickToX: x 50 at width 800 over 7680 ticks gives tick 480.
        return (x * getNumTicks()) / getWidth();
    }

    protected void drawText(Graphics gr, String value, long tick, Color color) {
    	if (getNumTicks() == 0) {
    		return;
    	}
    	gr.setFont(new Font("SansSerif", Font.PLAIN, 12));
        gr.setColor(color);
    	int x = tickToX(tick);
    	// A tick at the very end maps to x equal to the width, just off-screen, so it is moved one
    	// pixel left.
    	if (x == getWidth()) {
    		x = x - 1;
    	}
    	int height = getHeight();
    	int offset = 0;
        // The optional marker line spans the height less 2 pixels at each end, and the text is
        // shifted 2 pixels right to clear it.
        if (_drawTextLine) {
        	gr.drawLine(x, 2, x, height-2);
        	offset = 2;
        }
        // The baseline sits 2 pixels above the bottom edge.
        gr.drawString(value, x + offset, height - 2);
    }

    /**
     * Empty hook for subclasses, called from paintComponent with the full graphics context.
     */
    protected void drawContents(Graphics gr) {
	}

	public void actionPerformed(AppActionEvent event) {
		// Event types other than these two are ignored.
		switch (event.getType()) {
    	case AppActionEvent.SEQ_TICK_POS_CHANGED:
    		setTickMark(event.getValue());
    		break;
    	case AppActionEvent.SEQ_LENGTH_CHANGED:
    		adjustWidth();
    		break;
		}
	}
}
