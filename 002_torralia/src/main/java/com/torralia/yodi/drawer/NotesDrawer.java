package com.torralia.yodi.drawer;

import com.torralia.event.AppActionEvent;
import com.torralia.event.AppActionListener;
import com.torralia.event.VolumeEvent;
import com.torralia.midi.Note;
import com.torralia.midi.TrackInfo;
import com.torralia.yodi.TrackControlPanel;
import com.torralia.yodi.YodiEnv;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Draws one track as a piano roll: each note is a horizontal line at a height set by its note
 * number, with the track's volume changes as a gray step line.
 */
public class NotesDrawer extends SequenceDrawer implements AppActionListener {
	private static final long serialVersionUID = 1L;
	private static final int MAX_NOTES = 128;
	private TrackInfo _trackInfo;
    private TrackControlPanel _trackControlPanel;

	public NotesDrawer(int track) {
		_trackInfo = YodiEnv.getSequencePlayer().getSequenceInfo().getTrackInfo(track);
		// event types that trigger a repaint of this track
    	YodiEnv.addEventListener(this, 21);
    	YodiEnv.addEventListener(this, 26);
    	YodiEnv.addEventListener(this, 32);
	}
	
	public TrackInfo getTrackInfo() {
		return _trackInfo;
	}
	
	public void setTrackControlPanel(TrackControlPanel tcp) {
		_trackControlPanel = tcp;
	}
	
	public TrackControlPanel getTrackControlPanel() {
		return _trackControlPanel;
	}

	/**
	 * Notes are assumed sorted by start tick; the loop stops at the first note starting right of
	 * the clip, so any later note out of order would not be drawn.
	 */
	protected void drawContents(Graphics gr) {
        Rectangle clip = gr.getClipBounds();

        ArrayList<Note> notes = _trackInfo.getNotes();

        for (Note note : notes) {
        	int x = tickToX(note.getStartTick());
        	if (x > clip.x + clip.width) {
        		break;		// optimization: clipping
        	}
        	// Note 127 sits near the top and note 0 at the bottom; with a height of 128, note 64
        	// lands at y = 64.
        	int level = MAX_NOTES - note.getNumber();
        	int y = (level * getHeight()) / MAX_NOTES;
        	gr.setColor(note.isSelected() ? Color.RED : getForeground());
        	gr.drawLine(x, y, tickToX(note.getEndTick()), y);
        }
        
        ArrayList<VolumeEvent> volumes = _trackInfo.getVolumes();
        if (volumes.size() == 0) {
        	return;
        }

        // -1 marks that no earlier volume point exists yet, so the first event only sets the start
        // of the first step.
        int lastVolumeOffset = -1;
        int lastVolumeLevel = volumes.get(0).getLevel();

        for (int i = 0; i < volumes.size(); i++) {
        	int offset = tickToX(volumes.get(i).getTick());
        	int level = volumes.get(i).getLevel();

        	if (lastVolumeOffset != -1) {
        		drawVolume(gr, lastVolumeOffset, lastVolumeLevel, offset, level);
        	}

        	lastVolumeLevel = level;
        	lastVolumeOffset = offset;

        	// The last volume level is held flat to the end of the sequence, so the line reaches
        	// the right edge.
        	if (i == volumes.size()-1) {
        		offset = tickToX(YodiEnv.getSequencePlayer().getTickLength());
        		drawVolume(gr, lastVolumeOffset, lastVolumeLevel, offset, lastVolumeLevel);
        	}
        }
	}
	
	/**
	 * Draws one step: flat at the old level up to toOffset, then a vertical jump to the new level.
	 * The extra -1 puts level 127 at y = 0.
	 */
	private void drawVolume(Graphics gr, int fromOffset, int fromLevel, int toOffset, int toLevel) {
		int fromY = ((MAX_NOTES-fromLevel-1) * getHeight()) / MAX_NOTES;
		int toY = ((MAX_NOTES-toLevel-1) * getHeight()) / MAX_NOTES;
    	gr.setColor(Color.GRAY);
		gr.drawLine(fromOffset, fromY, toOffset, fromY);
		gr.drawLine(toOffset, fromY, toOffset, toY);
	}

	public void actionPerformed(AppActionEvent event) {
		super.actionPerformed(event);
		switch (event.getType()) {
    	case 21:
    	case 26:
    	case 32:
    		// These events are sent for every track; only the track this drawer shows is
    		// repainted.
    		if (event.getTrackIndex() == getTrackInfo().getTrackIndex()) {
    			repaint();
    		}
    		break;
		}
	}
}
