/*
 * Carries a list of files as the payload of a drag-and-drop transfer, offered only under the Java
 * file-list flavor. getTransferData hands back the same list that getFiles returns.
 */
package com.torralia.misc;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates file data for use in a Drag and Drop operation.
 */
public class FileTransferable implements Transferable {

	private final List<File> _files;
	private final DataFlavor[] _flavors;
	
	public FileTransferable(Collection<File> files) {
		// The list is copied and then wrapped read-only, so later changes to the caller's
		// collection do not alter what is transferred.
		_files = Collections.unmodifiableList(new ArrayList<File>(files));
		_flavors = new DataFlavor[] { DataFlavor.javaFileListFlavor };
	}

	public FileTransferable(File file) {
		// Unlike the collection constructor, this one keeps its list modifiable.
		_files = new ArrayList<File>();
		_files.add(file);
		_flavors = new DataFlavor[] { DataFlavor.javaFileListFlavor };
	}

	/**
	 * Returns the files that have been dragged.
	 * 
	 * @return The files that have been dragged
	 */
	public List<File> getFiles() {
		return _files;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Any other flavor yields null rather than an UnsupportedFlavorException.
		if (isDataFlavorSupported(flavor))
			return _files;

		return null;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return _flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.javaFileListFlavor.equals(flavor);
	}
}
