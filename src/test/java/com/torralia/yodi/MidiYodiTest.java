package com.torralia.yodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JToolBar;

import org.junit.Test;

public class MidiYodiTest {

	@Test
	public void startShowsTheTrialMessageThenTheMainWindow() throws Exception {
		MidiYodi main = GuiTestSupport.mainWindow();

		synchronized (GuiTestSupport.ANSWERED) {
			assertTrue(GuiTestSupport.ANSWERED.toString(), GuiTestSupport.ANSWERED.get(0).startsWith(YodiEnv.getString("trial.title") + ":"));
		}
		assertTrue(main.isShowing());
		assertEquals("[File, Edit, Window, Playback, Help]",
				GuiTestSupport.find(main.getJMenuBar(), JMenu.class).stream().map(JMenu::getText).collect(Collectors.toList()).toString());
		assertEquals(2, GuiTestSupport.find(main.getContentPane(), JToolBar.class).size());
		List<JLabel> labels = GuiTestSupport.find(main.getTracksPanel(), JLabel.class);
		assertTrue(labels.stream().anyMatch(l -> l.getText().startsWith("Welcome to MidiYodi")));
	}
}
