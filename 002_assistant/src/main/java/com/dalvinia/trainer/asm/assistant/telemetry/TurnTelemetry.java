package com.dalvinia.trainer.asm.assistant.telemetry;

import com.aldelix.util.Debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Structured event emission scoped to a single conversational turn.
 * Encodes a fixed set of observable events with a key=value line format
 * suitable for either human inspection or an automated ingestor.
 *
 * <h3>Line format</h3>
 *
 * <pre>
 * [TURN] turnId=&lt;TURN_ID&gt; provider=&lt;PROVIDER&gt; model=&lt;MODEL&gt;
 *        [scenario=&lt;SCENARIO&gt;] event=&lt;EventName&gt; [&lt;key&gt;=&lt;value&gt; ...] timestamp=&lt;TIMESTAMP&gt;
 * </pre>
 *
 * <p>Every emitted line begins with the literal prefix {@code [TURN] turnId=},
 * which lets an ingestor pick telemetry lines out of the general Debug.log
 * output. The keys {@code turnId}, {@code provider}, {@code model} appear in
 * this order; the optional {@code scenario} key follows {@code model}, then
 * {@code event}. Caller-supplied payload pairs are emitted in key order, and
 * {@code timestamp} is always the final key.
 *
 * <h3>Value escaping</h3>
 *
 * <p>Values that contain a space, double-quote, newline, carriage return,
 * tab, '=' or a Unicode line/paragraph separator are wrapped in double
 * quotes, with internal double-quotes doubled and line breaks and tabs
 * written as escape sequences. Other values are emitted bare.
 *
 * <h3>Required fields</h3>
 *
 * <p>An emission with a null {@code event}, {@code turnId}, {@code provider}
 * or {@code model} is not emitted; a note is written to {@link Debug#log}
 * instead.
 */
public final class TurnTelemetry {

	/**
	 * The event categories. The {@link Enum#name()} of each value is
	 * emitted verbatim as the {@code event=} value.
	 */
	public enum Event {
		/** Turn entered the orchestrator. */
		TURN_START,
		/** Classifier call dispatched. */
		CLASSIFIER_CALLED,
		/** Classifier verdict parsed and accepted. */
		CLASSIFIER_PARSED,
		/** Classifier call retried after a parse failure. */
		CLASSIFIER_RETRIED,
		/** No parseable classifier verdict was obtained. */
		CLASSIFIER_UNPARSED,
		/** Classifier asked a clarifying question instead of guessing. */
		CLASSIFIER_CLARIFICATION_ASKED,
		/** Scenario-memory retention decision. */
		SCENARIO_RETAINED,
		/** Orchestrator iteration begins. */
		ITERATION_START,
		/** A tool is about to be dispatched. */
		TOOL_CALLED,
		/** A tool's result has been appended to the conversation history. */
		TOOL_RESULT_APPENDED,
		/** A tool call validation warning was emitted but the call proceeded. */
		TOOL_WARNING_EMITTED,
		/** A sensitive-tool dispatch was denied. */
		SENSITIVE_TOOL_DENIED,
		/** A user authorization grant was issued for a sensitive tool. */
		AUTHORIZATION_GRANTED,
		/** An authorization grant reached a terminal state. */
		AUTHORIZATION_CONSUMED,
		/** The per-turn tool call cap was hit. */
		BUDGET_CAP_HIT,
		/** Context-window truncation ran. */
		TRUNCATION_RAN,
		/** A validator rejected a conversation. */
		VALIDATOR_REJECTED,
		/** Agent runtime entered. */
		AGENT_RUNTIME_ENTRY,
		/** A workflow transition fired. */
		WORKFLOW_TRANSITION_FIRED,
		/** A turn has completed and is ready to yield its final response. */
		TURN_YIELD
	}

	/**
	 * Sink that receives every {@link #emit(Event, String, String, String, String, Map)}
	 * call after the line has been written to {@link Debug#log}.
	 *
	 * <p>Sink failures are caught and reported with a single
	 * {@link Debug#log} line so a misbehaving listener never prevents
	 * the other sinks from being notified.
	 */
	public interface Sink {
		/**
		 * renderedLine is exactly the text already written to Debug.log.
		 */
		void accept(Event event, String turnId, String provider, String model,
		            String scenario, Map<String, Object> payload, String renderedLine);
	}

	/** Multi-subscriber sink registry. {@link CopyOnWriteArrayList} so
	 *  concurrent emissions iterate safely while sinks are added or
	 *  removed from other threads. */
	private static final List<Sink> sinks = new CopyOnWriteArrayList<Sink>();

	/**
	 * Register a sink to receive every subsequent emission. Returns
	 * silently if {@code sink} is null or already present.
	 */
	public static void addSink(Sink sink) {
		if (sink == null) return;
		// Duplicates are detected by equals, so a sink equal to one already registered is not
		// added again.
		if (!sinks.contains(sink)) sinks.add(sink);
	}

	/** Remove a previously-registered sink. No-op if not present. */
	public static void removeSink(Sink sink) {
		if (sink != null) sinks.remove(sink);
	}

	/**
	 * Clears all current sinks and installs the supplied one (or nothing
	 * if null).
	 */
	public static void setTestSink(Sink sink) {
		// This removes every registered sink, including those added through addSink, not just an
		// earlier test sink.
		sinks.clear();
		if (sink != null) sinks.add(sink);
	}

	/** Timestamp formatter (no offset), US locale, JVM default timezone. */
	private static final SimpleDateFormat TS_FMT;
	static {
		// There is no zone suffix, so the timestamp is local wall-clock time with three-digit
		// milliseconds.
		TS_FMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		// The default zone is read once at class load. A later TimeZone.setDefault does not change
		// emitted timestamps.
		TS_FMT.setTimeZone(TimeZone.getDefault());
	}

	private TurnTelemetry() { /* no instances; static-only */ }

	/**
	 * Emit a single telemetry line for {@code event} carrying
	 * {@code payload} as the event-specific key=value pairs.
	 *
	 * <p>If {@code event}, {@code turnId}, {@code provider} or {@code model}
	 * is null, nothing is emitted and a note is written to {@link Debug#log}.
	 *
	 * @param event   the event to emit.
	 * @param turnId  caller-supplied string identifying the turn.
	 * @param provider LLM provider name as supplied by the caller.
	 * @param model   LLM model name as supplied by the caller.
	 * @param scenario optional scenario name; emitted only when non-null.
	 * @param payload event-specific key=value pairs. May be null;
	 *                entries with a null key or value are skipped, and
	 *                pairs are emitted in key order.
	 */
	public static void emit(Event event,
	                        String turnId,
	                        String provider,
	                        String model,
	                        String scenario,
	                        Map<String, Object> payload) {
		// The four identity fields are required because every line must carry them in fixed order
		// after the literal prefix. A missing one drops the whole event, and sinks are not called
		// either.
		if (event == null || turnId == null || provider == null || model == null) {
			Debug.log.out("TurnTelemetry: refusing to emit event with missing "
			    + "required field (event=" + event + " turnId=" + turnId
			    + " provider=" + provider + " model=" + model + ")");
			return;
		}

		StringBuilder sb = new StringBuilder(256);
		// turnId is the only value written without escapeValue. The literal text up to and
		// including "turnId=" is the prefix ingestors match on.
		sb.append("[TURN] turnId=").append(turnId)
		  .append(" provider=").append(escapeValue(provider))
		  .append(" model=").append(escapeValue(model));

		if (scenario != null) {
			sb.append(" scenario=").append(escapeValue(scenario));
		}

		// Enum constant names hold only letters and underscores, so the event name never needs
		// quoting.
		sb.append(" event=").append(event.name());

		// Caller-supplied payload, ordered by key. A non-TreeMap payload is
		// copied into a TreeMap so the order holds for any Map type.
		if (payload != null) {
			Map<String, Object> ordered = payload;
			// A TreeMap payload is used as it is, so its own comparator decides the order, not
			// natural String order.
			if (!(payload instanceof TreeMap<?, ?>)) {
				ordered = new TreeMap<String, Object>();
				for (Map.Entry<String, Object> e : payload.entrySet()) {
					// Null keys are dropped here because a natural-order TreeMap rejects them.
					// Null values are kept here and skipped below.
					if (e.getKey() != null) ordered.put(e.getKey(), e.getValue());
				}
			}
			for (Map.Entry<String, Object> e : ordered.entrySet()) {
				String k = e.getKey();
				Object v = e.getValue();
				// This check also covers a TreeMap payload taken as it is, whose comparator may
				// allow null keys.
				if (k == null || v == null) continue;
				// Keys go out as given; only the value passes through escapeValue. For example,
				// {b=1, a="x y"} renders as ` a="x y" b=1`.
				sb.append(' ').append(k).append('=').append(escapeValue(String.valueOf(v)));
			}
		}

		String ts;
		// SimpleDateFormat keeps mutable state, so the one shared formatter is locked for each
		// format call.
		synchronized (TS_FMT) {
			ts = TS_FMT.format(new Date());
		}
		sb.append(" timestamp=").append(ts);

		String line = sb.toString();
		// The line is logged before any sink runs, so a failing sink cannot suppress the log line.
		Debug.log.out(line);

		// Forward the emission to every registered sink. Sink exceptions
		// are caught so one failing listener does not stop the others.
		if (!sinks.isEmpty()) {
			// Iteration runs over a snapshot of the list. A sink added or removed during this loop
			// only affects later emissions.
			for (Sink sink : sinks) {
				try {
					// Sinks get the caller's original payload, not the key-ordered copy. It may be
					// null or hold null keys and values.
					sink.accept(event, turnId, provider, model, scenario, payload, line);
				} catch (Throwable t) {
					Debug.log.out("TurnTelemetry: sink threw: " + t.getMessage());
				}
			}
		}
	}

	/** Convenience overload with no event-specific payload. */
	public static void emit(Event event,
	                        String turnId,
	                        String provider,
	                        String model,
	                        String scenario) {
		emit(event, turnId, provider, model, scenario, (Map<String, Object>) null);
	}

	/**
	 * Quote the value if it contains a space, '=', '"', newline, carriage
	 * return, tab or a Unicode line/paragraph separator. Inner double-quotes
	 * are escaped by doubling. Values that contain none of the above are
	 * emitted verbatim.
	 */
	private static String escapeValue(String value) {
		// emit never passes null here. Scenario is checked first, and payload values go through
		// String.valueOf only when non-null.
		if (value == null) return "";
		// '=' and space force quoting but are copied unchanged. For example, x=1 becomes "x=1",
		// and say "hi" becomes "say ""hi""".
		boolean needsQuoting = value.indexOf(' ') >= 0
			|| value.indexOf('"') >= 0
			|| value.indexOf('\n') >= 0
			|| value.indexOf('\r') >= 0
			|| value.indexOf('\t') >= 0
			|| value.indexOf('=') >= 0
			|| value.indexOf('\u2028') >= 0
			|| value.indexOf('\u2029') >= 0;
		if (!needsQuoting) return value;

		StringBuilder q = new StringBuilder(value.length() + 2);
		q.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Line breaks and tabs become two-character escapes, so a quoted value always stays on
			// one line.
			if (c == '"') q.append("\"\"");
			else if (c == '\n') q.append("\\n");
			else if (c == '\r') q.append("\\r");
			else if (c == '\t') q.append("\\t");
			else if (c == '\u2028') q.append("\\u2028");
			else if (c == '\u2029') q.append("\\u2029");
			else q.append(c);
		}
		q.append('"');
		return q.toString();
	}
}
