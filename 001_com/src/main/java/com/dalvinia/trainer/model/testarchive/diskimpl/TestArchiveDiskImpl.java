package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.model.testarchive.ArchivedBC;
import com.dalvinia.trainer.model.testarchive.ArchivedTest;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.model.testarchive.TestArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Session logs in folders of the disk: under the root a folder per test (named by its start
 * time), in it a folder per business case and a text file per user, each entry a line with
 * its time.
 */
public class TestArchiveDiskImpl implements TestArchive
{
	public TestArchiveDiskImpl(File root)
	{
		_root = root;
	}

	public ArchivedTest createTest()
	{
		final File folder = newFolder(_root, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));
		return new ArchivedTest()
		{
			public ArchivedBC createBC()
			{
				final File bc_folder = newFolder(folder, "bc" + (++_bcs));
				return new ArchivedBC()
				{
					public ArchivedVU createVU()
					{
						return new DiskVU(new File(bc_folder, "vu" + (++_vus) + ".log"));
					}

					private int _vus;
				};
			}

			private int _bcs;
		};
	}

	private static File newFolder(File parent, String name)
	{
		File folder = new File(parent, name);
		for (int i = 2; folder.exists(); i++)
			folder = new File(parent, name + "_" + i);
		if (!folder.mkdirs())
			Debug.log.out("TestArchiveDiskImpl - unable to create " + folder);
		return folder;
	}

	/**
	 * The log file of a user.
	 */
	private static class DiskVU implements ArchivedVU
	{
		DiskVU(File file)
		{
			_file = file;
		}

		public synchronized void write(String entry)
		{
			try (Writer out = new OutputStreamWriter(new FileOutputStream(_file, true), StandardCharsets.UTF_8))
			{
				out.write(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + entry + System.lineSeparator());
			}
			catch (IOException e)
			{
				Debug.log.out("TestArchiveDiskImpl - unable to write the session log " + _file, e);
			}
		}

		private final File _file;
	}

	private final File _root;
}
