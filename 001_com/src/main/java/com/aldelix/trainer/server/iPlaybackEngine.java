package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * A load engine, as the controller drives it over RMI: the controller configures a test
 * ({@link #setTestConfiguration(PreparedObjectSerializer)}), starts it, adds users to the
 * entries of its load profile as the test plan asks, collects the samples the engine takes
 * each sample period ({@link #waitForNextTestSamples()}) and stops it. Between tests the engine
 * samples its own metrics (CPU, memory, network) for the live view.
 *
 * @see LocalPlaybackEngine
 */
public interface iPlaybackEngine extends Remote
{
	String getName() throws RemoteException;

	void setName(String name) throws RemoteException;

	/**
	 * Starts the test configured: sampling starts; users are added by {@link #addUsers(int, int, long)}.
	 */
	void start() throws RemoteException, IllegalArgumentException;

	/**
	 * @return how many more users the engine can run now (those of HTTP test cases, or of real
	 *         browsers when the test has no HTTP test case)
	 */
	int getRemainingCapacity() throws RemoteException;

	/**
	 * @return how many more real browser users the engine can run now
	 */
	int getRealBrowserRemainingCapacity() throws RemoteException;

	/**
	 * @param users the most HTTP users the engine runs
	 */
	void setMaximumCapacity(int users) throws RemoteException;

	/**
	 * @return the test configured now (the idle one between tests)
	 */
	TestConfigurationDescription getActiveTestDescription() throws RemoteException;

	/**
	 * Configures the next test (or, with no load profile, the engine's idle sampling).
	 */
	void setTestConfiguration(PreparedObjectSerializer<EngineConfigurationData> config) throws RemoteException;

	/**
	 * Waits for the samples taken of the running test since the last call.
	 *
	 * @return the samples, oldest first; null when the test's sampling has ended
	 */
	List<EngineSampleList> waitForNextTestSamples() throws RemoteException, InterruptedException;

	/**
	 * Waits for the next live sample (of the sets {@link #setLiveDataConfiguration(Collection, int)} chose).
	 *
	 * @param expected_test_id the test the caller shows; the samples of another test are only the latest
	 * @return the sample, or null when the live sampling has ended
	 */
	EngineSampleList waitForNextLiveSamples(UUID expected_test_id) throws RemoteException, InterruptedException;

	/**
	 * @param set_ids the metric sets sampled live
	 * @param sample_period the live sample period (ms), from the next live sampler on
	 * @return how many of the sets the engine samples
	 */
	int setLiveDataConfiguration(Collection<Integer> set_ids, int sample_period) throws RemoteException;

	/**
	 * Stops the test: sampling ends and the users stop.
	 */
	void stop() throws RemoteException;

	/**
	 * Stops the test if it is the one named, and goes back to the idle configuration.
	 *
	 * @return true if it was stopped
	 */
	boolean stopTest(String profile_test_name) throws RemoteException;

	/**
	 * @param play_mode the ordinal of a {@link PlayMode}
	 */
	void applyUserContextPlayMode(int play_mode) throws RemoteException, IllegalArgumentException;

	/**
	 * Sets how far the users play before they pause.
	 */
	void applyUserContextPlayMode(PlayMode play_mode) throws RemoteException;

	/**
	 * @param num_users the users to add to each entry of the profile
	 * @param over_milliseconds over how long they start
	 * @return the users added to each entry
	 */
	int[] addUsers(int[] num_users, long over_milliseconds) throws RemoteException;

	/**
	 * Adds users to an entry of the profile; they play its test case until the test stops
	 * (or as many times as the entry allows).
	 *
	 * @return the users added (fewer past the engine's capacity, none when no test runs)
	 */
	int addUsers(int entry_index, int users, long over_milliseconds) throws RemoteException;

	void sendFile(byte[] content, String file_name) throws IOException;

	void sendFile(SerializableFile content) throws IOException;

	SerializableFile downloadFile(IFilePath path) throws IOException;

	/**
	 * @return those of the files the engine does not hold yet
	 */
	Collection<FileMetaInfo> filterOutAvailableFiles(Collection<FileMetaInfo> files) throws RemoteException;

	/**
	 * Gives the users the content of the files they upload.
	 */
	void initializeUploadManager(UploadFileManager manager) throws IOException;

	EngineStatus getStatus() throws RemoteException;

	/**
	 * @param limit the most bytes of the log collected
	 * @return the engine's diagnostic log
	 */
	DataBlock collectDiagnosticLog(int limit) throws IOException;

	/**
	 * Empties the diagnostic log if it holds only what was collected.
	 *
	 * @return true if it was emptied
	 */
	boolean resetDiagnosticLog(long expected_size) throws IOException;

	void setIdleTermination(boolean enabled, Duration duration) throws RemoteException;

	Duration getIdleTerminationDuration() throws RemoteException;

	boolean isIdleTerminationEnabled() throws RemoteException;

	/**
	 * @return the browsers the engine's real browser users can play in
	 */
	List<BrowserSpecification> getSupportedBrowsers() throws RemoteException;

	/**
	 * Runs a command: its name, then its parameters.
	 *
	 * @return its result, or null
	 * @throws IllegalArgumentException if the command is unknown
	 */
	Object receiveCommand(Object[] params) throws RemoteException;
}
