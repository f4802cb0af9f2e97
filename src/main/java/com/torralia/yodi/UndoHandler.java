package com.torralia.yodi;

import com.torralia.midi.MidiUtils;

import java.util.ArrayList;

import javax.sound.midi.Sequence;

/**
 * History of sequence snapshots for undo and redo. Each entry is a copy, so later edits of the
 * live sequence do not change it.
 */
public class UndoHandler {

	private ArrayList<Sequence> _history = new ArrayList<Sequence>();
	private int _index = -1;

	public UndoHandler() {
	}

	public void clearSequenceHistory() {
		_history.clear();
		_index = -1;
	}

	/**
	 * Stores a copy of the sequence as the current entry; entries after the current one are
	 * dropped.
	 */
	public void addSequenceHistory(Sequence seq) {
		try {
			// The clone is made before anything is removed, so a failed copy leaves the history
			// and _index as they were.
			Sequence copy = MidiUtils.cloneSequence(seq);
			// With _index 1 of four entries, entries 2 and 3 are dropped and the copy becomes
			// entry 2.
			while (_history.size() > _index + 1) {
				_history.remove(_history.size() - 1);
			}
			_history.add(copy);
			_index = _history.size() - 1;
		} catch (Exception ex) {
			MidiYodi.logError("UndoHandler.addSequenceHistory", ex);
		}
	}

	public boolean hasPreviousSequence() {
		return _index > 0;
	}

	public boolean hasNextSequence() {
		return _index < _history.size() - 1;
	}

	public Sequence getPreviousSequence() {
		return _history.get(--_index);
	}

	public Sequence getNextSequence() {
		return _history.get(++_index);
	}
}
