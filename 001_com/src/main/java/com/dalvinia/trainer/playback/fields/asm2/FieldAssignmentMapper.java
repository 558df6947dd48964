package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.model.CompositeTools;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class finds all the assignments available in a given test case.  It
 * can spread the assignment detection over several threads.
 */
public class FieldAssignmentMapper extends FieldAssignmentHarness {

    public FieldAssignmentMapper(FieldAssignmentDetectorContext context, HTTPTestCase testcase) {
        super(context.getConfigurationDetector(testcase),
              context.getParserConfiguration().getParserRegistry(),
              testcase);
        // Ignore lists are read once here; later file changes are not seen by this mapper.
        _ignored_names = toIgnoreCheck(context.getIgnoredFieldNames());
        _ignored_values = toIgnoreCheck(context.getIgnoredFieldValues());
    }

    public int countAssignmentProgressSteps() {
        return CompositeTools.getChildCount(_testcase, 2);
    }

    /**
     * Runs the field assignment process.  If the caller wishes to assign fields
     * at some later point in time (e.g. after presenting the assignments to the
     * user and potentially allowing them to adjust the assignments), they can
     * use {@link #setMapAllFields(boolean)} to ensure that all fields that could
     * theoretically be assigned now are present in the result.   It is necessary
     * to do so by that mechanism because the criteria by which field assignments
     * "can be assigned" can depend on the environment in which {@link #assignFields()}
     * is called.
     *
     * @return assignments for all assignable fields.
     */
    public FieldAssignmentMap findAssignments() {
        // A count of 0 means automatic: the smaller of the CPU count and free heap / 75 MiB. For
        // example, 8 CPUs and 300 MiB free gives 4 threads. Under 75 MiB free, or with a negative
        // setting, the work runs single-threaded.
        int threads = SystemProperties.getInstance().getAsmThreadCount();
        if (threads == 0) {
            Runtime runtime = Runtime.getRuntime();
            threads = Math.min(
                    runtime.availableProcessors(),
                    (int) (runtime.freeMemory() / SUGGESTED_MEMORY_PER_THREAD));
        }

        if (threads <= 1) {
            _assignments = new FieldAssignmentMap(false);
            // single-threaded approach
            TransactionIterator active_field_origin = new TransactionIterator(_testcase);
            while (active_field_origin.next()) {
                HttpTransaction txn = active_field_origin.getTransaction();
                collectAssignments(getRequestField(txn), active_field_origin.getCursor(), _assignments);
                _progress_listener.stepCompleted();
            }
        } else {
            // The map is built with true only on this path, where several tasks add to it at once.
            _assignments = new FieldAssignmentMap(true);
            SimpleThreadFactory stf = new SimpleThreadFactory();
            ThreadGroup threadgroup = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "ASM");
            stf.setThreadGroup(threadgroup);
            ExecutorService service = Executors.newFixedThreadPool(threads, stf);

            boolean terminated = false;
            try {
                for (
                        TransactionIterator active_field_origin = new TransactionIterator(_testcase);
                        active_field_origin.next();
                ) {
                    HttpTransaction txn = active_field_origin.getTransaction();
                    // The field and cursor are captured before submit because the iterator moves
                    // on. The task must not read the iterator.
                    final HttpRequestFieldFacade requestfield = getRequestField(txn);
                    final TransactionCursor cursor = active_field_origin.getCursor();
                    service.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                collectAssignments(requestfield, cursor, _assignments);
                                _progress_listener.stepCompleted();
                            } catch (RuntimeException re) {
                                Debug.log.out("FieldAssignmentMapper.findAssignments$run() - ", re);
                                throw re;
                            } catch (Error err) {
                                Debug.log.out("FieldAssignmentMapper.findAssignments$run() - ", err);
                                throw err;
                            }
                        }
                    });

                    _progress_listener.checkForCancellation();
                }

                service.shutdown();
                // Waits in 750 ms slices so a cancellation can end the wait.
                while (!service.awaitTermination(750l, TimeUnit.MILLISECONDS)) {
                    _progress_listener.checkForCancellation();
                }
                terminated = true;
                _progress_listener.checkForCancellation();
            } catch (InterruptedException ie) {
                throw new CancelledOperationException(ie);
            } finally {
                // On any early exit, such as cancellation or interruption, shutdownNow interrupts
                // the running tasks. Marking the group daemon lets it be destroyed once its last
                // thread ends.
                threadgroup.setDaemon(true);
                if (!terminated) {
                    service.shutdownNow();
                }
            }
        }

        return _assignments;
    }

    /**
     * If set, the map will include all fields that the assignment process
     * <i>could</i> assign.  If the environment changes, such as the folder in
     * which to operate, the folder in which to appear in execution order, the
     * real decision of which fields will actually be assigned could change.
     *
     * @param mapall
     */
    public void setMapAllFields(boolean mapall) {
        _map_all = mapall;
    }

    /**
     * Runs {@link #findAssignments()} if it has not already been run.  Assigns
     * fields throughout the test case.
     */
    public void assignFields() {
        // assignFields reuses earlier findAssignments results, including any made with map-all
        // set.
        if (_assignments == null) {
            findAssignments();
        }
        FieldAssignmentApplicator applicator = new FieldAssignmentApplicator();
        _assignments.assignFields(applicator);
        applicator.resolveWithUnsatisfiedDependencies();
    }

    /**
     * Checks the field against the ignore rules.
     * 
     * @param field
     * @return true if the field should not be assigned
     */
    private boolean shouldIgnore(FieldFacade field) {
        // An Authorization header value is never ignored, even when its value or name is on a
        // list.
        if (isAuthorizationHeaderField(field)) {
            return false;
        }
        if (field instanceof HttpRequestFieldFacade) {
            // request line fields are never filtered
            return false;
        }

        // The value list is checked first. The name list applies only when the field has a name
        // field.
        if ((_ignored_values != null) && _ignored_values.shouldIgnore(field)) {
            return true;
        }
        if (_ignored_names != null) {
            FieldFacade namefield = FieldFacades.lookupNameField(field);

            if (namefield != null) {
                if (_ignored_names.shouldIgnore(namefield)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAuthorizationHeaderField(FieldFacade field) {
        // Matches only the value part of a name/value pair that sits directly under a header set.
        // The header name is compared case-insensitively.
        if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName())) {
            return false;
        }
        FieldFacade parent = field.getParent();
        if (!(parent instanceof NameValueFieldFacade)) {
            return false;
        }
        FieldFacade grandparent = parent.getParent();
        if (!(grandparent instanceof HeaderSetFacade)) {
            return false;
        }
        String headerName = FieldFacades.lookupName(field);
        return "Authorization".equalsIgnoreCase(headerName);

    }

    /**
     * Collects the assignments for the field.  If the collector can still
     * accept assignments, it recurses down the field tree to see if the child
     * fields can be configured with assignments of their own.  If every child
     * is assignable, their combined assignments are offered as a compound
     * assignment with the worst of their confidences.  If some child is not
     * assignable and the field itself has no assignment, the child assignments
     * are merged into the given map instead.
     *
     * @param field
     * @return confidence assigned to the field.  Null if the field is unassignable.
     */
    protected AssignmentConfidence collectAssignments(
            FieldFacade field,
            TransactionCursor cursor,
            FieldAssignmentMap assigned_fields)
    {
        FieldSource fs = new FieldSource(field, cursor);
        AssignmentCollector collector = new SingleAssignmentCollector();

        // An ignored field gets no assignment of its own, but its children are still examined
        // below.
        final boolean isIgnored = shouldIgnore(field);
        if (!isIgnored) {
            collectAssignments(fs, collector);
        }
        // Starts at the highest confidence and only ever goes lower as children are combined.
        AssignmentConfidence recombined_conf = getMaxConfidence();

        if (collector.willAcceptAssignments(recombined_conf)) {
            Collection<? extends FieldFacade> children = field.getChildren();
            if (children != null && !children.isEmpty()) {
                FieldAssignmentMap child_assignments = new FieldAssignmentMap(false);
                for (FieldFacade child: children) {
                    AssignmentConfidence childconf = collectAssignments(
                            child,
                            cursor,
                            child_assignments);

                    // the combined confidence is the worst of the child confidences;
                    // an unassignable child makes the combination unassignable
                    if (recombined_conf != null) {
                        if (childconf == null) {
                            recombined_conf = null;
                        } else if (childconf.isWorseThan(recombined_conf)) {
                            recombined_conf = childconf;
                        }
                    }
                }
                if (recombined_conf != null) {
                    collector.addAssignment(
                            new CompoundFieldAssignment(child_assignments),
                            recombined_conf);
                }

                // When no detector is found but a child has assignable fields,
                // merge the maps so the fields under the child are kept.
                else if (collector.getBestAssignment() == null) {
                    assigned_fields.mergeAssignments(child_assignments);
                    return null;
                }
            }

        }

        AssignmentConfidence bestconf = collector.getBestConfidence();
        // With map-all set, a field is recorded even when no assignment was found.
        if (bestconf != null || _map_all) {
            assigned_fields.addAssignment(field, collector);
        }
        // Null marks the field unassignable, which makes the parent's compound assignment
        // unassignable too.
        return bestconf;
    }

    private boolean _map_all = false;
    private FieldAssignmentMap _assignments;
    private final IgnoreCheck _ignored_names, _ignored_values;

    private static IgnoreCheck toIgnoreCheck(Set<String> ignored) {
        // A null or empty set gives no check at all, which skips the lookups.
        if (ignored == null || ignored.isEmpty()) {
            return null;
        }
        return new IgnoreCheck(ignored);
    }

    /**
     * Encapsulates checking ignore lists.
     */
    static class IgnoreCheck {
        IgnoreCheck(Set<String> ignored) {
            _ignored = ignored;
            // For example, if the longest entry is 10 chars, the limit is 40 bytes, and a longer
            // binary value is skipped without building its string. An ignore set holding only ""
            // gives 0, so any non-empty binary value is skipped.
            int maxlength = -1; // negative max length means nothing can be matched as binary
            for (String str: ignored) {
                final int len = str.length();
                if (len > maxlength) {
                    maxlength = len;
                }
            }
            // 4 bytes per char
            _max_binary_length_on_ignore_list = maxlength * 4;
        }

        public boolean shouldIgnore(FieldFacade field) {
            if (field instanceof BaseBinaryFieldFacade) {
                BinaryValueFieldData binfield = ((BaseBinaryFieldFacade) field).getField();
                if (binfield.getValue().remaining() > _max_binary_length_on_ignore_list) {
                    return false;
                }
            }
            // The whole string value must match exactly, including case.
            return _ignored.contains(field.getStringValue());
        }

        private final Set<String> _ignored;
        private final int _max_binary_length_on_ignore_list;
    }

    /**
     * Estimated heap space consumed by one thread working on ASM; used to
     * limit the number of threads by the free memory.
     */
    private static final int SUGGESTED_MEMORY_PER_THREAD = 75 * 1024 * 1024;
}
