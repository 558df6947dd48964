package com.dalvinia.repository;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A repository: the test cases and datasets kept together in one file (a .wpt
 * file). The {@link RepositoryManager} opens and saves repositories.
 */
public class Repository implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty repository.
	 * 
	 * @param file_path the file the repository is saved to
	 */
	public Repository(String file_path) {
		_file_path = file_path;
	}
	
	
	//-------------------------------------------------------------------------------------
	// Files
	
	
	/**
	 * @return the path of the file the repository is saved to.
	 */
	public String getFilePath() {
		return _file_path;
	}
	
	void setFilePath(String file_path) {
		_file_path = file_path;
	}
	
	/**
	 * @return the name of the repository file, without its folder and extension.
	 */
	public String getShortName() {
		String name = new File(_file_path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
	
	/**
	 * @return true once the repository has been closed.
	 */
	public boolean isClosed() {
		return _closed;
	}
	
	void setClosed() {
		_closed = true;
	}
	
	
	//-------------------------------------------------------------------------------------
	// Items
	
	
	public void addTestcase(HTTPTestCase testcase) {
		_testcases.add(testcase);
		_listener.itemAdded(this, testcase);
	}
	
	/**
	 * @return the test cases, in the order they were added (not a copy: do not change it).
	 */
	public List<HTTPTestCase> getTestcaseList() {
		return _testcases;
	}
	
	/**
	 * @return the named test case, or null if the repository has none of that name.
	 */
	public HTTPTestCase getTestCase(String name) {
		for (HTTPTestCase testcase : _testcases) {
			if (testcase.getName().equals(name)) {
				return testcase;
			}
		}
		return null;
	}
	
	/**
	 * @return the named real-browser test case, or null if the repository has none of that name.
	 */
	public BrowserTestcase getBrowserTestcase(String name) {
		for (BrowserTestcase testcase : _browser_testcases) {
			if (name.equals(testcase.getName())) {
				return testcase;
			}
		}
		return null;
	}
	
	public void addDataset(DataSet dataset) {
		_datasets.add(dataset);
		_listener.itemAdded(this, dataset);
	}
	
	/**
	 * @return the datasets, in the order they were added (not a copy: do not change it).
	 */
	public List<DataSet> getDatasetList() {
		return _datasets;
	}
	
	/**
	 * @return the named dataset, or null if the repository has none of that name.
	 */
	public DataSet getDataset(String name) {
		for (DataSet dataset : _datasets) {
			if (dataset.getName().equals(name)) {
				return dataset;
			}
		}
		return null;
	}
	
	public void addProfile(LoadProfile profile) {
		_profiles.add(profile);
		_listener.itemAdded(this, profile);
	}
	
	/**
	 * @return the load profiles, in the order they were added (not a copy: do not change it).
	 */
	public List<LoadProfile> getProfileList() {
		return _profiles;
	}
	
	/**
	 * @return the named load profile, or null if the repository has none of that name.
	 */
	public LoadProfile getLoadtest(String name) {
		for (LoadProfile profile : _profiles) {
			if (profile.getName().equals(name)) {
				return profile;
			}
		}
		return null;
	}
	
	public void addTestResult(LoadtestResult result) {
		_results.add(result);
		_listener.itemAdded(this, result);
	}
	
	/**
	 * @return the load test results, in the order they were added (not a copy: do not change it).
	 */
	public List<LoadtestResult> getTestResultList() {
		return _results;
	}
	
	/**
	 * @return the named load test result, or null if the repository has none of that name.
	 */
	public LoadtestResult getTestResult(String name) {
		for (LoadtestResult result : _results) {
			if (name.equals(result.getName())) {
				return result;
			}
		}
		return null;
	}
	
	
	//-------------------------------------------------------------------------------------
	// Listeners
	
	
	public void addRepositoryListener(RepositoryListener listener) {
		_listeners.addTarget(listener);
	}
	
	public void removeRepositoryListener(RepositoryListener listener) {
		_listeners.removeTarget(listener);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		_listeners = new ConcurrentMethodDispatcher(RepositoryListener.class);
		_listener = (RepositoryListener) MethodDispatcher.getImplementation(_listeners);
	}
	
	@Override
	public String toString() {
		return getShortName();
	}
	
	
	private final List<HTTPTestCase> _testcases = new ArrayList<HTTPTestCase>();
	private final List<DataSet> _datasets = new ArrayList<DataSet>();
	private final List<BrowserTestcase> _browser_testcases = new ArrayList<BrowserTestcase>();
	private final List<LoadProfile> _profiles = new ArrayList<LoadProfile>();
	private final List<LoadtestResult> _results = new ArrayList<LoadtestResult>();
	private transient String _file_path;
	private transient boolean _closed;
	private transient MethodDispatcher _listeners = new ConcurrentMethodDispatcher(RepositoryListener.class);
	private transient RepositoryListener _listener = (RepositoryListener) MethodDispatcher.getImplementation(_listeners);
}
