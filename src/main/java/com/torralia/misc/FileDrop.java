/*
 * Places a DropTarget on the component and, recursively, on each component it contains when it is
 * built, every target using a new DropListener that reports to the same Listener. Drags that offer
 * a Java file list are accepted as copies and the rest are refused. On drop, the list becomes a
 * File array for the Listener, and the drop is marked complete or failed depending on whether
 * anything threw.
 */
package com.torralia.misc;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Lets files be dropped on a component and on the components inside it; the listener gets the
 * dropped files.
 */
public class FileDrop {

	public interface Listener {
		void filesDropped(File[] files, DropTargetDropEvent event);
	}

	private final Listener _listener;

	public FileDrop(Component component, Listener listener) {
		_listener = listener;
		install(component);
	}

	private void install(Component component) {
		new DropTarget(component, DnDConstants.ACTION_COPY, new DropListener(), true);
		if (component instanceof Container) {
			// Children are scanned only once, so components added later get no drop target.
			for (Component child : ((Container) component).getComponents()) {
				install(child);
			}
		}
	}

	private class DropListener extends DropTargetAdapter {

		@Override
		public void dragEnter(DropTargetDragEvent event) {
			if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				event.acceptDrag(DnDConstants.ACTION_COPY);
			} else {
				event.rejectDrag();
			}
		}

		@Override
		public void drop(DropTargetDropEvent event) {
			if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				event.rejectDrop();
				return;
			}
			// The drop must be accepted before the transferable data is read.
			event.acceptDrop(DnDConstants.ACTION_COPY);
			try {
				List<?> list = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				_listener.filesDropped(list.toArray(new File[0]), event);
				event.dropComplete(true);
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure while reading the list or in the listener marks the drop as failed
				// rather than passing the exception on.
				event.dropComplete(false);
			}
		}
	}
}
