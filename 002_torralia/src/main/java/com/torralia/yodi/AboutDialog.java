package com.torralia.yodi;

import com.torralia.misc.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends JDialog
{
	public static final String TITLE = "abw.title";
	public static final String ICON16 = "about16.png";
	public static final String ICON24 = "about24.png";

	JLabel _licenseLbl;
	public AboutDialog(Frame owner)
	{
		super(owner);
		// The version is appended straight after the localized title, with no separator.
		setTitle(YodiEnv.getString(TITLE)+ "3.3");
		// Hiding keeps the same instance for reuse, so setVisible runs again on every show.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setResizable(false);
		JLabel logoLbl = 
			new JLabel(GUIUtils.getImageIcon("images", "Yodi256x256.png"));
		logoLbl.setBackground(Color.WHITE);
		JLabel lbl = 
			new JLabel(
				"<html><b>MidiYodi 3.3</b><br><br>"+
				YodiEnv.getString("abw.about")+"<br><br>"+
				YodiEnv.getString("abw.copyright"));
		
		lbl.setOpaque(true);
		lbl.setBackground(Color.WHITE);
		lbl.setForeground(Color.GRAY);
		// A single space reserves one line of height when pack runs, so later text does not change
		// the layout.
		_licenseLbl = new JLabel(" ");
		_licenseLbl.setHorizontalAlignment(JLabel.CENTER);
		_licenseLbl.setBackground(Color.WHITE);
		_licenseLbl.setForeground(Color.RED);
		JPanel gp = new JPanel(new BorderLayout());
		gp.setBackground(Color.WHITE);
		gp.setBorder(new EmptyBorder(10, 25, 25, 25));
		gp.add(logoLbl, BorderLayout.WEST);
		gp.add(lbl, BorderLayout.CENTER);
		gp.add(_licenseLbl, BorderLayout.NORTH);
		setContentPane(gp);
		pack();
	}

	public void setVisible(boolean vis)
	{
		// The license is checked each time the dialog is shown or hidden, so a key entered after
		// construction is reflected. A blank space replaces the text so the label keeps its
		// height.
		super.setVisible(vis);
		boolean licensed = 
			YodiEnv.getPreferences().isLicenseKeyValid();
		_licenseLbl.setText(licensed ? " " : "TRIAL VERSION");
	}
}
