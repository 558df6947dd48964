package com.aldelix.trainer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.aldelix.trainer.server.distributions.EngineAndTestcaseIndex;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionParameters;
import com.aldelix.trainer.server.distributions.UserDistributionResult;
import com.aldelix.trainer.server.distributions.UtilizationTests;

/**
 * Users go to the test cases by their weights and to the engines with room, least loaded first.
 */
class ParametricUserDistributorTest {

    @Test
    void usersFollowTheWeightsAndTheEnginesRoom() {
        // two engines, the second full after 2 users; test cases weighted 3 : 1
        UserDistributionMap running = new UserDistributionMap(new int[] { 0, 2 }, new int[] { 3, 1 });
        running.addUsers(1, new EngineAndTestcaseIndex(1, 1));
        ParametricUserDistributor distributor = new ParametricUserDistributor(UtilizationTests.TESTCASE_WEIGHT_THEN_ENGINE_LOAD);

        UserDistributionResult result = distributor.distributeUsers(new UserDistributionParameters(running, 7));
        UserDistributionMap added = result.getDistribution();
        assertEquals(0, result.getUndistributedUsers());
        assertEquals(6, added.getTestcaseUsers(0));   // 6 : 2 with the user running
        assertEquals(1, added.getTestcaseUsers(1));
        assertEquals(1, added.getEngineUsers(1));     // the second engine only fills its room
        assertEquals(6, added.getEngineUsers(0));

        // engines of limited room turn the rest away
        UserDistributionMap small = new UserDistributionMap(new int[] { 2, 3 }, new int[] { 1 });
        UserDistributionResult capped = new ParametricUserDistributor(UtilizationTests.ENGINE_LOAD_THEN_TESTCASE_WEIGHT)
            .distributeUsers(new UserDistributionParameters(small, 9));
        assertEquals(4, capped.getUndistributedUsers());
        assertEquals(2, capped.getDistribution().getEngineUsers(0));
        assertEquals(3, capped.getDistribution().getEngineUsers(1));
    }
}
