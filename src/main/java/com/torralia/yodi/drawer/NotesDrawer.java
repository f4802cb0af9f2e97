/*
 * Draws a compact view of one track: each note is a horizontal line whose height comes from its
 * pitch scaled to the component height, and the track's volume events are drawn as a gray step
 * line reaching to the end of the sequence. The drawer registers for volume, data and
 * note-selection events and repaints only when an event names its own track.
 */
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

public class NotesDrawer extends SequenceDrawer implements AppActionListener {
	
	private static final long serialVersionUID = 1L;
	
	private static final int MAX_NOTES = 128;

	private TrackInfo _trackInfo;
	private TrackControlPanel _trackControlPanel;
	
    public NotesDrawer(int track) {
    	// The track info is looked up once here and kept for every later paint and event check.
    	_trackInfo = YodiEnv.getSequencePlayer().getSequenceInfo().getTrackInfo(track);

    	// repaint on player position, volume and note selection events
    	YodiEnv.addEventListener(this, AppActionEvent.TRACK_VOLUME_CHANGED);
    	YodiEnv.addEventListener(this, AppActionEvent.TRACK_DATA_CHANGED);
    	YodiEnv.addEventListener(this, AppActionEvent.NOTE_SELECTION_CHANGED);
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
    
    protected void drawContents(Graphics gr) {
		Rectangle clip = gr.getClipBounds();
		
		int x, y, level, endX;
		ArrayList<Note> notes = _trackInfo.getNotes();

		for (Note note : notes) {
			x = tickToX(note.getStartTick());
			// Stops at the first note starting past the clip, relying on notes ordered by start
			// tick.
			if (x > clip.x + clip.width) {
				break;
			}
			level = MAX_NOTES - note.getNumber();
			endX = tickToX(note.getEndTick());
			// Pitch scales to height; with a height of 64, note 60 gives level 68 and y = 68 * 64
			// / 128 = 34, note 127 gives y = 0.
			y = level * getHeight() / MAX_NOTES;
			gr.setColor(note.isSelected() ? Color.RED : getForeground());
			gr.drawLine(x, y, endX, y);
		}

		ArrayList<VolumeEvent> volumes = _trackInfo.getVolumes();
		if (volumes.size() == 0) {
			return;
		}

		// note: if there are notes behind the minimum volume, we don't draw it correctly

		int offset;
		// -1 marks that no earlier volume exists, so the first event only records its position.
		int lastVolumeOffset = -1;
		int level1;
		int lastVolumeLevel = volumes.get(0).getLevel();
		for (int i = 0; i < volumes.size(); i++) {
			offset = tickToX(volumes.get(i).getTick());
			level1 = volumes.get(i).getLevel();
			if (lastVolumeOffset != -1) {
				drawVolume(gr, lastVolumeOffset, lastVolumeLevel, offset, level1);
			}
			lastVolumeLevel = level1;
			lastVolumeOffset = offset;
			// The last volume level is extended as a flat line to the sequence's tick length.
			if (i == volumes.size() - 1) {
				offset = tickToX(YodiEnv.getSequencePlayer().getTickLength());
				drawVolume(gr, lastVolumeOffset, lastVolumeLevel, offset, lastVolumeLevel);
			}
		}
	}

	private void drawVolume(Graphics gr, int fromOffset, int fromLevel, int toOffset, int toLevel) {
		// Levels use one row less than pitches; level 100 at height 64 gives (128 - 100 - 1) * 64
		// / 128 = 13.
		int fromY = (MAX_NOTES - fromLevel - 1) * getHeight() / MAX_NOTES;
		int toY = (MAX_NOTES - toLevel - 1) * getHeight() / MAX_NOTES;
		gr.setColor(Color.GRAY);
		// Draws a step: flat at the old level up to the new event, then vertical to the new level.
		gr.drawLine(fromOffset, fromY, toOffset, fromY);
		gr.drawLine(toOffset, fromY, toOffset, toY);
	}
	
	public void actionPerformed(AppActionEvent event) {
		// The superclass handles the event first; this method only adds repaints for its own
		// track.
		super.actionPerformed(event);

		switch (event.getType()) {
		case AppActionEvent.TRACK_VOLUME_CHANGED:
		case AppActionEvent.TRACK_DATA_CHANGED:
		case AppActionEvent.NOTE_SELECTION_CHANGED:
			if (event.getTrackIndex() == getTrackInfo().getTrackIndex()) {
				repaint();
			}
			break;
		}
	}

}
