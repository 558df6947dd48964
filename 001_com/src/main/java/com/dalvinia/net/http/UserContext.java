package com.dalvinia.net.http;

import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.trainer.playback.ReplayContext;

/**
 * What a virtual user plays and how: the test case, the replay and play modes, the think
 * times, the network settings of its connections and the context it shares with the other
 * users of the replay or test.
 */
public class UserContext
{
	public UserContext(ITestcase testcase, ReplayMode replay_mode, ThinkTimeGenerator ttg, NetworkContext network_context)
	{
		_testcase = testcase;
		_replay_mode = replay_mode;
		_ttg = ttg;
		_network_context = network_context;
	}

	public ITestcase getTestcase()
	{
		return _testcase;
	}

	public ReplayMode getReplayMode()
	{
		return _replay_mode;
	}

	public PlayMode getPlayMode()
	{
		return _play_mode;
	}

	/**
	 * Sets how far the user plays before it pauses: the whole test case, a page or a transaction.
	 */
	public void setPlayMode(PlayMode mode)
	{
		_play_mode = mode;
	}

	public ThinkTimeGenerator getThinkTimeGenerator()
	{
		return _ttg;
	}

	public void setThinkTimeGenerator(ThinkTimeGenerator ttg)
	{
		_ttg = ttg;
	}

	public NetworkContext getNetworkContext()
	{
		return _network_context;
	}

	public ReplayContext getReplayContext()
	{
		return _replay_context;
	}

	public void setReplayContext(ReplayContext context)
	{
		_replay_context = context;
	}

	private final ITestcase _testcase;
	private final ReplayMode _replay_mode;
	private final NetworkContext _network_context;
	private volatile PlayMode _play_mode = PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE;
	private volatile ThinkTimeGenerator _ttg;
	private ReplayContext _replay_context;
}
