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

/**
 * Draws one track as notes on a grand staff of 37 lines, with clefs placed over the visible area.
 */
public class ScoreDrawer extends SequenceDrawer {
	private static final long serialVersionUID = 1L;
	private static final int STAFF_LINES = 37;
	private static final int NOTE_POSITIONS = 75;
	private static final int MAX_NOTES = 128;
	public static final int[] flatPositions = {34,31,35,32,36,33,37};
	public static final int[] sharpPositions = {30,33,29,32,35,31,34};

	private int _noteSpace = 9;
	private int _transposeLevel = 0;
	private TrackInfo _trackInfo;
	
	public ScoreDrawer(TrackInfo ti) {
		_trackInfo = ti;
        setBackground(Color.WHITE);
        setForeground(Color.GRAY);
        setDrawMeasureNumber(false);
        setDrawMeasureGrid(true);
        setDrawBeatGrid(0);
        setBeatGridHeight(0);
        // Each staff line takes noteSpace pixels plus one for the line itself; with noteSpace 9
        // the height is 38 * 10 = 380.
        setHeight((STAFF_LINES+1) * (_noteSpace +1));
    	YodiEnv.addEventListener(this, 26);
	}
	
	public void setTrackInfo(TrackInfo ti) {
		_trackInfo = ti;
		repaint();
	}
	
	public TrackInfo getTrackInfo() {
		return _trackInfo;
	}
	
	public void setNoteSpace(int space) {
		_noteSpace = space;
        setHeight((STAFF_LINES+1) * (_noteSpace +1));
	}
	
	public int getNoteSpace() {
		return _noteSpace;
	}

	protected void drawContents(Graphics gr) {
        // Staff first, then notes over it, and clefs last so they stay on top.
        drawStaff(gr);
        drawNotes(gr);
        drawClefs(gr);
	}

	private void drawNotes(Graphics gr) {
		ArrayList<Note> notes = _trackInfo.getNotes();
        Rectangle clip = gr.getClipBounds();
        Rectangle rect = new Rectangle();
        for (Note note : notes) {
        	rect.x = tickToX(note.getStartTick());
        	if (rect.x > clip.x + clip.width) {
        		break;		// optimization: clipping
        	}
        	// Transposing can push a note outside 0..127; such notes are skipped rather than
        	// clamped.
        	int noteIdx = note.getNumber() + _transposeLevel;
        	if (noteIdx < 0 || noteIdx > 127) {
        		continue;
        	}
        	rect.y = getNoteLevelY(getNoteLevel(noteIdx));
        	rect.width = tickToX(note.getEndTick()) - rect.x;
        	rect.height = _noteSpace;
        	// Notes that start left of the clip are still visited; this test skips the ones that
        	// do not overlap it.
        	if (!clip.intersects(rect)) {
        		continue;  // don't draw notes out of clipping box
        	}
        	if (note.isSelected()) {
        		gr.setColor(Color.RED);
        	} else if (note.isBlack()) {
        		gr.setColor(YodiEnv.getPreferences().getTrackFg().brighter());
        	} else {
        		gr.setColor(YodiEnv.getPreferences().getTrackFg());
        	}
        	// Moves the bar up by half a note space so it is centered on its staff position.
        	gr.fillRect(rect.x, rect.y-((_noteSpace-1)/2), rect.width, rect.height);
        }
	}

	private void drawStaff(Graphics gr) {
        Rectangle clip = gr.getClipBounds();
        int y = _noteSpace;
		int i;
        for (i=1; i<=STAFF_LINES; i++) {
        	// Lines 15 to 25, except 20, are drawn black as the two staves; line 20 and all lines
        	// outside that range are light gray guide lines.
        	if (i == 20 || (i < 15 || i > 25)) {
        		gr.setColor(new Color(230,230,230));
        	} else {
        		gr.setColor(Color.BLACK);
        	}
        	gr.drawLine(clip.x, y, clip.width+clip.x, y);
        	y = y + _noteSpace +1;
        }
	}
	
	private void drawClefs(Graphics gr) {
		Font font = YodiEnv.getMusicFont();
		if (font == null) {
			return;
		}
        gr.setFont(font.deriveFont((_noteSpace*3.2f)));
        gr.setColor(Color.BLACK);
        // The parent's x location is negative when scrolled, so negating it keeps the clefs 6
        // pixels from the visible left edge.
        int x = (int)(getParent().getLocation().getX() * -1.0) + 6;
        gr.drawString(":", x, 18*(_noteSpace+1));
        gr.drawString("$", x, 24*(_noteSpace+1));
	}
	
