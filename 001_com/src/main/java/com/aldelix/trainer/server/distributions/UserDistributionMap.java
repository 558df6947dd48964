package com.aldelix.trainer.server.distributions;

/**
 * Users per engine and test case, with what each engine can take (its capacity in users, 0 for
 * no limit) and each test case's weight in the load profile.
 */
public class UserDistributionMap
{
	/**
	 * @param engine_capacities the users each engine can take, 0 for no limit
	 * @param testcase_weights the weight of each test case (profile entry)
	 */
	public UserDistributionMap(int[] engine_capacities, int[] testcase_weights)
	{
		_engine_capacities = engine_capacities.clone();
		_testcase_weights = testcase_weights.clone();
		_users = new int[engine_capacities.length][testcase_weights.length];
	}

	/**
	 * @return a map of the same engines and test cases, without users
	 */
	public UserDistributionMap createEmptyUserDistributionMap()
	{
		return new UserDistributionMap(_engine_capacities, _testcase_weights);
	}

	public int getNumEngines()
	{
		return _engine_capacities.length;
	}

	public int getNumCases()
	{
		return _testcase_weights.length;
	}

	public int getEngineCapacity(int engine)
	{
		return _engine_capacities[engine];
	}

	public int getTestcaseWeight(int testcase)
	{
		return _testcase_weights[testcase];
	}

	public int getUsers(int engine, int testcase)
	{
		return _users[engine][testcase];
	}

	/**
	 * @return the users on the engine, all test cases together
	 */
	public int getEngineUsers(int engine)
	{
		int total = 0;
		for (int users : _users[engine])
			total += users;
		return total;
	}

	/**
	 * @return the users of the test case, all engines together
	 */
	public int getTestcaseUsers(int testcase)
	{
		int total = 0;
		for (int[] engine : _users)
			total += engine[testcase];
		return total;
	}

	public void addUsers(int users, EngineAndTestcaseIndex ix)
	{
		_users[ix.getEngine()][ix.getTestcase()] += users;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		for (int e = 0; e < _users.length; e++)
			builder.append("engine ").append(e).append(": ").append(java.util.Arrays.toString(_users[e])).append('\n');
		return builder.toString();
	}

	private final int[] _engine_capacities;
	private final int[] _testcase_weights;
	private final int[][] _users;
}
