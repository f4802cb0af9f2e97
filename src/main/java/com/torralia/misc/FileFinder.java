package com.torralia.misc;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

/**
 * Collects, while walking a folder tree, the files whose name matches a glob pattern such as
 * "*.{mid,midi}". Folders that cannot be read are passed over.
 */
public class FileFinder extends SimpleFileVisitor<Path> {

	private final PathMatcher _matcher;
	private final ArrayList<File> _matchedFiles = new ArrayList<File>();

	public FileFinder(String glob) {
		// The pattern is matched against the file name only, never the full path.
		_matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		// getFileName is null for a root path.
		Path name = file.getFileName();
		if (attrs.isRegularFile() && name != null && _matcher.matches(name)) {
			_matchedFiles.add(file.toFile());
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException ex) {
		// SimpleFileVisitor would rethrow the exception; continuing skips the entry instead.
		return FileVisitResult.CONTINUE;
	}

	public File[] getMatchedFiles() {
		return _matchedFiles.toArray(new File[0]);
	}
}
