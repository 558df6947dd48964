/*
 * Spreads a number of new users over engine and test-case slots by greedy filling, starting from
 * an empty map shaped like the existing distribution. Each pass asks UtilizationTests for the
 * least utilized slot under the configured test and adds a batch of users there. The loop ends
 * when no slot is returned or no users remain, and the users not placed are returned with the map.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.server.distributions.EngineAndTestcaseIndex;
import com.aldelix.trainer.server.distributions.IUserDistributor;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionParameters;
import com.aldelix.trainer.server.distributions.UserDistributionResult;
import com.aldelix.trainer.server.distributions.UtilizationTests;

public class ParametricUserDistributor implements IUserDistributor {
	
	public ParametricUserDistributor(final UtilizationTests.UtilizationTest utilization_test) {
		_utilization_test = utilization_test;
	}
	
	@Override
	public UserDistributionResult distributeUsers(UserDistributionParameters params) {
		UserDistributionMap result = params._existing_distribution.createEmptyUserDistributionMap();
		int users_to_add = params._users_to_add;
		final int numCases = params._existing_distribution.getNumCases(), numEngines = params._existing_distribution.getNumEngines();
		EngineAndTestcaseIndex ix;
		while ((ix = UtilizationTests.getLeastUtilizedThing(result, params._existing_distribution, _utilization_test)) != null
				&&  users_to_add > 0) {
			final int users_this_iteration;
			// With fewer than two users per slot left, users go one at a time so slots stay even
			// to the end.
			if (users_to_add < numEngines * numCases * 2)
				users_this_iteration = 1;
			else {
				// For example, 2 engines and 3 cases with 1200 users left give 200 per slot, so
				// the batch is 1200 / (100 * 3) = 4.
				final int expectedUsersPerSlot = users_to_add / (numEngines * numCases);
				// larger batches when many users remain per slot
				if (expectedUsersPerSlot > 100)
					users_this_iteration = Math.max(1, users_to_add / (100 * numCases));
				else if (expectedUsersPerSlot > 50)
					users_this_iteration = Math.max(1, users_to_add / (200 * numCases));
				else if (expectedUsersPerSlot > 25)
					users_this_iteration = Math.max(1, users_to_add / (500 * numCases));
				else if (expectedUsersPerSlot > 10)
					users_this_iteration = Math.max(1, users_to_add / (1000 * numCases));
				else if (expectedUsersPerSlot > 5)
					users_this_iteration = Math.max(1, users_to_add / (2000 * numCases));
				else
					users_this_iteration = 1;
			}
			result.addUsers(users_this_iteration, ix);
			users_to_add -= users_this_iteration;
		}
		// The count is above zero only when the utilization query ran out of slots first.
		return new UserDistributionResult(result, users_to_add);
	}
	
	private final UtilizationTests.UtilizationTest _utilization_test;
	
	
}
