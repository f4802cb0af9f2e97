package com.torralia.yodi;

import com.torralia.event.AppActionEvent;
import com.torralia.event.AppActionListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Starts the main window once per test run, as MidiYodi.main does, and answers the program's
 * message dialogs as a user would, by clicking one of their buttons, and its save dialogs.
 */
public final class GuiTestSupport {

	/** Titles and messages of the dialogs answered so far. */
	public static final List<String> ANSWERED = new ArrayList<String>();
	/** Index of the button clicked: 0 is OK or Yes, 1 is No. */
	public static volatile int answer = 0;
	/** The file and type index that the next save dialog is answered with. */
	private static volatile File _saveAsFile;
	/**
	 * Index into the combo box of the save dialog's accessory.
	 */
	private static volatile int _saveAsType;

	private static MidiYodi _mainWindow;

	private GuiTestSupport() {
	}

	/**
	 * Synchronized so that tests started together get one window. The answerer starts before the
	 * window exists, so dialogs opened during startup are answered too.
	 */
	public static synchronized MidiYodi mainWindow() throws Exception {
		if (_mainWindow == null) {
			YodiEnv.initialize();
			startDialogAnswerer();
			_mainWindow = onEdt(() -> {
				MidiYodi main = new MidiYodi(YodiEnv.getPreferences().getStartupFilename());
				// A close request is ignored, so later tests can still use this shared window.
				main.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				main.setVisible(true);
				return main;
			});
		}
		return _mainWindow;
	}

	/**
	 * Runs the call on the event thread and waits for it. A checked or runtime exception is thrown
	 * again here unwrapped, but an Error reaches the caller wrapped by invokeAndWait. It must not
	 * be called from the event thread itself, because invokeAndWait refuses that.
	 */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception ex) {
				failure.set(ex);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * A lambda whose body yields a value resolves to the Callable overload instead. Exceptions
	 * from this one arrive wrapped in InvocationTargetException.
	 */
	public static void onEdt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/** Lets queued Swing events, such as those sent from other threads, run. */
	public static void flushEdt() throws Exception {
		// The first round trip waits for the events queued so far. The second waits for the events
		// those events posted in turn.
		onEdt(() -> { });
		onEdt(() -> { });
	}

	/** Sends a command to the main window as its menus and buttons do. */
	public static void command(MidiYodi main, String action) throws Exception {
		onEdt(() -> main.actionPerformed(new ActionEvent(main, ActionEvent.ACTION_PERFORMED, action)));
	}

	/** Sets the file and type that the next save dialog approves. */
	public static void answerSaveAs(File file, int type) {
		_saveAsFile = file;
		_saveAsType = type;
	}

	/** Loads a song made by the test, as a startup file is loaded. */
	public static void load(MidiYodi main, Sequence seq, int type, File file) throws Exception {
		MidiSystem.write(seq, type, file);
		// A false result means the file was refused, and the test fails here.
		if (!onEdt(() -> main.loadMidiFile(file, false))) {
			throw new AssertionError("not loaded: " + file);
		}
	}

	/** The toolbar spinner with the tooltip of that key. */
	public static JSpinner spinner(MidiYodi main, String tooltipKey) {
		for (JSpinner s : find(main.getContentPane(), JSpinner.class)) {
			// Matched by the localized tooltip text, so the lookup follows the current resource
			// strings.
			if (YodiEnv.getString(tooltipKey).equals(s.getToolTipText())) {
				return s;
			}
		}
		throw new AssertionError("no spinner " + tooltipKey);
	}

	/**
	 * Searches depth-first in layout order, and leaves the root itself out. Callers that index the
	 * result rely on this order.
	 */
	public static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/** The windows of the given type that are showing. */
	public static <T extends Window> List<T> showing(Class<T> type) {
		List<T> list = new ArrayList<T>();
		// getWindows also returns hidden and disposed windows, so only those still showing are
		// kept.
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				list.add(type.cast(w));
			}
		}
		return list;
	}

	/** Records the application events of the given types. */
	public static class EventRecorder implements AppActionListener {
		public final List<AppActionEvent> events = new ArrayList<AppActionEvent>();

		public EventRecorder(int... types) {
			for (int type : types) {
				YodiEnv.addEventListener(this, type);
			}
		}

		@Override
		public synchronized void actionPerformed(AppActionEvent event) {
			events.add(event);
		}

		public synchronized List<String> types() {
			List<String> list = new ArrayList<String>();
			for (AppActionEvent e : events) {
				// Formats an event as its type, then "/track" for track events, then "=value"
				// unless the value is -1. For example, type 5 on track 2 with value -1 gives
				// "5/2".
				list.add(e.getType() + (e.isTrackEvent() ? "/" + e.getTrackIndex() : "") + (e.getValue() != -1 ? "=" + e.getValue() : ""));
			}
			return list;
		}
	}

	/** A drop of files, as the desktop sends it. */
	public static class FileDropEvent extends DropTargetDropEvent {
		private static final long serialVersionUID = 1L;
		private final File _file;

		public FileDropEvent(DropTarget target, File file) {
			// Dropped at a fixed point, with copy as both the drop action and the source action.
			super(target.getDropTargetContext(), new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
			_file = file;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.javaFileListFlavor.equals(flavor);
		}

		@Override
		public Transferable getTransferable() {
			return new Transferable() {
				@Override
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] {DataFlavor.javaFileListFlavor};
				}

				@Override
				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return DataFlavor.javaFileListFlavor.equals(flavor);
				}

				@Override
				public Object getTransferData(DataFlavor flavor) {
					return Arrays.asList(_file);
				}
			};
		}

		@Override
		public void acceptDrop(int dropAction) {
		}

		@Override
		public void dropComplete(boolean success) {
		}
	}
	/**
	 * Every 50 ms, answers whatever dialogs are showing. A modal dialog runs its own event loop,
	 * so this posted work runs while the code that opened the dialog is still waiting. The daemon
	 * thread never keeps the JVM alive, and a failure is printed without stopping the loop.
	 */
	private static void startDialogAnswerer() {
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(50);
					SwingUtilities.invokeAndWait(GuiTestSupport::answerDialogs);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, "dialog answerer");
		thread.setDaemon(true);
		thread.start();
	}

	private static void answerDialogs() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing()) {
				continue;
			}
			List<SaveAsDialog> choosers = find(((JDialog) w).getContentPane(), SaveAsDialog.class);
			if (!choosers.isEmpty()) {
				// The file and type must both be set before approving, or the dialog saves with
				// its previous choice.
				choosers.get(0).setSelectedFile(_saveAsFile);
				find((Container) choosers.get(0).getAccessory(), JComboBox.class).get(0).setSelectedIndex(_saveAsType);
				choosers.get(0).approveSelection();
				continue;
			}
			List<JOptionPane> panes = find(((JDialog) w).getContentPane(), JOptionPane.class);
			if (panes.isEmpty()) {
				continue;
			}
			List<JButton> buttons = find(panes.get(0), JButton.class);
			// Recorded before the click, under the lock that tests use when reading ANSWERED.
			synchronized (ANSWERED) {
				ANSWERED.add(((JDialog) w).getTitle() + ": " + panes.get(0).getMessage());
			}
			// Clamped to the last button, so an answer of 1 on a message with only OK still clicks
			// OK.
			buttons.get(Math.min(answer, buttons.size() - 1)).doClick();
		}
	}
}
