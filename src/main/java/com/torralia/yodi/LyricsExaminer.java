package com.torralia.yodi;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Window that shows the lyrics of the song as one text. It is hidden on close and reused.
 */
public class LyricsExaminer extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextArea _textArea;

	public LyricsExaminer(JFrame parent) {
		super(parent, YodiEnv.getString("lxw.title"), false);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		_textArea = new JTextArea(20, 40);
		_textArea.setEditable(false);
		_textArea.setLineWrap(true);
		_textArea.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(_textArea);
		// The scroll pane's preferred size, not the 20 by 40 text area, decides the window size
		// through pack().
		scrollPane.setPreferredSize(new Dimension(450, 400));
		setContentPane(scrollPane);
		pack();
	}

	public void setLyrics(String text) {
		_textArea.setText(text);
		// After the text is replaced, the view can sit at the end. Moving the caret to 0 shows the
		// lyrics from the top.
		_textArea.setCaretPosition(0);
	}
}
