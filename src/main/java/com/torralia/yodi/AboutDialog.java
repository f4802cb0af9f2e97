/*
 * Builds a fixed-size about window from a logo, a localized HTML text block and a status label,
 * and sets that label's text from the stored license-key check on every setVisible call. The
 * constructor lays the three labels out in a white BorderLayout panel and packs it once, and only
 * the status label changes after that.
 */
package com.torralia.yodi;

import com.torralia.misc.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends JDialog {

    public static final String TITLE = "abw.title";
    public static final String ICON16 = "about16.png";
    public static final String ICON24 = "about24.png";

    JLabel _licenseLbl;

    public AboutDialog(Frame owner) {
        super(owner);

        setTitle(YodiEnv.getString(TITLE) + " " + "2021.1.1 (Halsteren)");
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setResizable(false);

        // logo
        JLabel logoLbl = new JLabel(GUIUtils.getImageIcon("images", "Yodi256x256.png"));
        logoLbl.setBackground(Color.WHITE);

        // about
        JLabel lbl = new JLabel("<html><b>MidiYodi 2021.1.1 (Halsteren)"
                + "</b><br><br>"
                + YodiEnv.getString("abw.about") + "<br><br>"
                + YodiEnv.getString("abw.copyright") + "<br><br>"
                + YodiEnv.getString("abw.thanks") + "</html>");
        lbl.setOpaque(true);
        lbl.setBackground(Color.WHITE);
        lbl.setForeground(Color.GRAY);
        
        // non registered lbl
        _licenseLbl = new JLabel(" ");
        _licenseLbl.setHorizontalAlignment(SwingConstants.CENTER);
        _licenseLbl.setBackground(Color.WHITE);
        _licenseLbl.setForeground(Color.RED);

        // panel        
        JPanel gp = new JPanel(new BorderLayout());
        gp.setBackground(Color.WHITE);
        gp.setBorder(new EmptyBorder(10, 25, 25, 25));
        
        gp.add(logoLbl, BorderLayout.WEST);
        gp.add(lbl, BorderLayout.CENTER);
        gp.add(_licenseLbl, BorderLayout.NORTH);

        setContentPane(gp);
        pack();

    }

    @Override
    public void setVisible(boolean vis) {
        super.setVisible(vis);
        // Runs after the superclass call on both show and hide, so a license validated while the
        // dialog was closed removes the trial notice the next time it opens.
        _licenseLbl.setText(YodiEnv.getPreferences().isLicenseKeyValid() ? " " : "TRIAL VERSION");
        
    }
}
