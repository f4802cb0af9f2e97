/*
 * Tests the language choice, the completeness of the translated resource bundles and event
 * dispatch to listeners. Before each test, the preferences file midiyodi.xml in user.home is
 * deleted and YodiEnv is initialized again, so each test starts without saved preferences. The
 * default locale is restored afterwards because the tests change it.
 */
package com.torralia.yodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torralia.event.AppActionEvent;
import com.torralia.yodi.GuiTestSupport.EventRecorder;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class YodiEnvTest {

	/**
	 * Captured when the test instance is created, before any test changes the default locale.
	 */
	private final Locale _locale = Locale.getDefault();

	@Before
	public void start() throws Exception {
		new File(System.getProperty("user.home")).mkdirs();
		new File(System.getProperty("user.home"), "midiyodi.xml").delete();
		YodiEnv.initialize();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(_locale);
	}

	@Test
	public void theChosenLanguageShowsAtTheNextStartWhateverTheLocale() throws Exception {
		// The stored language must win over the default locale both ways: French with an English
		// default, and English with a French default.
		Locale.setDefault(Locale.ENGLISH);
		YodiEnv.getPreferences().setLanguage("fr");
		YodiEnv.getPreferences().savePreferences();

		YodiEnv.initialize();
		assertEquals("Fichier", YodiEnv.getString("mnw.file"));

		Locale.setDefault(Locale.FRENCH);
		YodiEnv.getPreferences().setLanguage("en");
		YodiEnv.getPreferences().savePreferences();
		YodiEnv.initialize();
		assertEquals("File", YodiEnv.getString("mnw.file"));
		// A key missing from the bundle comes back as the key itself.
		assertEquals("unknown.key", YodiEnv.getString("unknown.key"));
	}

	@Test
	public void everyLanguageHoldsEveryString() {
		// The no-fallback control stops the lookup from falling back to the default locale, so a
		// missing language file gives a wrong locale and fails the check below.
		ResourceBundle.Control control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
		Set<String> english = ResourceBundle.getBundle("yodi", Locale.ROOT, control).keySet();
		for (String lang : new String[] {"fr", "no", "sv"}) {
			ResourceBundle bundle = ResourceBundle.getBundle("yodi", new Locale(lang), control);
			assertEquals(lang, bundle.getLocale().getLanguage());
			assertEquals(lang, english, Collections.list(bundle.getKeys()).stream().collect(java.util.stream.Collectors.toSet()));
			// The mnw.file text must differ from the English one, which catches a bundle copied
			// without translation.
			assertFalse(lang, bundle.getString("mnw.file").equals("File"));
		}
		// The English key count is fixed at 200, so adding a string means changing this number.
		assertEquals(200, english.size());
	}

	@Test
	public void eventsReachEachListenerOnceOnTheSwingThread() throws Exception {
		// tempo is built with 14 twice, and both with 14 and 12. both is removed before the type
		// 14 event, so it must see only the type 12 event with value 480.
		EventRecorder tempo = new EventRecorder(14, 14);
		EventRecorder both = new EventRecorder(14, 12);
		boolean[] onSwingThread = new boolean[1];
		YodiEnv.addEventListener(e -> onSwingThread[0] = SwingUtilities.isEventDispatchThread(), 12);

		AppActionEvent position = new AppActionEvent(12);
		position.setValue(480);
		YodiEnv.dispatchEvent(position);
		// Waits for the event thread before both is removed, so the type 12 event has reached it
		// by then.
		GuiTestSupport.flushEdt();
		YodiEnv.removeEventListener(both);
		GuiTestSupport.onEdt(() -> YodiEnv.dispatchEvent(new AppActionEvent(14)));

		assertEquals("[14]", tempo.types().toString());
		assertEquals("[12=480]", both.types().toString());
		assertTrue(onSwingThread[0]);
		// After clearEventListeners, a further type 14 event must leave tempo with one event.
		YodiEnv.clearEventListeners();
		GuiTestSupport.onEdt(() -> YodiEnv.dispatchEvent(new AppActionEvent(14)));
		assertEquals(1, tempo.events.size());
	}
}
