/*
 * Exercises the preference dialog, the stored preferences and the about and help commands, each
 * against the main window. start creates the user.home directory before the window is built,
 * because the preferences file is kept there, and sets answer to 0. preferences() opens the dialog
 * through the showpref command and finds it among the windows owned by the main window. Tests then
 * change a setting, confirm it with clickOk and check both the stored value and what the window
 * shows.
 */
package com.torralia.yodi;

import static com.torralia.yodi.GuiTestSupport.command;
import static com.torralia.yodi.GuiTestSupport.find;
import static com.torralia.yodi.GuiTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.torralia.midi.MidiTestData;
import com.torralia.misc.GUIUtils;
import com.torralia.yodi.YodiPreferences.Theme;
import com.torralia.yodi.drawer.NotesDrawer;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferencesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MidiYodi _main;

	@Before
	public void start() throws Exception {
		new File(System.getProperty("user.home")).mkdirs();
		_main = GuiTestSupport.mainWindow();
		GuiTestSupport.answer = 0;
	}

	private PreferenceDialog preferences() throws Exception {
		command(_main, "showpref");
		// The dialog is looked up among the owned windows after the command runs; get throws if no
		// PreferenceDialog is open.
		return (PreferenceDialog) Arrays.stream(_main.getOwnedWindows()).filter(w -> w instanceof PreferenceDialog).findFirst().get();
	}

	private static void clickOk(PreferenceDialog dialog) throws Exception {
		// Matches on the localized OK label, so the lookup works in any display language. Every
		// button with that text is clicked.
		for (JButton b : find(dialog.getContentPane(), JButton.class)) {
			if (YodiEnv.getString("gen.ok").equals(b.getText())) {
				onEdt(() -> b.doClick());
			}
		}
	}

	@Test
	public void themeChosenInTheDialogColoursTheLanes() throws Exception {
		PreferenceDialog dialog = preferences();
		// The theme combo is picked out by its first item being a Theme. The assertions below
		// expect index 3 to be the theme named Green.
		@SuppressWarnings("unchecked")
		JComboBox<Theme> themes = find(dialog.getContentPane(), JComboBox.class).stream()
				.filter(c -> c.getItemAt(0) instanceof Theme).findFirst().get();
		onEdt(() -> themes.setSelectedIndex(3));

		clickOk(dialog);
		// The song is loaded only after OK, so its lanes are built with the chosen theme.
		GuiTestSupport.load(_main, MidiTestData.song(), 1, folder.newFile("song.mid"));

		Color green = YodiPreferences.findTheme("Green").trackBg;
		assertEquals(green, YodiEnv.getPreferences().getTrackBg());
		NotesDrawer lane = find(_main.getTracksPanel(), NotesDrawer.class).get(0);
		// Paints the first notes lane into an off-screen image on the event thread. It samples the
		// pixel two in from the right edge and five down, which must be the theme's track
		// background.
		Color painted = onEdt(() -> {
			BufferedImage img = new BufferedImage(lane.getWidth(), lane.getHeight(), BufferedImage.TYPE_INT_RGB);
			lane.paint(img.getGraphics());
			return new Color(img.getRGB(lane.getWidth() - 2, 5));
		});
		assertEquals(green, painted);
	}

	@Test
	public void anInvalidLicenceKeyIsRefusedAndNotStored() throws Exception {
		PreferenceDialog dialog = preferences();
		onEdt(() -> find(dialog.getContentPane(), JPasswordField.class).get(0).setText("NOT-A-KEY"));

		clickOk(dialog);

		synchronized (GuiTestSupport.ANSWERED) {
			// The key must be refused with a plain message and leave the stored key empty. The
			// dialog must stay open; it is hidden afterwards.
			assertTrue(GuiTestSupport.ANSWERED.contains("Message: " + YodiEnv.getString("prw.msg.invalid_key")));
		}
		assertEquals("", YodiEnv.getPreferences().getLicenseKey());
		assertTrue(dialog.isShowing());
		onEdt(() -> dialog.setVisible(false));
	}

	@Test
	public void windowSizesAndPreferencesAreReadBackAtTheNextStart() throws Exception {
		onEdt(() -> _main.setBounds(30, 40, 700, 450));
		// Sets the examiner so that the reloaded preferences can be compared against it.
		YodiEnv.getPreferences().setExaminer(YodiPreferences.SCORE_EXAMINER);

		// what exit() stores before the program ends
		YodiEnv.getPreferences().setMainWindowRectangle(GUIUtils.getPositionAndSize(_main));
		YodiEnv.getPreferences().savePreferences();

		// A newly built YodiPreferences acts as the next start and must return the same rectangle
		// and examiner.
		YodiPreferences next = new YodiPreferences();
		assertEquals(new Rectangle(30, 40, 700, 450), next.getMainWindowRectangle());
		assertEquals(YodiPreferences.SCORE_EXAMINER, next.getExaminer());
	}

	@Test
	public void aboutShowsTheProgramAndTheTrialLine() throws Exception {
		command(_main, "showabout");

		Window about = Arrays.stream(_main.getOwnedWindows()).filter(w -> w instanceof AboutDialog).findFirst().get();
		assertTrue(about.isShowing());
		// Joins every label text, with a null text turned into the word null by String.valueOf,
		// and then searches the result for the trial line and the localized about text.
		String texts = find(((AboutDialog) about).getContentPane(), JLabel.class).stream().map(l -> String.valueOf(l.getText())).reduce("", String::concat);
		assertTrue(texts, texts.contains("TRIAL VERSION"));
		assertTrue(texts, texts.contains(YodiEnv.getString("abw.about")));
		onEdt(() -> about.setVisible(false));
	}

	@Test
	public void helpNamesItsAddressWhereNoBrowserIsSupported() throws Exception {
		// Runs only where the platform cannot open a browser, because the help address is expected
		// in a message only in that case. The last recorded entry must be that message.
		assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));

		command(_main, "help");

		synchronized (GuiTestSupport.ANSWERED) {
			String last = GuiTestSupport.ANSWERED.get(GuiTestSupport.ANSWERED.size() - 1);
			assertTrue(last, last.startsWith("Message: ") && last.contains("https://docs.music-tools.example/wiki/display/MYDOC"));
		}
	}
}
