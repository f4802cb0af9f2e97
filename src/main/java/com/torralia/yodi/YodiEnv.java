package com.torralia.yodi;

import com.torralia.event.AppActionEvent;
import com.torralia.event.AppActionListener;
import com.torralia.midi.SequencePlayer;

import java.awt.Font;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * The program's shared environment: preferences, string bundle, icons, the sequence player, the
 * main window, the undo history and the application event bus.
 */
public final class YodiEnv {

	private static YodiPreferences _preferences;
	private static ResourceBundle _bundle;
	private static SequencePlayer _player;
	private static MidiYodi _midiYodi;
	private static UndoHandler _undoHandler = new UndoHandler();
	private static final Map<String, ImageIcon> _icons = new HashMap<String, ImageIcon>();
	private static final Map<Integer, Set<AppActionListener>> _listeners = new LinkedHashMap<Integer, Set<AppActionListener>>();

	private YodiEnv() {
	}

	/**
	 * Loads the preferences from the user's home, the strings of the preferred language and starts
	 * an empty undo history and event registry.
	 */
	public static void initialize() throws Exception {
		_preferences = new YodiPreferences();
		// Only .properties files are read, and the platform's default locale is never tried in
		// place of the preferred language.
		_bundle = ResourceBundle.getBundle("yodi", new Locale(_preferences.getLanguage()),
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		// A new handler drops any earlier undo history.
		_undoHandler = new UndoHandler();
		clearEventListeners();
	}

	/**
	 * Returns the text for the key, or the key itself when the bundle does not hold it.
	 */
	public static String getString(String key) {
		try {
			return _bundle.getString(key);
		} catch (MissingResourceException | NullPointerException ex) {
			MidiYodi.logError("YodiEnv.getString", "missing string: " + key);
			return key;
		}
	}

	/**
	 * Returns the image of that name from the images folder, or null when there is none.
	 */
	public static ImageIcon getIcon(String file) {
		if (file == null) {
			return null;
		}
		synchronized (_icons) {
			// Uses containsKey rather than get, because a missing image is cached as null and must
			// not be looked up again.
			if (!_icons.containsKey(file)) {
				URL url = YodiEnv.class.getResource("/images/" + file);
				_icons.put(file, url == null ? null : new ImageIcon(url));
			}
			return _icons.get(file);
		}
	}

	/**
	 * No font with the music symbols ships with the program, so the score is drawn without clefs.
	 */
	public static Font getMusicFont() {
		return null;
	}

	public static YodiPreferences getPreferences() {
		return _preferences;
	}

	public static SequencePlayer getSequencePlayer() {
		return _player;
	}

	public static void setSequencePlayer(SequencePlayer player) {
		_player = player;
	}

	public static MidiYodi getMidiYodi() {
		return _midiYodi;
	}

	public static void setMidiYodi(MidiYodi midiYodi) {
		_midiYodi = midiYodi;
	}

	public static UndoHandler getUndoHandler() {
		return _undoHandler;
	}

	// Event bus ----------------------------------------------------------------

	public static synchronized void addEventListener(AppActionListener listener, int type) {
		Set<AppActionListener> set = _listeners.get(type);
		if (set == null) {
			// Identity matters: two equal listeners are still two listeners.
			set = Collections.newSetFromMap(new IdentityHashMap<AppActionListener, Boolean>());
			_listeners.put(type, set);
		}
		set.add(listener);
	}

	public static synchronized void removeEventListener(AppActionListener listener) {
		// A listener is removed from every type it was registered for.
		for (Set<AppActionListener> set : _listeners.values()) {
			set.remove(listener);
		}
	}

	public static synchronized void clearEventListeners() {
		_listeners.clear();
	}

	public static synchronized void showEventListeners() {
		for (Map.Entry<Integer, Set<AppActionListener>> entry : _listeners.entrySet()) {
			for (AppActionListener l : entry.getValue()) {
				MidiYodi.log(entry.getKey() + ": " + l.getClass().getName());
			}
		}
	}

	/**
	 * Delivers the event on the Swing thread to the listeners of its type.
	 */
	public static void dispatchEvent(final AppActionEvent event) {
		// Events from other threads are posted again on the Swing thread; the return keeps them
		// from being delivered twice.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dispatchEvent(event);
				}
			});
			return;
		}
		ArrayList<AppActionListener> copy;
		synchronized (YodiEnv.class) {
			Set<AppActionListener> set = _listeners.get(event.getType());
			if (set == null) {
				return;
			}
			// Listeners run outside the lock on this copy, so they may add or remove listeners
			// during delivery; a listener removed meanwhile still gets this event.
			copy = new ArrayList<AppActionListener>(set);
		}
		for (AppActionListener l : copy) {
			l.actionPerformed(event);
		}
	}
}
