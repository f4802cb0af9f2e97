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

public class OnlineHelp extends JFrame implements ActionListener {

	/**
	 * Every help page is fetched from this remote root, so help needs network access.
	 */
	public static final String HELP_URL_ROOT = "http://www.help-site.example/midiyodi/help/";
	
	public static final String TITLE = "hpw.title";
	public static final String ICON16 = "help16.png";
	public static final String ICON24 = "help24.png";
	public static final String ICON48 = "help48.png";
	
	private JEditorPane _pane;
	
	public OnlineHelp(JFrame parent) {
		setTitle("MidiYodi Help");
		setIconImage(MidiYodi.getYodiIconImage());
		// Hiding rather than disposing keeps the frame and its loaded page for the next time it is
		// shown.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		
		_pane = new JEditorPane();
		_pane.setEditable(false);
		_pane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5)); 
		JScrollPane sp = new JScrollPane(_pane);
		sp.setPreferredSize(new Dimension(800, 600));
		
		// add components
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(createHelpButtons(), BorderLayout.BEFORE_LINE_BEGINS);
        contentPane.add(sp, BorderLayout.CENTER);
        setContentPane(contentPane);

        // The main window page is loaded while the frame is built, so the help window always opens
        // on that page.
        showHelpUrl("main_window.html");
        
        // pack
 		pack();
 		// center
 		setLocationRelativeTo(parent);
	}

	private JPanel createHelpButtons() {
		// Zero rows with one column stacks the buttons vertically and gives each button the same
		// size.
		JPanel tb = new JPanel(new GridLayout(0, 1, 5, 5));
		tb.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// create buttons
		JButton btn;

		btn = new JButton(YodiEnv.getString("mnw.title"), YodiEnv.getIcon("Yodi16x16.png"));
		btn.setMargin(new Insets(1,1,1,1));
		// Each button's action command is a page name relative to HELP_URL_ROOT, which
		// actionPerformed loads directly.
		btn.setActionCommand("main_window.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString(MidiFileExplorer.TITLE), YodiEnv.getIcon(MidiFileExplorer.ICON16));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand(MidiFileExplorer.HELP_PAGE);
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("kxw.title"), YodiEnv.getIcon("keyboard16.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("keyboard_examiner.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("sxw.title"), YodiEnv.getIcon("conduktor16.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("score_examiner.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("exw.title"), YodiEnv.getIcon("event_examiner16.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("event_examiner.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("eew.title"), YodiEnv.getIcon("message_edit16.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("event_editor.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("tsw.title"), YodiEnv.getIcon("documents16.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("track_saver.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("jbw.title"), YodiEnv.getIcon("jukebox16.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("jukebox.html");
		btn.addActionListener(this);
		tb.add(btn);
		btn = new JButton(YodiEnv.getString("prw.title"), YodiEnv.getIcon("preferences16.png"));
		btn.setMargin(new Insets(1,1,1,1));
		btn.setActionCommand("preferences.html");
		btn.addActionListener(this);
		tb.add(btn);

		return tb;
	}
	
	/**
	 * A bad URL or failed load shows a short message with the address in the pane instead of
	 * raising an error; MalformedURLException is a kind of IOException, so it is caught too.
	 */
	public void showHelpUrl(String pageName){
		try {
			URL url = new URL(HELP_URL_ROOT+pageName); 
			_pane.setPage(url);
		} catch (IOException ex) {
			// The pane keeps its current content type, so the "<br>" shows as a line break only if
			// the pane is already showing HTML.
			_pane.setText("Cannot load help URL:<br>"+HELP_URL_ROOT+pageName); 
		}
	}

	public void actionPerformed(ActionEvent e) {
		showHelpUrl(e.getActionCommand());
	}

}
