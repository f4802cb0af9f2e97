/*
 * Swing panel that shows the folders under a root path as a JTree and reports the folder the user
 * selected. createTree and the recursive fillTree read the disk once to build the nodes: the root
 * is labeled with the full path and each child with its bare name. refresh rebuilds the nodes into
 * a new model, and getSelectedFolder joins the labels of the selected path back into a path
 * string.
 */
package com.torralia.misc;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Shows the folder tree under a root path, with every subfolder level filled in before it is
 * shown.
 */
public class FolderNavigator extends JPanel {
	private JTree _tree;

	public FolderNavigator(String path) {
		this.setBackground(Color.RED);

		File temp = new File(path);
		DefaultMutableTreeNode top = createTree(temp);

		_tree = new JTree(top);

		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) _tree.getCellRenderer();
		// Folders with no subfolders are leaves, so they get the closed-folder icon instead of the
		// leaf icon.
		renderer.setLeafIcon(renderer.getClosedIcon());

		_tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				doMouseClicked(me);
			}
		});

		add(_tree);
	}

	public void refresh(String path) {
		_tree.removeAll();

		File temp = new File(path);
		DefaultMutableTreeNode top = createTree(temp);

		// The tree is built again from disk rather than updated, so it shows only the folders that
		// exist now.
		_tree.setModel(new DefaultTreeModel(top));
	}
	
	private DefaultMutableTreeNode createTree(File temp) {
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(temp.getPath());
		// A missing path or a plain file gives a single root node with no children.
		if (temp.exists() && temp.isDirectory()) {
			fillTree(top, temp.getPath());
		}
		return top;
	}

	// Adds subfolder nodes, each subfolder being filled in turn
	private void fillTree(DefaultMutableTreeNode root, String filename) {
		final File temp = new File(filename);
		if (temp.exists() && temp.isDirectory()) {
			File[] filelist = temp.listFiles();

			// listFiles returns null when the folder cannot be read, and such a folder is then
			// shown with no children.
			if (filelist == null)
				return;

			for (int i = 0; i < filelist.length; i++) {
				if (filelist[i].isDirectory()) {
					final DefaultMutableTreeNode tempDmtn = new DefaultMutableTreeNode(filelist[i].getName());
					root.add(tempDmtn);
					// Each child path is built from its parent's path, so the string passed down
					// at every level names the folder on disk.
					final String newfilename = new String(filename + File.separator + filelist[i].getName());

					// Filled on the calling thread before the tree is shown, so no node changes
					// while Swing draws it.
					fillTree(tempDmtn, newfilename);
				}
			}
		}
	}

	void doMouseClicked(MouseEvent me) {
		TreePath tp = _tree.getPathForLocation(me.getX(), me.getY());
		// Clicks that land on no row are ignored.
		if (tp == null)
			return;
		_tree.getSelectionPath().toString();
		System.out.println(_tree.getSelectionPath().toString() + " - " + tp.toString());
	}

	public String getSelectedFolder() {
		TreePath path = _tree.getSelectionPath();
		
		// Returns null when nothing is selected.
		if (path == null)
			return null;
		
		Object[] elements = path.getPath();

		// Each label is followed by a separator, so with root "/music" and its child "rock"
		// selected the result is "/music/rock/", ending in a separator.
		String result = "";
		for (Object obj : elements)
			result += obj.toString() + File.separator;

		return result;
	}
}
