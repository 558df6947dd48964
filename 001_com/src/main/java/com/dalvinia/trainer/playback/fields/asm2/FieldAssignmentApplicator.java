package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configures fields with their assignments: an assignment is applied once the
 * fields it depends on are configured.  Extractions shared by several fields
 * get one extractor and one variable.
 */
public class FieldAssignmentApplicator {

	/**
	 * Tag of the extractors ASM adds, by which they are removed again.
	 */
	public static final String EXTRACTOR_TAG = "#asm2";

	/**
	 * Configures the field now, or once the fields it depends on are configured.
	 */
	public void assign(FieldFacade field, Assignment assignment) {
		_pending.add(new Pending(field, assignment));
		resolve(false);
	}

	/**
	 * Configures the fields still waiting for the fields they depend on.
	 */
	public void resolveWithUnsatisfiedDependencies() {
		resolve(true);
	}

	private void resolve(boolean force) {
		boolean progress = true;
		while (progress && !_pending.isEmpty()) {
			progress = false;
			for (Pending pending : new ArrayList<Pending>(_pending)) {
				if (_configured.containsAll(pending._assignment.getDependancies())) {
					_pending.remove(pending);
					apply(pending);
					progress = true;
				}
			}
		}
		if (force) {
			for (Pending pending : new ArrayList<Pending>(_pending)) {
				_pending.remove(pending);
				apply(pending);
			}
		}
	}

	void apply(FieldFacade field, Assignment assignment) {
		apply(new Pending(field, assignment));
	}

	private void apply(Pending pending) {
		AssignmentContext context = new AssignmentContext(this, pending._field);
		try {
			pending._assignment.initalizeSourcePrerequisites(context);
			pending._assignment.configureField(context);
			_configured.add(pending._field);
			_applied.add(pending._assignment);
		} catch (RuntimeException re) {
			Debug.log.out("FieldAssignmentApplicator - unable to configure " + pending._field + " with " + pending._assignment, re);
		}
	}

	/**
	 * Returns the variable of an extraction, adding its extractor to the
	 * transaction the first time it is asked for.
	 *
	 * @param key identifies the extraction within the transaction
	 * @param basename the name of the value, such as the field name
	 */
	String extract(HttpTransaction txn, Object key, String basename, ExtractorFactory factory) {
		Map<Object, String> extractions = _extractions.get(txn);
		if (extractions == null) {
			extractions = new HashMap<Object, String>();
			_extractions.put(txn, extractions);
		}
		String name = extractions.get(key);
		if (name == null) {
			Integer count = _name_counts.get(basename);
			count = count == null ? 1 : count + 1;
			_name_counts.put(basename, count);
			name = "# " + basename + " [" + count + "]";
			HttpExtractor extractor = factory.createExtractor(name);
			extractor.setTag(EXTRACTOR_TAG);
			txn.getExtractors().addExtractor(extractor);
			extractions.put(key, name);
			_extractor_count++;
		}
		return name;
	}

	/**
	 * @return the number of extractors added.
	 */
	public int getExtractorCount() {
		return _extractor_count;
	}

	/**
	 * @return the assignments applied.
	 */
	public List<Assignment> getAppliedAssignments() {
		return _applied;
	}

	interface ExtractorFactory {
		HttpExtractor createExtractor(String variable_name);
	}

	private static final class Pending {
		Pending(FieldFacade field, Assignment assignment) {
			_field = field;
			_assignment = assignment;
		}

		final FieldFacade _field;
		final Assignment _assignment;
	}

	private final List<Pending> _pending = new ArrayList<Pending>();
	private final Set<FieldFacade> _configured = new HashSet<FieldFacade>();
	private final List<Assignment> _applied = new ArrayList<Assignment>();
	private final Map<HttpTransaction, Map<Object, String>> _extractions = new IdentityHashMap<HttpTransaction, Map<Object, String>>();
	private final Map<String, Integer> _name_counts = new HashMap<String, Integer>();
	private int _extractor_count;
}
