package com.dalvinia.util.usage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The usage of the load tester in one session of one installation: which
 * features were used how many times, and lists of what was met, such as the
 * browsers and servers seen while recording.
 */
public class SessionLog implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The item to list when the browser or server is not known. */
	public static final String UNKNOWN = "unknown";

	public static final int FEATURE_RECORD = 0;
	public static final int FEATURE_RECORD_FAIL = 1;
	public static final int FEATURE_REPLAY = 2;
	public static final int FEATURE_REPLAY_SUCCESS = 3;
	public static final int FEATURE_REPLAY_WITH_DATASET = 4;
	public static final int FEATURE_REPLAY_RB = 5;
	public static final int FEATURE_REPLAY_RB_SUCCESS = 6;
	public static final int FEATURE_CLOUDENG = 7;
	/** Counted when a browser supported for real browser recording is found. */
	public static final int HAS_SUPPORTED_RB_BROWSER = 8;

	/**
	 * @param iid the installation's identifier.
	 * @param start_time when the session started, in milliseconds since the epoch.
	 */
	public SessionLog(String iid, long start_time)
	{
		_iid = iid;
		_start_time = start_time;
	}

	/**
	 * @return the identifier of the installation the session ran in.
	 */
	public String getIID()
	{
		return _iid;
	}

	/**
	 * @return when the session started, in milliseconds since the epoch.
	 */
	public long getStartTime()
	{
		return _start_time;
	}

	/**
	 * Counts one more use of the feature (one of the FEATURE_ constants).
	 */
	public synchronized void incrementFeatureCount(int feature)
	{
		_feature_counts.merge(feature, 1, Integer::sum);
	}

	/**
	 * Adds the item to the numbered list, e.g. a browser (list 0) or a server
	 * (list 1) seen while recording.
	 */
	public synchronized void addListItem(int list, String item)
	{
		_lists.computeIfAbsent(list, number -> new ArrayList<>()).add(item);
	}

	private final String _iid;
	private final long _start_time;
	private final Map<Integer, Integer> _feature_counts = new TreeMap<>();
	private final Map<Integer, List<String>> _lists = new TreeMap<>();
}