	private void drawKeySignature(Graphics gr) {
        ArrayList<MidiEvent> me = YodiEnv.getSequencePlayer().getSequenceInfo().getKeySignatureEvents();
        int oldKey = 0;
        for (int i=0; i < me.size(); i++) {
        	MetaMessage mm = (MetaMessage)me.get(i).getMessage();
        	// The first data byte of a key signature meta message is the signed number of sharps
        	// (positive) or flats (negative).
        	int newKey = mm.getData()[0];
        	drawKey(gr, me.get(i).getTick(), MetaMessageUtils.getDataString(mm), newKey, oldKey);
        	oldKey = newKey;
        }
	}
	
	private void drawKey(Graphics gr, long tick, String keyName, int key, int oldKey) {		
		// Positions index flatPositions or sharpPositions, so numSigns above 7 would go past the
		// end of these arrays.
		int numSigns = key < 0 ? key*-1 : key;
		boolean flat = key < 0 ? true : false;
		int x = tickToX(tick);
        gr.setColor(Color.BLACK);
        gr.setFont(new Font("SansSerif", Font.PLAIN, 10));
        int y = getNoteLevelY(28);
        gr.drawString(keyName, x + 2, y);
        gr.setColor(Color.BLACK);
        gr.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // add "natural" signals
        if (numSigns == 0 && oldKey != 0) {
        	int oldNumSigns =  oldKey < 0 ? oldKey*-1 : oldKey;
        	boolean oldFlat = oldKey < 0 ? true : false;
        	for (int i=0; i<oldNumSigns; i++) {
        		x += 4;
        		if (oldFlat) {
        			y = getNoteLevelY(flatPositions[i]);
        			gr.drawString("?", x, y + 5);
        			// A position 14 higher is two octaves lower, which puts the same sign on the
        			// lower staff.
        			y = getNoteLevelY(flatPositions[i]+14);
        			gr.drawString("?", x, y + 5);
        		} else {
        			y = getNoteLevelY(sharpPositions[i]);
        			gr.drawString("?", x, y + 5);
        			y = getNoteLevelY(sharpPositions[i]+14);
        			gr.drawString("?", x, y + 5);
        		}
        	}
        }
        // add signals
		for (int i=0; i<numSigns; i++) {
			x += 4;
			if (flat) {
				y = getNoteLevelY(flatPositions[i]);
				gr.drawString("b", x, y + 4);
				y = getNoteLevelY(flatPositions[i]+14);
				gr.drawString("b", x, y + 4);
			} else {
				y = getNoteLevelY(sharpPositions[i]);
				gr.drawString("#", x, y + 5);
				y = getNoteLevelY(sharpPositions[i]+14);
				gr.drawString("#", x, y + 5);
			}
		}
	}

	private int getNoteLevelY(int noteLevel) {
		// Each position is half a line step, so positions alternate between lines and spaces; with
		// noteSpace 9, level 28 gives 10 * 28 / 2 - 1 = 139.
		return ((_noteSpace+1) * noteLevel) / 2 - 1;
	}

	public void setTransposeLevel(int level) {
		_transposeLevel = level;
		repaint();
	}

	/**
	 * Maps a note number to a staff position that counts 7 per octave, with higher notes at lower
	 * values. A sharp has the same position as its natural; index 1 keeps the default 0 like index
	 * 0.
	 */
	private int getNoteLevel(int noteIdx) {
	    int noteId = noteIdx % 12;
	    int octaveIdx = (noteIdx / 12);
	    int[] octLvl = new int[12];
	    octLvl[0] = 0; octLvl[2] = 1; octLvl[3] = 1; octLvl[4] = 2; octLvl[5] = 3; octLvl[6] = 3; octLvl[7] = 4; octLvl[8] = 4;
	    octLvl[9] = 5; octLvl[10] = 5; octLvl[11] = 6;
		// For example, note 60 gives 75 - 5*7 - 0 = 40.
		return NOTE_POSITIONS - (octaveIdx*7) - octLvl[noteId];
	}

	public void actionPerformed(AppActionEvent event) {
		super.actionPerformed(event);
		switch (event.getType()) {
    	case 26:
    		if (event.getTrackIndex() == _trackInfo.getTrackIndex()) {
    			repaint();
    		}
    		break;
		}
	}

}
