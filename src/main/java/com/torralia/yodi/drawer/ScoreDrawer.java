package com.torralia.yodi.drawer;

import com.torralia.event.AppActionEvent;
import com.torralia.midi.MetaMessageUtils;
import com.torralia.midi.Note;
import com.torralia.midi.TrackInfo;
import com.torralia.yodi.YodiEnv;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;

public class ScoreDrawer extends SequenceDrawer {
	private static final long serialVersionUID = 1L;
	private static final int STAFF_LINES = 37;
	private static final int NOTE_POSITIONS = STAFF_LINES + 38;
	private static final int MAX_NOTES = 128;
	public static final int[] flatPositions = {34, 31, 35, 32, 36, 33, 37};
	public static final int[] sharpPositions = {30, 33, 29, 32, 35, 31, 34};
	
	private TrackInfo _trackInfo;
	private int _noteSpace = 9;
	private int _transposeLevel = 0; // used for transpose instruments

	/**
	 * ScoreDrawer constructor.
	 * @param ti
	 */
	public ScoreDrawer(TrackInfo ti) {
		_trackInfo = ti;
		setBackground(Color.WHITE);
		setForeground(Color.GRAY);
		setDrawMeasureNumber(false);
		setDrawMeasureGrid(true);
		setDrawBeatGrid(0);
		setBeatGridHeight(0);
		// The height must cover 38 staff spacings and is recomputed whenever the spacing changes.
		setHeight(38 * (_noteSpace + 1));
		YodiEnv.addEventListener(this, AppActionEvent.TRACK_DATA_CHANGED);
	}

    /**
     * Set the track (with the respective notes) to be displayed as score.
     * @param ti
     */
	public void setTrackInfo(TrackInfo ti) {
		_trackInfo = ti;
		repaint();
	}
	
    /**
     * Get the track (with the respective notes) to be displayed as score.
     */
	public TrackInfo getTrackInfo() {
		return _trackInfo;
	}

	/**
	 * Set the correct spacing between notes.
	 */	
	public void setNoteSpace(int ns) {
		_noteSpace = ns;
		// Reset height
		setHeight(38 * (_noteSpace + 1));
	}

	/**
	 * Get the correct spacing between notes.
	 */	
	public int getNoteSpace() {
		return _noteSpace;
	}

	/**
	 * Draw everything
	 */
	protected void drawContents(Graphics gr) {
		drawStaff(gr);
		drawNotes(gr);
		drawClefs(gr);	
	}
	
	/**
	 * Draw all notes from the track.
	 * @param gr
	 */
	private void drawNotes(Graphics gr) {
		ArrayList<Note> notes = _trackInfo.getNotes();
		Rectangle clip = gr.getClipBounds();
		Rectangle rect = new Rectangle();

		for (Note note : notes) {

			// Check if the note is in the drawing clip
			rect.x = tickToX(note.getStartTick());
			// The break assumes notes are ordered by start tick; every later note would also start
			// right of the clip.
			if (rect.x > clip.x + clip.width)
				break;

			int noteIdx = note.getNumber() + _transposeLevel;
			// Indices outside 0..127 after transposing are skipped, which also keeps the
			// arithmetic in getNoteLevel non-negative.
			if (noteIdx < 0 || noteIdx > MAX_NOTES - 1)
				continue;
			rect.y = getNoteLevelY(getNoteLevel(noteIdx));
			// width etc.
			rect.width = tickToX(note.getEndTick()) - rect.x;
			// A note shorter than one pixel would otherwise be invisible, so it is given a width
			// of 1.
			if (rect.width == 0)
				rect.width = 1;
			rect.height = _noteSpace;
			
			if (!clip.intersects(rect))
				continue;
			
			// Select the color
			if (note.isSelected())
				gr.setColor(Color.RED);
			else if (note.isBlack())
				gr.setColor(YodiEnv.getPreferences().getTrackFg().brighter());
			else
				gr.setColor(YodiEnv.getPreferences().getTrackFg());
			
			// The rectangle is centred vertically on the level's y; with _noteSpace 9 it starts 4
			// pixels above it.
			gr.fillRect(rect.x, rect.y-(_noteSpace-1)/2, rect.width, rect.height);
		}
	}
	
	/**
	 * Draw staff for notes.
	 * @param gr
	 */
	private void drawStaff(Graphics gr) {
		Rectangle clip = gr.getClipBounds();
		int y = _noteSpace;
		
		// Only lines 15 to 25 are black, apart from line 20, which stays light grey; this gives
		// two five-line staves around a faint middle-C line.
		for (int i=1; i<=STAFF_LINES; i++) {
			// Clef C
			if (i==20)
				gr.setColor(new Color(230, 230, 230));
			else if (i>=15 && i<=25)
				gr.setColor(Color.BLACK);
			else
				gr.setColor(new Color(230, 230, 230));
			
			gr.drawLine(clip.x, y, clip.width + clip.x, y);
			y = y + _noteSpace + 1;
		}		
	}
	
	/**
	 * Draw clef G and F.
	 * @param gr
	 */
	private void drawClefs(Graphics gr) {
		Font font = YodiEnv.getMusicFont();
		if (font==null)
			return;
		// Set font
		gr.setFont(font.deriveFont(_noteSpace * 3.2f));
		gr.setColor(Color.BLACK);
		// The negated parent location offsets the clefs by the visible scroll position, so they
		// stay 6 pixels from the visible left edge.
		int x = (int)(getParent().getLocation().getX() * -1.0) + 6;
		gr.drawString(":", x, 18 * (_noteSpace + 1)); // clef G
		gr.drawString("$", x, 24 * (_noteSpace + 1)); // clef F
	}

