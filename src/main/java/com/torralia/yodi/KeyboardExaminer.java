package com.torralia.yodi;

import com.torralia.midi.TrackInfo;
import com.torralia.yodi.drawer.KeyboardDrawer;
import com.torralia.yodi.drawer.SequenceDrawer;

import javax.swing.JFrame;

/**
 * Examiner window that shows one track in a KeyboardDrawer. The base constructor calls the overrides
 * before this class is initialized, so it keeps no fields of its own.
 */
public class KeyboardExaminer extends ExaminerFrame {

	/**
	 * Serialization version; the frame is not written out anywhere in this class.
	 */
	private static final long serialVersionUID = 1L;

	public KeyboardExaminer(JFrame parent, TrackInfo ti) {
		super(parent, ti);
	}

	@Override
	protected String getExaminerName() {
		return YodiEnv.getString("kxw.title");
	}

	@Override
	protected String getExaminerType() {
		return YodiPreferences.KEY_EXAMINER;
	}

	@Override
	protected SequenceDrawer getDrawer() {
		return new KeyboardDrawer(getTrackInfo());
	}

	@Override
	public void setTrackInfo(TrackInfo ti) {
		super.setTrackInfo(ti);
		// The base constructor can call this before the drawer exists, so a null drawer is
		// skipped. getDrawer() then builds the drawer from getTrackInfo().
		if (_drawer != null) {
			((KeyboardDrawer) _drawer).setTrackInfo(ti);
		}
	}

	/**
	 * The vertical slider sets the space between the notes.
	 */
	@Override
	protected void initUI() {
		// The range is set before the value, so the drawer's note space is not clamped to the
		// slider's old bounds.
		_vSlider.setMinimum(2);
		_vSlider.setMaximum(20);
		_vSlider.setValue(((KeyboardDrawer) _drawer).getNoteSpace());
	}

	@Override
	protected void verticalSliderChange(int value) {
		((KeyboardDrawer) _drawer).setNoteSpace(value);
	}
}
