/*
 * Aggregates session logs into per-user usage statistics and summary figures. processLog groups
 * logs by IID into UserStats records, feeds each log straight into three active-user maps with
 * windows of one day, one week and thirty days in milliseconds, and sets a dirty flag. The getters
 * for derived figures call recalculate only while that flag is set, so a batch of logs costs one
 * pass over all users at the next read. That pass also resets every registered UserCounter and
 * then feeds it each user.
 */
package com.dalvinia.util.usage;

import com.aldelix.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserStatsCalculator implements SessionLogCalculator {

    public UserStatsCalculator() {

        // The active-user maps are built once and anchored at construction time, unlike the
        // first-usage maps, which recalculate rebuilds anchored at the time of each pass.
        _daily_active_user_map = new ActiveUserEventMap(86400000L,
                System.currentTimeMillis(), 30);

        _weekly_active_user_map = new ActiveUserEventMap(604800000L,
                System.currentTimeMillis(), 30);

        _monthly_active_user_map = new ActiveUserEventMap(2592000000L,
                System.currentTimeMillis(), 30);

    }

    /**
     * Process the usages of one session.
     */
    public void processLog(SessionLog log) {
        String iid = log.getIID();
        // Logs with the same IID accumulate into one UserStats; a new IID gets a fresh record
        // here.
        UserStats stats = (UserStats) _users.get(iid);

        if (stats == null) {
            stats = new UserStats(iid);
            _users.put(iid, stats);
        }

        stats.recordUsage(log.getStartTime());

        // These maps are updated per log and never rebuilt, which is why their getters below skip
        // the dirty check.
        _daily_active_user_map.mapUsage(log);
        _weekly_active_user_map.mapUsage(log);
        _monthly_active_user_map.mapUsage(log);

        _dirty = true;
    }

    public void addUserCounter(UserCounter counter) {
        _counters.add(counter);
    }

    public int getTotalUsers() {
        return _users.size();
    }

    public int getMinUsages() {
        // Until processLog first runs the flag is false, so this and the other lazy getters return
        // the fields' defaults, zero or null, without recalculating.
        if (_dirty) recalculate();

        return _min_usages;
    }

    public int getMaxUsages() {
        if (_dirty) recalculate();

        return _max_usages;
    }

    public float getAvgUsages() {
        if (_dirty) recalculate();

        return _avg_usages;
    }

    public int getMinUseSpan() {
        if (_dirty) recalculate();

        return _min_use_span;
    }

    public int getMaxUseSpan() {
        if (_dirty) recalculate();

        return _max_use_span;
    }

    public int getAvgUseSpan() {
        if (_dirty) recalculate();

        return _avg_use_span;
    }

    public int getSingleUses() {
        if (_dirty) recalculate();

        return _single_uses;
    }

    public UsageSpanMap getUsageSpanDaysMap() {
        if (_dirty) recalculate();

        return _usage_span_days_map;
    }

    public UsageSpanMap getUsageSpanWeeksMap() {
        if (_dirty) recalculate();

        return _usage_span_weeks_map;
    }

    public UsageSpanMap getUsageSpanMonthsMap() {
        if (_dirty) recalculate();

        return _usage_span_months_map;
    }

    public ActiveUserEventMap getDailyUsageMap() {
        return _daily_active_user_map;
    }

    public ActiveUserEventMap getWeeklyUsageMap() {
        return _weekly_active_user_map;
    }

    public ActiveUserEventMap getMonthlyUsageMap() {
        return _monthly_active_user_map;
    }

    public FirstUsageEventMap getDailyFirstUsageMap() {
        if (_dirty) recalculate();

        return _daily_first_usage_map;
    }

    public FirstUsageEventMap getWeeklyFirstUsageMap() {
        if (_dirty) recalculate();

        return _weekly_first_usage_map;
    }

    public FirstUsageEventMap getMonthlyFirstUsageMap() {
        if (_dirty) recalculate();

        return _monthly_first_usage_map;
    }

    public void reset() {
        // Minimums start at Integer.MAX_VALUE so the first user compared replaces them; averages
        // are not cleared here because recalculate assigns both after its loop.
        _min_usages = Integer.MAX_VALUE;
        _max_usages = 0;
        _min_use_span = Integer.MAX_VALUE;
        _max_use_span = 0;
        _single_uses = 0;

        resetCounters();
    }

    public void recalculate() {
        reset();

        int total_usages = 0;
        int count;
        long total_use_span = 0;
        long total_use_span_usages = 0;

        // The span and first-usage maps are replaced rather than cleared, so a map returned by an
        // earlier getter keeps the previous pass's data.
        _usage_span_days_map = new UsageSpanMap(86400000L, 30);
        _usage_span_weeks_map = new UsageSpanMap(604800000L, 30);
        _usage_span_months_map = new UsageSpanMap(2592000000L, 30);

        _daily_first_usage_map = new FirstUsageEventMap(86400000L, System.currentTimeMillis(),
                30);

        _weekly_first_usage_map = new FirstUsageEventMap(604800000L, System.currentTimeMillis(),
                30);

        _monthly_first_usage_map = new FirstUsageEventMap(2592000000L, System.currentTimeMillis(),
                30);

        Iterator i = _users.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            UserStats stats = (UserStats) e.getValue();

            // Each registered counter sees each user once per pass, after reset has cleared it
            // through resetCounters.
            processCounters(stats);
            _usage_span_days_map.mapUsage(stats);
            _usage_span_weeks_map.mapUsage(stats);
            _usage_span_months_map.mapUsage(stats);

            _daily_first_usage_map.mapFirstUsage(stats);
            _weekly_first_usage_map.mapFirstUsage(stats);
            _monthly_first_usage_map.mapFirstUsage(stats);

            count = stats.getUsages();
            if (count < _min_usages) _min_usages = count;
            if (count > _max_usages) _max_usages = count;
            total_usages += count;

            // Prints a diagnostic only; such users still count toward every figure.
            if (count > 1000) {
                System.out.println("big user!");
            }

            if (count == 1) { _single_uses += 1; }

            int use_span_duration = stats.getUseSpan();

            // A zero span has already counted toward the usage figures above, but is left out of
            // the span minimum, maximum and average.
            if (use_span_duration == 0) continue;

            // For example, spans of 1000, 3000 and 0 give minimum 1000, maximum 3000 and average
            // 4000 / 2 = 2000, the zero being excluded; a negative span is only printed.
            if (use_span_duration > 0) {
                if (use_span_duration < _min_use_span) _min_use_span = use_span_duration;
                if (use_span_duration > _max_use_span) _max_use_span = use_span_duration;
                total_use_span += use_span_duration;
                total_use_span_usages += 1;
            }
            else System.out.println("negative UseSpan ignored: " +
                                    DateUtil.toDurationString(use_span_duration, 1, null));
        }
        // With no users this float division gives NaN rather than throwing; the lazy getters never
        // reach that case because the flag is only set after a user is added.
        _avg_usages = (float)total_usages / _users.size();

        // without any positive use spans, assume half an hour.
        if (total_use_span_usages > 0) {
            _avg_use_span = (int)(total_use_span / total_use_span_usages);
        }
        else _avg_use_span = 1800000;

        // if there is no data, then use 1 hour because we have nothing to go on.
        if (_min_use_span == Integer.MAX_VALUE) _min_use_span = 3600000;
        // Both fallbacks apply together only when no positive span was seen, since any positive
        // span lowers the minimum below Integer.MAX_VALUE and raises the maximum above zero.
        if (_max_use_span == 0) _max_use_span = 3600000;

        // Clearing the flag last means the getters keep returning these values until processLog
        // sets it again.
        _dirty = false;
    }

    // ================ Private ================================================


    private void resetCounters() {
        for (int i = 0; i < _counters.size(); ++i) {
            UserCounter counter = (UserCounter)_counters.get(i);
            counter.reset();
        }
    }

    private void processCounters(UserStats user_stats) {
        // Counters are driven in the order they were registered.
        for (int i = 0; i < _counters.size(); ++i) {
            UserCounter counter = (UserCounter)_counters.get(i);
            counter.processStats(user_stats);
        }
    }

    private HashMap _users = new HashMap(100); // UserStats objects mapped by their IIDs
    /**
     * Set by processLog and cleared only at the end of recalculate; reset leaves it unchanged.
     */
    private boolean _dirty = false;
    private int _min_usages;
    private int _max_usages;
    private float _avg_usages;
    private int _min_use_span;
    private int _max_use_span;
    private int _avg_use_span;
    private int _single_uses;
    private UsageSpanMap _usage_span_days_map;
    private UsageSpanMap _usage_span_weeks_map;
    private UsageSpanMap _usage_span_months_map;

    private ActiveUserEventMap _daily_active_user_map;
    private ActiveUserEventMap _weekly_active_user_map;
    private ActiveUserEventMap _monthly_active_user_map;

    private FirstUsageEventMap _daily_first_usage_map;
    private FirstUsageEventMap _weekly_first_usage_map;
    private FirstUsageEventMap _monthly_first_usage_map;

    private ArrayList _counters = new ArrayList(); // of UserCounter objects;

}
