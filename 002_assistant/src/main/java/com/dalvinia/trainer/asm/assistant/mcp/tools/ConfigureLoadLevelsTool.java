/*
 * Installs a stepped load plan on a named load profile from a list of user levels. execute gets
 * the repository from the provider, checks profileName and levels, and looks the profile up by
 * name. It then parses the levels, skipping entries without a positive targetUsers, and sets a
 * LevelPlanFactory as the profile's test plan. The factory starts a chain of LevelStep objects. On
 * its first call, each step asks the bridge to move to its target user count over the ramp time.
 * It keeps returning itself until ramp plus hold has elapsed, then hands over to the next level or
 * stops the test.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.testplan.HumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.aldelix.trainer.model.testplan.ISteppedLiveTestPlan;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanBridge;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory;
import com.aldelix.util.TranslatableText;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configures user levels (ramp and hold) on a load profile by installing a
 * stepped test plan. Each level ramps to its target user count over
 * rampUpMinutes and then holds for durationMinutes.
 */
public class ConfigureLoadLevelsTool implements McpTool {

    /**
     * May be null. execute treats a null provider the same as having no repository.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public ConfigureLoadLevelsTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "configure_load_levels";
    }

    @Override
    public String getDescription() {
        return "Configure target user levels for a load profile (ramp/hold), preserving each level's ramp and hold.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            JSONObject properties = new JSONObject();

            JSONObject profileName = new JSONObject();
            profileName.put("type", "string");
            profileName.put("description", "Name of the load profile to configure");
            properties.put("profileName", profileName);

            JSONObject levels = new JSONObject();
            levels.put("type", "array");
            JSONObject levelItem = new JSONObject();
            levelItem.put("type", "object");
            JSONObject levelProps = new JSONObject();

            JSONObject targetUsers = new JSONObject();
            targetUsers.put("type", "integer");
            targetUsers.put("minimum", 1);
            targetUsers.put("description", "Target virtual users at level end");
            levelProps.put("targetUsers", targetUsers);

            JSONObject durationMinutes = new JSONObject();
            durationMinutes.put("type", "number");
            durationMinutes.put("minimum", 0);
            durationMinutes.put("description", "Hold duration at this level (minutes)");
            levelProps.put("durationMinutes", durationMinutes);

            JSONObject rampUpMinutes = new JSONObject();
            rampUpMinutes.put("type", "number");
            rampUpMinutes.put("minimum", 0);
            rampUpMinutes.put("description", "Ramp-up time to reach this level (minutes)");
            levelProps.put("rampUpMinutes", rampUpMinutes);

            levelItem.put("properties", levelProps);
            JSONArray req = new JSONArray();
            req.put("targetUsers");
            levelItem.put("required", req);
            levels.put("items", levelItem);
            properties.put("levels", levels);

            schema.put("properties", properties);
            JSONArray required = new JSONArray();
            required.put("profileName");
            required.put("levels");
            schema.put("required", required);
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to build input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            Repository repository = (testCaseProvider != null) ? testCaseProvider.getActiveRepository() : null;
            if (repository == null) {
                return error("No repository available", "Open a repository (.wpt7) before configuring load levels.");
            }

            // An absent or whitespace-only profile name becomes "", which is reported as missing.
            String profileName = args.optString("profileName", "").trim();
            JSONArray levelsArray = args.optJSONArray("levels");

            if (profileName.isEmpty()) {
                return error("Missing profileName", "Parameter 'profileName' is required.");
            }
            if (levelsArray == null || levelsArray.length() == 0) {
                return error("No levels provided", "Provide at least one level with targetUsers.");
            }

            LoadProfile profile = repository.getLoadtest(profileName);
            if (profile == null) {
                return error("Profile not found", "Load profile '" + profileName + "' was not found in the repository.");
            }

            // parseLevels can drop every entry. For example, [{"targetUsers":0}] passes the length
            // check but yields an empty list, hence this second check.
            List<Level> levels = parseLevels(levelsArray);
            if (levels.isEmpty()) {
                return error("Invalid levels", "No valid levels after parsing input.");
            }

            ISteppedTestPlanFactory planFactory = new LevelPlanFactory(levels);

            // Hands the profile a factory rather than a plan, and the profile creates plans from
            // it through createTestPlan.
            profile.setTestPlan(planFactory);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("profileName", profileName);
            result.put("levelCount", levels.size());
            // levels is non-empty here, so orElse never applies. For levels of 10, 50 and 20
            // users, maxUsers is 50.
            result.put("maxUsers", levels.stream().mapToLong(l -> l.targetUsers).max().orElse(0));
            // The sum of every level's ramp and hold, as computed by getTotalDurationHint.
            result.put("totalDurationMs", planFactory.getTotalDurationHint().toMilliSeconds());
            result.put("message", "Configured " + levels.size() + " levels on profile '" + profileName + "'.");
            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to configure load levels", e);
        }
    }

    /**
     * A missing targetUsers defaults to -1, and it is dropped along with 0 or negative values.
     * Missing durations default to 0. getJSONObject throws when an item is not an object, and
     * execute rethrows that as a RuntimeException.
     */
    private List<Level> parseLevels(JSONArray levelsArray) throws JSONException {
        List<Level> levels = new ArrayList<>();
        for (int i = 0; i < levelsArray.length(); i++) {
            JSONObject obj = levelsArray.getJSONObject(i);
            long target = obj.optLong("targetUsers", -1);
            double holdMin = obj.optDouble("durationMinutes", 0);
            double rampMin = obj.optDouble("rampUpMinutes", 0);
            if (target > 0) {
                levels.add(new Level(target, holdMin, rampMin));
            }
        }
        return levels;
    }

