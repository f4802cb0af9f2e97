/*
 * Draws the meta events of one type from one track as labelled lines along the time axis, and
 * repaints when that track's data changes. The constructor registers the lane on the shared event
 * bus for track data changes. Each paint reads the current sequence info from the shared player,
 * so the lane shows the live sequence rather than a copy of its own.
 */
package com.torralia.yodi.drawer;

import com.torralia.event.AppActionEvent;
import com.torralia.midi.MetaMessageUtils;
import com.torralia.midi.SequenceInfo;
import com.torralia.midi.TrackInfo;
import com.torralia.yodi.YodiEnv;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.swing.Icon;

/**
 * A lane that shows the meta events of one type (marker, tempo, lyric...) of one track, each as a
 * line at its tick with its text.
 */
public class MetaEventDrawer extends SequenceDrawer {

	private static final long serialVersionUID = 1L;

	private final int _metaType;
	private final int _trackIndex;

	public MetaEventDrawer(int metaType, int trackIndex) {
		_metaType = metaType;
		_trackIndex = trackIndex;
		setDrawTextLine(true);
		YodiEnv.addEventListener(this, AppActionEvent.TRACK_DATA_CHANGED);
	}

	public String getTypeName() {
		return YodiEnv.getString(MetaMessageUtils.getTypePropertyName(_metaType));
	}

	public Icon getIcon() {
		return YodiEnv.getIcon(MetaMessageUtils.getIconName(_metaType));
	}

	@Override
	protected void drawContents(Graphics gr) {
		SequenceInfo seqInfo = YodiEnv.getSequencePlayer().getSequenceInfo();
		// An index outside the current sequence's tracks draws nothing instead of failing in
		// getTrackInfo.
		if (_trackIndex < 0 || _trackIndex >= seqInfo.getTrackCount()) {
			return;
		}
		TrackInfo ti = seqInfo.getTrackInfo(_trackIndex);
		Rectangle clip = gr.getClipBounds();
		for (MidiEvent event : ti.getMetaEvents(_metaType)) {
			// The loop stops at the first event right of the visible clip, which skips no visible
			// event only if getMetaEvents returns events in tick order.
			if (clip != null && tickToX(event.getTick()) > clip.x + clip.width) {
				break;
			}
			drawText(gr, MetaMessageUtils.getDataString((MetaMessage) event.getMessage()), event.getTick(), getForeground());
		}
	}

	@Override
	public void actionPerformed(AppActionEvent event) {
		super.actionPerformed(event);
		// The superclass sees the event first; this lane repaints only for a change to its own
		// track.
		if (event.getType() == AppActionEvent.TRACK_DATA_CHANGED && event.getTrackIndex() == _trackIndex) {
			repaint();
		}
	}
}
