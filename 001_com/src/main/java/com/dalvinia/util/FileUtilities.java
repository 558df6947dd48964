package com.dalvinia.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

/**
 * Static conveniences for copying, deleting, reading and writing files.
 * Text files are read and written as UTF-8.
 */
public class FileUtilities
{
	/**
	 * Deletes everything inside the directory, at any depth, but not the
	 * directory itself. Symbolic links are deleted, not followed.
	 */
	public static void deleteDirectoryContents(File directory) throws IOException
	{
		final Path root = directory.toPath();
		Files.walkFileTree(root, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException
			{
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
			{
				if (e != null)
					throw e;
				if (!dir.equals(root))
					Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Copies the directory and everything in it into <i>destination</i>, which
	 * is created if needed. Files already there are replaced.
	 */
	public static void copyDirectory(File source, File destination) throws IOException
	{
		final Path from = source.toPath();
		final Path to = destination.toPath();
		Files.walkFileTree(from, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) throws IOException
			{
				Files.createDirectories(to.resolve(from.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException
			{
				Files.copy(file, to.resolve(from.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Copies the file, replacing <i>destination</i> if it exists.
	 */
	public static void copyFile(File source, File destination) throws IOException
	{
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static String loadTextFile(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the text to the file, replacing what it held.
	 */
	public static void saveTextFile(File file, String text) throws IOException
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static List<String> readTextLines(File file) throws IOException
	{
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}
}