	private void drawKeySignature(Graphics gr) {
		ArrayList<MidiEvent> me = YodiEnv.getSequencePlayer().getSequenceInfo().getKeySignatureEvents();
		int oldKey = 0;

		for (int i = 0; i < me.size(); i++) {
			MetaMessage mm = (MetaMessage)me.get(i).getMessage();
			// A negative count means flats and a positive count means sharps; it is the signed
			// first data byte.
			int newKey = mm.getData()[0];
			drawKey(gr, me.get(i).getTick(), MetaMessageUtils.getDataString(mm), newKey, oldKey);
			oldKey = newKey;
		} 
	}
	
	private void drawKey(Graphics gr, long tick, String keyName, int key, int oldKey) {
		int numSigns = (key<0) ? key*(-1) : key;
		boolean flat = (key<0) ? true : false;
		int x = tickToX(tick);
		int y;
		
		gr.setColor(Color.BLACK);
		gr.setFont(new Font("SansSerif", Font.PLAIN, 10));
		y = getNoteLevelY(28);
		gr.drawString(keyName, x+2, y);
		
		gr.setColor(Color.BLACK);
		gr.setFont(new Font("SansSerif", Font.PLAIN, 12));

		// If the new key is 0, clear the previous key
		if (numSigns==0 && oldKey!=0) {
			int oldNumSigns = (oldKey<0) ? oldKey*(-1) : oldKey;
			boolean oldFlat = (oldKey<0) ? true : false;

			for (int i=0; i<oldNumSigns; i++) {
				x = x + 4;
				if (oldFlat) {
					y = getNoteLevelY(flatPositions[i]);
					gr.drawString("?", x, y + 5);
					// Adding 14 levels, two octaves, repeats the sign on the lower staff.
					y = getNoteLevelY(flatPositions[i] + 14);
					gr.drawString("?", x, y + 5);
				} else {
					y = getNoteLevelY(sharpPositions[i]);
					gr.drawString("?", x, y + 5);
					y = getNoteLevelY(sharpPositions[i] + 14);
					gr.drawString("?", x, y + 5);
				}
			}
		}
		
		for (int i=0; i<numSigns; i++) {
			x = x + 4;
			if (flat) {
				y = getNoteLevelY(flatPositions[i]);
				gr.drawString("b", x, y + 4); // flat
				y = getNoteLevelY(flatPositions[i] + 14);
				gr.drawString("b", x, y + 4); // flat
			} else {
				y = getNoteLevelY(sharpPositions[i]);
				gr.drawString("#", x, y + 5); // sharp
				y = getNoteLevelY(sharpPositions[i] + 14);
				gr.drawString("#", x, y + 5); // sharp
			}
		}
	}
	
	/**
	 * Get the Y of the given noteLevel.
	 * @param noteLevel
	 */
	private int getNoteLevelY(int noteLevel) {
		// Two levels per staff spacing of _noteSpace + 1 pixels; with _noteSpace 9, level 40 maps
		// to 10 * 40 / 2 - 1 = 199.
		return (_noteSpace + 1) * noteLevel / 2 - 1;
	}
	
	/**
	 * Set the transpose level (used for transpose instruments)
	 * @param level
	 */
	public void setTransposeLevel(int level) {
		_transposeLevel = level;
		repaint();
	}	
	
	/**
	 * Convert noteIdx to 75 - staff lines
	 * @param noteIdx
	 */
	private int getNoteLevel(int noteIdx) {
		int noteId = noteIdx % 12;
		int octaveIdx = noteIdx / 12;

		/* C    #C    D    #D    E    F    #F    G    #G    A    #A    B
		 * 0     0    1     1    2    3     3    4     4    5     5    6
		 */
		int[] semitoneLevels = new int[12];
		// A sharp shares the level of the natural below it, so index 1 (C sharp) keeps the zero it
		// is created with.
		semitoneLevels[2] = 1;
		semitoneLevels[3] = 1;
		semitoneLevels[4] = 2;
		semitoneLevels[5] = 3;
		semitoneLevels[6] = 3;
		semitoneLevels[7] = 4;
		semitoneLevels[8] = 4;
		semitoneLevels[9] = 5;
		semitoneLevels[10] = 5;
		semitoneLevels[11] = 6;
		
		int[] octaveLevels = semitoneLevels;
		
		// Levels count upward from the bottom: each octave adds 7 diatonic steps, so middle C (60,
		// octave 5) gives 75 - 35 - 0 = 40 and the D above gives 39.
		return NOTE_POSITIONS - (octaveIdx * 7) - octaveLevels[noteId];
	}

	/**
	 * Handle the repaint events.
	 * @param e
	 */
	public void actionPerformed(AppActionEvent e) {
		super.actionPerformed(e);
		switch (e.getType()) {
		case AppActionEvent.TRACK_DATA_CHANGED:
			// Only events for this drawer's own track trigger a repaint.
			if (e.getTrackIndex()==_trackInfo.getTrackIndex())
				repaint();
			break;
		}
	}
}