    /**
     * Unlike the header tool's errorResult, this helper lets a JSONException propagate to
     * execute's catch.
     */
    private JSONObject error(String title, String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("success", false);
        o.put("error", title);
        o.put("message", message);
        return o;
    }

    /**
     * An immutable value for one level: its target users, hold minutes and ramp minutes.
     */
    private static class Level implements java.io.Serializable {
        final long targetUsers;
        final double durationMinutes;
        final double rampUpMinutes;

        Level(long targetUsers, double durationMinutes, double rampUpMinutes) {
            this.targetUsers = targetUsers;
            this.durationMinutes = durationMinutes;
            this.rampUpMinutes = rampUpMinutes;
        }
    }

    /**
     * Factory that creates a stepped plan walking through the configured levels.
     */
    private static class LevelPlanFactory implements ISteppedTestPlanFactory, Cloneable {
        /**
         * A copy of the caller's list, so later changes to that list do not alter plans built from
         * this factory.
         */
        private final List<Level> levels;

        LevelPlanFactory(List<Level> levels) {
            this.levels = new ArrayList<>(levels);
        }

        /**
         * Each call starts a new chain at the first level, with fresh per-step state.
         */
        public ISteppedLiveTestPlan createTestPlan() {
            return new LevelStep(levels, 0);
        }

        /**
         * The first level's target, or 0 when there are no levels.
         */
        public long getStartingUsersHint() {
            return levels.isEmpty() ? 0 : levels.get(0).targetUsers;
        }

        @Override
        public Duration getTotalDurationHint() {
            // Each minute value is truncated to whole milliseconds separately. Levels with ramp 2
            // and hold 5, then ramp 0.5 and hold 10, give 120000+300000+30000+600000 = 1050000 ms.
            long totalMs = 0;
            for (Level l : levels) {
                totalMs += (long) (l.rampUpMinutes * 60_000d);
                totalMs += (long) (l.durationMinutes * 60_000d);
            }
            return Duration.millisecondsToDuration(totalMs);
        }

        @Override
        public Object clone() {
            // The clone gets its own list copy, while the immutable Level objects are shared.
            return new LevelPlanFactory(levels);
        }
    }

    /**
     * Step that executes a single level: set users to target, hold for configured duration, then advance.
     */
    private static class LevelStep implements ISteppedLiveTestPlan {
        /**
         * The timing fields below stay 0 until the first performTestActions call sets them, so the
         * readable form shows zeros before that.
         */
        private final List<Level> levels;
        private final int index;
        private boolean initialized = false;
        private long stepStartMs = 0L;
        private long stepDurationMs = 0L;
        private long rampMs = 0L;
        private long targetUsers = 0L;

        LevelStep(List<Level> levels, int index) {
            this.levels = levels;
            this.index = index;
        }

        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            // Covers an empty or exhausted list by stopping the test at once.
            if (levels == null || index >= levels.size()) {
                bridge.stopTest();
                return null;
            }

            // Setup runs once per step object. Later polls get the same object back, so the start
            // time and durations persist between calls.
            if (!initialized) {
                Level current = levels.get(index);
                rampMs = (long) (current.rampUpMinutes * 60_000d);
                long holdMs = (long) (current.durationMinutes * 60_000d);
                stepDurationMs = rampMs + holdMs;

                targetUsers = current.targetUsers;
                stepStartMs = bridge.getTimeIntoTest();
                // Ramp to target over rampMs (at least 1 ms), then hold
                long rampDuration = Math.max(1, rampMs);
                bridge.adjustUsers(targetUsers, rampDuration);
                initialized = true;
            }

            // Time is measured from this step's own start. With a 60000 ms ramp and a 120000 ms
            // hold started at 300000, the step advances once getTimeIntoTest reaches 480000. If
            // both are 0, it advances on the first call, right after adjustUsers.
            long elapsed = bridge.getTimeIntoTest() - stepStartMs;
            if (elapsed >= stepDurationMs) {
                int next = index + 1;
                if (next < levels.size()) {
                    // The next step shares the list, and its own setup is deferred to its first
                    // call.
                    return new LevelStep(levels, next);
                } else {
                    // After the last level's ramp and hold, the test is stopped and null ends the
                    // chain.
                    bridge.stopTest();
                    return null;
                }
            }

            return this;
        }

        public void endTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            // No-op
        }

        /**
         * Steps are named from 1, so index 0 becomes "Level 1". Each step is reported as a plateau
         * at its target user count.
         */
        public IHumanReadableTestPlanStep getHumanReadableForm() {
            HumanReadableTestPlanStep step = new HumanReadableTestPlanStep();
            step.setName(new TranslatableText("Level " + (index + 1)));
            step.setDurationMillis(stepDurationMs);
            step.setUserLevel(targetUsers);
            step.setIsPlateau(true);
            step.setStartTimeMillis(stepStartMs);
            return step;
        }
    }
}
