package com.dalvinia.repository;

import com.aldelix.util.Debug;

import org.apache.commons.collections.ObservableList;
import org.eclipse.core.runtime.IProgressMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps the list of open repositories, opens them from and saves them to
 * their .wpt files. A .wpt file holds the Java serialization of the
 * repository, compressed with gzip.
 */
public class RepositoryManager {

	public static synchronized RepositoryManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RepositoryManager();
		}
		return INSTANCE;
	}
	
	private RepositoryManager() {
	}
	
	/**
	 * @return the open repositories. Observers of the list are told when a repository is
	 *         opened or closed.
	 */
	public ObservableList<Repository> getRepositoryList() {
		return _repositories;
	}
	
	/**
	 * @param name the short name (see {@link Repository#getShortName()}) or the file path of a repository
	 * @return the open repository of that name, or null if none is open.
	 */
	public synchronized Repository getRepository(String name) {
		for (Repository repo : _repositories) {
			if (name.equals(repo.getShortName()) || name.equals(repo.getFilePath())) {
				return repo;
			}
		}
		return null;
	}
	
	/**
	 * Opens a repository from its .wpt file and adds it to the open repositories.
	 * 
	 * @param path the path of the .wpt file
	 * @param monitor told of the progress; may be null
	 * @return the repository
	 * @throws IOException if the file can not be read or is no repository file (it holds a class that
	 *             is neither the load tester's nor one of the Java types the model is made of)
	 * @throws ClassNotFoundException if the file holds classes this program does not know
	 */
	public Repository openWptRepository(String path, IProgressMonitor monitor) throws IOException, ClassNotFoundException {
		if (monitor != null) {
			monitor.beginTask("Opening " + path, IProgressMonitor.UNKNOWN);
		}
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(path))))) {
			in.setObjectInputFilter(REPOSITORY_CLASSES);
			Object content = in.readObject();
			if (!(content instanceof Repository)) {
				throw new IOException(path + " holds no repository but a " + content.getClass().getName());
			}
			Repository repo = (Repository) content;
			repo.setFilePath(path);
			synchronized (this) {
				_repositories.add(repo);
			}
			Debug.log.out("RepositoryManager.openWptRepository() - opened " + path + " with " + repo.getTestcaseList().size() + " test cases");
			return repo;
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}
	
	/**
	 * Saves a repository to its .wpt file (see {@link Repository#getFilePath()}), and adds it to the
	 * open repositories if it is not among them yet.
	 * 
	 * @throws IOException if the file can not be written
	 */
	public void saveWptRepository(Repository repo) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(repo.getFilePath()))))) {
			out.writeObject(repo);
		}
		synchronized (this) {
			if (!_repositories.contains(repo)) {
				_repositories.add(repo);
			}
		}
		Debug.log.out("RepositoryManager.saveWptRepository() - saved " + repo.getFilePath());
	}
	
	/**
	 * Closes a repository: removes it from the open repositories.
	 */
	public synchronized void closeRepository(Repository repo) {
		repo.setClosed();
		_repositories.remove(repo);
	}
	
	
	private static RepositoryManager INSTANCE = null;
	
	/** The classes a .wpt file may hold: the load tester's own and the Java types its model is made of. */
	private static final ObjectInputFilter REPOSITORY_CLASSES = ObjectInputFilter.Config.createFilter("com.aldelix.**;com.dalvinia.**;java.lang.*;java.util.**;!*");
	
	private final ObservableList<Repository> _repositories = new ObservableList<Repository>();
}
