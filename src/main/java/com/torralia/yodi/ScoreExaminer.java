package com.torralia.yodi;

import com.torralia.midi.TrackInfo;
import com.torralia.yodi.drawer.ScoreDrawer;
import com.torralia.yodi.drawer.SequenceDrawer;

import javax.swing.JFrame;

/**
 * Examiner window that shows one track in a ScoreDrawer. The base constructor calls the overrides
 * before this class is initialized, so it keeps no fields of its own.
 */
public class ScoreExaminer extends ExaminerFrame {

	private static final long serialVersionUID = 1L;

	public ScoreExaminer(JFrame parent, TrackInfo ti) {
		super(parent, ti);
	}

	@Override
	protected String getExaminerName() {
		return YodiEnv.getString("sxw.title");
	}

	@Override
	protected String getExaminerType() {
		return YodiPreferences.SCORE_EXAMINER;
	}

	@Override
	protected SequenceDrawer getDrawer() {
		// Builds a new drawer on each call, for the current track.
		return new ScoreDrawer(getTrackInfo());
	}

	@Override
	public void setTrackInfo(TrackInfo ti) {
		super.setTrackInfo(ti);
		// _drawer is still null while the base class is being built, so the drawer only follows
		// the new track once it exists.
		if (_drawer != null) {
			((ScoreDrawer) _drawer).setTrackInfo(ti);
		}
	}

	/**
	 * The vertical slider sets the space between the notes.
	 */
	@Override
	protected void initUI() {
		// Note spacing runs from 2 to 20. The starting value comes from the drawer.
		_vSlider.setMinimum(2);
		_vSlider.setMaximum(20);
		_vSlider.setValue(((ScoreDrawer) _drawer).getNoteSpace());
	}

	@Override
	protected void verticalSliderChange(int value) {
		((ScoreDrawer) _drawer).setNoteSpace(value);
	}
}
