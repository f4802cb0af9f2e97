/*
 * Help window that shows HTML pages loaded from a fixed remote root in a read-only editor pane. A
 * column of buttons on the left carries page file names as action commands, and clicking one loads
 * that page. It opens on the main-window page, and closing only hides it, so the frame and its
 * current page can be shown again.
 */
package com.torralia.yodi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class OnlineHelp extends JFrame implements ActionListener
{
	/**
	 * Page names are appended to this root directly, so each must be a path relative to it.
	 */
	public static final String HELP_URL_ROOT = "http://www.help.example/midiyodi/help/";
	public static final String TITLE	= "hpw.title";
	public static final String ICON16   = "help16.png";
	public static final String ICON24   = "help24.png";
	public static final String ICON48   = "help48.png";

	private JEditorPane			_pane;

	public OnlineHelp(JFrame parent)
	{
		setTitle("MidiYodi Help");
		setIconImage(MidiYodi.getYodiIconImage());
		// Hiding instead of disposing keeps the frame reusable.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		_pane = new JEditorPane();
		_pane.setEditable(false);
		_pane.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));

		JScrollPane sp = new JScrollPane(_pane);
		sp.setPreferredSize(new Dimension(800, 600));

		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(createHelpButtons(), BorderLayout.LINE_START);
		contentPane.add(sp, BorderLayout.CENTER);

		setContentPane(contentPane);
		// The first page loads before pack, so the size comes from the scroll pane's 800x600
		// preference.
		showHelpUrl("main_window.html");
		pack();
		setLocationRelativeTo(parent);
	}

	private JPanel createHelpButtons()
	{
		// A single grid column gives every button the same size.
		JPanel tb = new JPanel(new GridLayout(0, 1, 5, 5));
		tb.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JButton btn = new JButton(YodiEnv.getString("mnw.title"), YodiEnv.getIcon("Yodi16x16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("main_window.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("few.title"), YodiEnv.getIcon("midi_explorer16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("file_explorer.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("kxw.title"), YodiEnv.getIcon("keyboard16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("keyboard_examiner.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("sxw.title"), YodiEnv.getIcon("score16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("score_examiner.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("exw.title"), YodiEnv.getIcon("event_examiner16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("event_examiner.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("eew.title"), YodiEnv.getIcon("message_edit16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("event_editor.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("tsw.title"), YodiEnv.getIcon("documents16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("track_saver.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("jbw.title"), YodiEnv.getIcon("jukebox16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("jukebox.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("prw.title"), YodiEnv.getIcon("preferences16.png"));
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setActionCommand("preferences.html");
		btn.addActionListener(this);
		tb.add(btn);
		return tb;
	}

	/**
	 * Builds the URL by concatenation and loads it with setPage. Any IOException, which includes a
	 * malformed URL, is shown as a message in the pane instead. The content type is set before the
	 * text so that the break tag renders as HTML.
	 */
	public void showHelpUrl(String pageName)
	{
		try
		{
			URL url = new URL(HELP_URL_ROOT + pageName);
			_pane.setPage(url);
		}
		catch (IOException ex)
		{
			_pane.setContentType("text/html");
			_pane.setText("Cannot load help URL:<br>" + HELP_URL_ROOT + pageName);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Each button's action command is a page name, so it is passed straight through.
		showHelpUrl(e.getActionCommand());
	}
}
