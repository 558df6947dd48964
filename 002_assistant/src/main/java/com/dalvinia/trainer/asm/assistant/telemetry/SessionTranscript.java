package com.dalvinia.trainer.asm.assistant.telemetry;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.core.CacheUsage;
import com.dalvinia.trainer.asm.assistant.core.TransitionId;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-session debugging artifact written to disk under
 * {@code <prefs>/ai-sessions/<date>_<short-id>.log}.
 *
 * <p>One file per conversation session, with no rotation.
 * Captures the full system prompt, every wire message in each worker
 * call, every tool result the model consumed, and the final outbound
 * message.
 *
 * <p>The class doubles as a {@link TurnTelemetry.Sink}: every telemetry
 * event passed to {@link #accept} is appended to this session's file.
 *
 * <p>Failure mode: if a write fails, the error is logged and the
 * transcript otherwise degrades silently. Only the constructor throws
 * an {@link IOException} when the file can't be created.
 *
 * <p>Threading contract: all public write methods and {@link #close()}
 * are {@code synchronized}; {@code closed} is {@code volatile}.
 * {@code turnCounter} is an {@link AtomicInteger}.
 */
public final class SessionTranscript implements TurnTelemetry.Sink, AutoCloseable {

	/** Disposition of a single user-prompt for lifecycle attribution. */
	public enum Outcome {
		/**
		 * These rendered strings fill the outcome field of [WORKFLOW] lines, so changing them
		 * changes what greps match.
		 */
		EXECUTED("executed"),
		PROPOSED_AND_APPROVED("proposed-and-approved"),
		PROPOSED_AND_DECLINED("proposed-and-declined"),
		SUPPRESSED_BY_RECENT_DECLINE("suppressed-by-recent-decline");

		private final String rendered;
		Outcome(String rendered) { this.rendered = rendered; }
		public String render() { return rendered; }
	}

	private static final SimpleDateFormat FILENAME_TS = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
	private static final SimpleDateFormat BODY_TS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
	static {
		// The zone is fixed when the class loads; later changes to the JVM default zone are not
		// seen.
		FILENAME_TS.setTimeZone(TimeZone.getDefault());
		BODY_TS.setTimeZone(TimeZone.getDefault());
	}

	private static final int SECTION_WIDTH = 72;
	private static final String DIVIDER = repeat('=', SECTION_WIDTH);
	private static final String SUBDIVIDER = repeat('-', SECTION_WIDTH);

	private final File file;
	private final BufferedWriter writer;
	private final AtomicInteger turnCounter = new AtomicInteger(0);
	// Set to true once, under the monitor, by close().
	private volatile boolean closed = false;

	// Running aggregate of cache_control token usage across the session,
	// summed from every writeWorkerResponse call that carried a non-null
	// CacheUsage. Written out as a footer line on close().
	// created/read/uncachedInput are separate token buckets; see
	// formatCacheAggregate for the derived percentages.
	private long cacheCreatedTotal = 0L;
	/**
	 * These totals are not volatile; they are read and written only inside synchronized methods of
	 * this instance.
	 */
	private long cacheReadTotal = 0L;
	private long cacheUncachedInputTotal = 0L;

	/**
	 * Create a transcript file for the given seed id. Only the first 8
	 * chars of {@code conversationSeedId} are used in the filename;
	 * shorter or null ids are replaced by "unknown".
	 */
	public SessionTranscript(String conversationSeedId) throws IOException {
		File dir = resolveSessionsDir();
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Could not create ai-sessions directory at " + dir.getAbsolutePath());
		}
		// Example: "abcdef12-9f" yields "abcdef12". "abc" or null yields "unknown", so all such
		// sessions share that suffix.
		String shortId = conversationSeedId != null && conversationSeedId.length() >= 8 ? conversationSeedId.substring(0, 8) : "unknown";
		String name = FILENAME_TS.format(new Date()) + "_" + shortId + ".log";
		this.file = new File(dir, name);
		// Opened with append false, so a second transcript opened in the same second with the same
		// 8-char prefix overwrites the first file.
		this.writer = new BufferedWriter(new OutputStreamWriter(
			new FileOutputStream(file, false), StandardCharsets.UTF_8));
		writeHeaderLine(DIVIDER);
		writeHeaderLine("AI ASSISTANT SESSION TRANSCRIPT");
		writeHeaderLine("Opened: " + BODY_TS.format(new Date()));
		// The seed id is the turnId of the turn that opened the session.
		writeHeaderLine("Seed turnId: " + (conversationSeedId == null ? "(none)" : conversationSeedId));
		writeHeaderLine("Path: " + file.getAbsolutePath());
		writeHeaderLine(DIVIDER);
		// The header is flushed before the constructor returns, so the file shows the path and
		// seed id even if no turn is ever written.
		flush();
		Debug.log.out("SessionTranscript: opened " + file.getAbsolutePath());
	}

	public File getFile() {
		return file;
	}

	/**
	 * Notify the transcript of a new user turn so it can frame the
	 * upcoming dump with a turn separator. Safe to call when {@code closed}.
	 */
	public synchronized void beginTurn(String turnId, String userMessage, String stage, String scenario,
			String decisionSource, String confidence) {
		// After close() every write method returns without writing. This check runs under the same
		// monitor that close() holds.
		if (closed) return;
		// The counter advances only for turns that reach the writer, numbering from 1.
		int n = turnCounter.incrementAndGet();
		try {
			writer.write(DIVIDER);
			writer.newLine();
			writer.write("TURN " + n + "  turnId=" + nullSafe(turnId));
			writer.newLine();
			writer.write("  time:      " + BODY_TS.format(new Date()));
			writer.newLine();
			writer.write("  stage:     " + nullSafe(stage));
			writer.newLine();
			writer.write("  scenario:  " + nullSafe(scenario));
			writer.newLine();
			writer.write("  decision:  " + nullSafe(decisionSource) + "  confidence=" + nullSafe(confidence));
			writer.newLine();
			writer.write(DIVIDER);
			writer.newLine();
			writer.newLine();
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write("USER MESSAGE");
			writer.newLine();
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write(nullSafe(userMessage));
			writer.newLine();
			writer.newLine();
			flush();
		} catch (IOException e) {
			logIoError(e);
		}
	}

	/**
	 * Record which model/prompt variant will handle this turn, so entries
	 * in the transcript can be tied to the configuration that produced them.
	 */
	public synchronized void writeProviderInfo(String modelId, String promptVariantName, String promptVariantHash) {
		if (closed) return;
		try {
			writer.newLine();
			writer.write("modelId=" + nullSafe(modelId)
				+ "  promptVariantName=" + nullSafe(promptVariantName)
				+ "  promptVariantHash=" + nullSafe(promptVariantHash));
			writer.newLine();
			writer.newLine();
			flush();
		} catch (IOException e) {
			logIoError(e);
		}
	}

	public synchronized void writeSystemPrompt(String prompt) {
		if (closed) return;
		try {
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write("SYSTEM PROMPT (full, after {policy_core} substitution)");
			writer.newLine();
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write(nullSafe(prompt));
			writer.newLine();
			writer.newLine();
			flush();
		} catch (IOException e) {
			logIoError(e);
		}
	}

	public synchronized void writeWorkerCall(int iteration, String wireConversationJson, String toolsJson) {
		if (closed) return;
		try {
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write("WORKER CALL " + iteration + " — wire conversation");
			writer.newLine();
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write(nullSafe(wireConversationJson));
			writer.newLine();
			// The tools block is omitted when null or empty. Its length is String.length(),
			// counted in UTF-16 chars.
			if (toolsJson != null && !toolsJson.isEmpty()) {
				writer.newLine();
				writer.write("-- tools (" + toolsJson.length() + " chars) --");
				writer.newLine();
				writer.write(toolsJson);
				writer.newLine();
			}
			writer.newLine();
			flush();
		} catch (IOException e) {
			logIoError(e);
		}
	}

	/**
	 * Convenience overload without cache usage; records
	 * {@link CacheUsage#NONE}.
	 */
	public synchronized void writeWorkerResponse(int iteration, String stopReason, String text, String toolUsesSummary) {
		// Calls the synchronized overload on the same monitor, which Java allows because monitors
		// are reentrant.
		writeWorkerResponse(iteration, stopReason, text, toolUsesSummary, CacheUsage.NONE);
	}

	public synchronized void writeWorkerResponse(int iteration, String stopReason, String text, String toolUsesSummary, CacheUsage cacheUsage) {
		if (closed) return;
		try {
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write("WORKER RESPONSE " + iteration + "  stop_reason=" + nullSafe(stopReason));
			writer.newLine();
			writer.write(SUBDIVIDER);
			writer.newLine();
			// The text and tool_use blocks are each skipped when null or empty, so a response may
			// show only its header.
			if (text != null && !text.isEmpty()) {
				writer.write("-- text --");
				writer.newLine();
				writer.write(text);
				writer.newLine();
			}
			if (toolUsesSummary != null && !toolUsesSummary.isEmpty()) {
				writer.write("-- tool_use --");
				writer.newLine();
				writer.write(toolUsesSummary);
				writer.newLine();
			}
			// One-line cache summary mirrored to the transcript so prompt-cache
			// behavior is visible per call. Emitted whenever usage is non-null
			// (zeros included).
			if (cacheUsage != null) {
				// Totals are added before the line is written, so they count even if the write
				// then fails.
				cacheCreatedTotal += cacheUsage.cacheCreationTokens();
				cacheReadTotal += cacheUsage.cacheReadTokens();
				cacheUncachedInputTotal += cacheUsage.uncachedInputTokens();
				writer.write("-- cache --"
						+ "  created=" + cacheUsage.cacheCreationTokens()
						+ " read=" + cacheUsage.cacheReadTokens()
						+ " uncached_input=" + cacheUsage.uncachedInputTokens());
				writer.newLine();
			}
			writer.newLine();
			flush();
		} catch (IOException e) {
			logIoError(e);
		}
	}

	/**
	 * Append a tool result that's about to be sent to the model, so the
	 * transcript shows exactly what the model received.
	 */
	public synchronized void writeToolResult(String toolName, String toolUseId, String result) {
		if (closed) return;
		try {
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write("TOOL RESULT  name=" + nullSafe(toolName) + "  id=" + nullSafe(toolUseId));
			writer.newLine();
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write(nullSafe(result));
			writer.newLine();
			writer.newLine();
			flush();
		} catch (IOException e) {
			logIoError(e);
		}
	}

	public synchronized void writeFinalAssistantMessage(String message) {
		if (closed) return;
		try {
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write("FINAL ASSISTANT MESSAGE");
			writer.newLine();
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write(nullSafe(message));
			writer.newLine();
			writer.newLine();
			flush();
		} catch (IOException e) {
			logIoError(e);
		}
	}

	public synchronized void writeError(String context, Throwable t) {
		if (closed) return;
		try {
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write("ERROR  context=" + nullSafe(context));
			writer.newLine();
			writer.write(SUBDIVIDER);
			writer.newLine();
			// A throwable with no message prints "null" after the class name.
			writer.write(t == null ? "(null)" : (t.getClass().getSimpleName() + ": " + t.getMessage()));
			writer.newLine();
			writer.newLine();
			flush();
		} catch (IOException e) {
			logIoError(e);
		}
	}

	/**
	 * Record one workflow-state lifecycle event: a transition, an action
	 * variant, the parameters, and the disposition of the user-facing
	 * prompt for that action (executed / proposed-and-approved /
	 * proposed-and-declined / suppressed-by-recent-decline).
	 *
	 * <p>Each emission lands as a single
	 * {@code [WORKFLOW] transition=&lt;name&gt; variant=&lt;v&gt; outcome=&lt;o&gt; params=&lt;canonical-json&gt; reason=&lt;r&gt;}
	 * line so greps come back self-describing.
	 *
	 * @param outcome the disposition; written via {@link Outcome#render()}.
	 * @param reason  optional human-readable context (may be {@code null}).
	 */
	public synchronized void writeWorkflowMarker(TransitionId transitionId,
			String actionVariant,
			Outcome outcome,
			String parametersCanonicalJson,
			String reason) {
		// Argument checks run before the closed check, so a null argument still throws after
		// close().
		Objects.requireNonNull(transitionId, "transitionId");
		Objects.requireNonNull(actionVariant, "actionVariant");
		Objects.requireNonNull(outcome, "outcome");
		Objects.requireNonNull(parametersCanonicalJson, "parametersCanonicalJson");
		if (closed) return;
		try {
			writer.write(SUBDIVIDER);
			writer.newLine();
			writer.write("[WORKFLOW]"
				+ " transition=" + transitionId.name()
				+ "  variant=" + actionVariant
				+ "  outcome=" + outcome.render()
				+ "  params=" + parametersCanonicalJson
				+ "  reason=" + (reason == null ? "" : reason));
			writer.newLine();
			writer.newLine();
			flush();
		} catch (IOException e) {
			logIoError(e);
		}
	}

	/**
	 * {@link TurnTelemetry.Sink} implementation — appends the formatted
	 * line of every telemetry event to this session's file.
	 */
	@Override
	public synchronized void accept(TurnTelemetry.Event event, String turnId,
			String provider, String model, String scenario,
			Map<String, Object> payload, String formattedLine) {
		if (closed) return;
		try {
			// formattedLine is written as is, with no "(null)" substitution.
			writer.write(formattedLine);
			writer.newLine();
			// Not flushed per line; the next sectioned write flushes.
		} catch (IOException e) {
			logIoError(e);
		}
	}

	@Override
	public synchronized void close() {
		if (closed) return;
		// Set before the footer writes, so a failed footer still leaves the transcript closed and
		// a second close() returns at once.
		closed = true;
		try {
			writer.newLine();
			writer.write(DIVIDER);
			writer.newLine();
			// Session cache summary footer — aggregated token buckets across
			// every worker call this session. Single-line grep target:
			//   grep "cache totals" ai-sessions/*.log
			// Percentages are derived inline; division-by-zero renders as 0%.
			writer.write(formatCacheAggregate());
			writer.newLine();
			writer.write("Closed: " + BODY_TS.format(new Date()));
			writer.newLine();
			writer.write(DIVIDER);
			writer.newLine();
			writer.flush();
			writer.close();
		} catch (IOException e) {
			logIoError(e);
		}
		// Logged even when the footer write failed.
		Debug.log.out("SessionTranscript: closed " + file.getAbsolutePath());
	}

	private static File resolveSessionsDir() {
		String base = SystemProperties.PREFS_FILE_LOCATION;
		if (base == null || base.isEmpty()) {
			// Fallback used when no prefs location is configured.
			base = System.getProperty("user.home") + "/WebPerformance7/.metadata/.plugins/com.dalvinia.util";
		}
		return new File(base, "ai-sessions");
	}

	private void writeHeaderLine(String s) throws IOException {
		writer.write(s);
		writer.newLine();
	}

	private void flush() throws IOException {
		writer.flush();
	}

	private static void logIoError(IOException e) {
		Debug.log.out("SessionTranscript: write failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
	}

	private static String nullSafe(String s) {
		return s == null ? "(null)" : s;
	}

	/**
	 * Builds the footer line written on {@link #close()} summarizing the
	 * session's cache_control token usage:
	 * {@code -- cache totals --  created=N read=N uncached_input=N  read_share_of_input=NN% read_share_of_cacheable=NN%}
	 *
	 * <p>"read_share_of_input" = read / (read + created + uncached) — what
	 * fraction of input tokens came from cache. "read_share_of_cacheable" =
	 * read / (read + created) — what fraction of cache-eligible content
	 * was reused vs. being re-cached. Both buckets are also reported raw.
	 */
	private String formatCacheAggregate() {
		long totalInput = cacheReadTotal + cacheCreatedTotal + cacheUncachedInputTotal;
		long writesAndReads = cacheReadTotal + cacheCreatedTotal;
		// Integer division truncates. Example: read=600, created=300, uncached=100 gives
		// totalInput 1000 and 60%; writesAndReads is 900, giving 600*100/900 = 66%. A zero
		// denominator renders 0%.
		long readShareOfInput = totalInput == 0 ? 0 : (cacheReadTotal * 100L / totalInput);
		long readShareOfCacheable = writesAndReads == 0 ? 0 : (cacheReadTotal * 100L / writesAndReads);
		return "-- cache totals -- "
				+ " created=" + cacheCreatedTotal
				+ " read=" + cacheReadTotal
				+ " uncached_input=" + cacheUncachedInputTotal
				+ "  read_share_of_input=" + readShareOfInput + "%"
				+ " read_share_of_cacheable=" + readShareOfCacheable + "%";
	}

	private static String repeat(char c, int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) sb.append(c);
		return sb.toString();
	}
}
