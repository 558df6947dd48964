package com.aldelix.trainer.server.distributions;

/**
 * Tests of how utilized the slots (engine and test case) of a distribution are: users go to
 * the least utilized slot first.
 */
public class UtilizationTests
{
	/**
	 * Orders two slots of a distribution by how utilized they are.
	 */
	public interface UtilizationTest
	{
		/**
		 * @param users the users in each slot (running and added so far)
		 * @return below 0 if slot a is less utilized than b, 0 if as much, above 0 if more
		 */
		int compare(Counts users, EngineAndTestcaseIndex a, EngineAndTestcaseIndex b);
	}

	/**
	 * Test cases get users by their weights first; among the engines, the least loaded
	 * (users for its capacity) gets them.
	 */
	public static final UtilizationTest TESTCASE_WEIGHT_THEN_ENGINE_LOAD = new UtilizationTest() {
		public int compare(Counts users, EngineAndTestcaseIndex a, EngineAndTestcaseIndex b)
		{
			int result = Double.compare(users.testcaseUtilization(a.getTestcase()), users.testcaseUtilization(b.getTestcase()));
			if (result == 0)
				result = Double.compare(users.engineUtilization(a.getEngine()), users.engineUtilization(b.getEngine()));
			return result;
		}
	};

	/**
	 * The least loaded engine (users for its capacity) gets users first; on it, the test cases
	 * get them by their weights.
	 */
	public static final UtilizationTest ENGINE_LOAD_THEN_TESTCASE_WEIGHT = new UtilizationTest() {
		public int compare(Counts users, EngineAndTestcaseIndex a, EngineAndTestcaseIndex b)
		{
			int result = Double.compare(users.engineUtilization(a.getEngine()), users.engineUtilization(b.getEngine()));
			if (result == 0)
				result = Double.compare(users.testcaseUtilization(a.getTestcase()), users.testcaseUtilization(b.getTestcase()));
			return result;
		}
	};

	/**
	 * Finds the slot the next users go to: of the slots whose engine has room and whose test
	 * case has a weight, the least utilized (the first of equals).
	 * 
	 * @param added the users added so far
	 * @param existing the users already running
	 * @param test how utilization is judged
	 * @return the slot, or null if no slot can take users
	 */
	public static EngineAndTestcaseIndex getLeastUtilizedThing(UserDistributionMap added, UserDistributionMap existing, UtilizationTest test)
	{
		Counts counts = new Counts(added, existing);
		EngineAndTestcaseIndex least = null;
		for (int engine = 0; engine < existing.getNumEngines(); engine++) {
			int capacity = existing.getEngineCapacity(engine);
			if (capacity > 0 && counts.engineUsers(engine) >= capacity)
				continue;
			for (int testcase = 0; testcase < existing.getNumCases(); testcase++) {
				if (existing.getTestcaseWeight(testcase) <= 0)
					continue;
				EngineAndTestcaseIndex ix = new EngineAndTestcaseIndex(engine, testcase);
				if (least == null || test.compare(counts, ix, least) < 0)
					least = ix;
			}
		}
		return least;
	}

	/**
	 * The users of a distribution: those running plus those added so far.
	 */
	public static class Counts
	{
		Counts(UserDistributionMap added, UserDistributionMap existing)
		{
			_added = added;
			_existing = existing;
		}

		public int engineUsers(int engine)
		{
			return _added.getEngineUsers(engine) + _existing.getEngineUsers(engine);
		}

		public int testcaseUsers(int testcase)
		{
			return _added.getTestcaseUsers(testcase) + _existing.getTestcaseUsers(testcase);
		}

		/**
		 * @return the engine's users for its capacity (its users, if it has no limit)
		 */
		public double engineUtilization(int engine)
		{
			int capacity = _existing.getEngineCapacity(engine);
			return capacity > 0 ? engineUsers(engine) / (double) capacity : engineUsers(engine);
		}

		/**
		 * @return the test case's users for its weight
		 */
		public double testcaseUtilization(int testcase)
		{
			return testcaseUsers(testcase) / (double) _existing.getTestcaseWeight(testcase);
		}

		private final UserDistributionMap _added;
		private final UserDistributionMap _existing;
	}
}
