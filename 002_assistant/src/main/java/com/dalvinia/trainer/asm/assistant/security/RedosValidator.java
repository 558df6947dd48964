package com.dalvinia.trainer.asm.assistant.security;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * ReDoS (Regular Expression Denial of Service) Validator.
 * 
 * Analyzes regex patterns for potentially catastrophic backtracking
 * that could cause performance issues or DoS attacks.
 * 
 * Patterns with nested quantifiers or overlapping alternations
 * are highly vulnerable to ReDoS attacks.
 */
public class RedosValidator {
	
	/**
	 * Risk level assessment for ReDoS vulnerabilities.
	 */
	public enum RiskLevel {
		NONE,    // No known vulnerabilities
		LOW,     // Minor concerns, safe for production use
		MEDIUM,  // Potential issues, needs review
		HIGH     // Critical vulnerability, likely ReDoS vector
	}
	
	/**
	 * Result of ReDoS validation with detailed warnings.
	 */
	public static class ValidationResult {
		private final RiskLevel riskLevel;
		private final List<String> warnings;
		private final boolean isValid;
		
		public ValidationResult(RiskLevel riskLevel, List<String> warnings, boolean isValid) {
			this.riskLevel = riskLevel;
			// Copied on the way in and out so callers cannot change the stored warnings.
			this.warnings = new ArrayList<>(warnings);
			this.isValid = isValid;
		}
		
		public RiskLevel getRiskLevel() {
			return riskLevel;
		}
		
		public List<String> getWarnings() {
			return new ArrayList<>(warnings);
		}
		
		public boolean isValid() {
			return isValid;
		}
		
		public boolean isSafe() {
			return isValid && (riskLevel == RiskLevel.NONE || riskLevel == RiskLevel.LOW);
		}
	}
	
	// Timeout for pattern compilation (prevents DoS during validation)
	private static final long COMPILE_TIMEOUT_MS = 1000;
	
	// Executor for timeout-protected regex compilation
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	
	/**
	 * Validates a regex pattern for ReDoS vulnerabilities.
	 * 
	 * @param pattern The regex pattern to analyze
	 * @return ValidationResult with risk assessment and warnings
	 */
	public static ValidationResult validate(String pattern) {
		if (pattern == null || pattern.isEmpty()) {
			List<String> warnings = new ArrayList<>();
			warnings.add("Empty or null pattern");
			// Null or empty gives NONE with isValid false, so isSafe is false.
			return new ValidationResult(RiskLevel.NONE, warnings, false);
		}
		
		List<String> warnings = new ArrayList<>();
		RiskLevel maxRisk = RiskLevel.NONE;
		
		// Check for common ReDoS patterns
		
		// 1. Nested quantifiers - HIGH RISK (catastrophic backtracking)
		// Check BEFORE timeout test so we catch obvious vulnerabilities
		RiskLevel nestedRisk = checkNestedQuantifiers(pattern, warnings);
		// The ordinal comparison assumes RiskLevel constants are declared from lowest to highest;
		// reordering them breaks this running maximum.
		if (nestedRisk.ordinal() > maxRisk.ordinal()) {
			maxRisk = nestedRisk;
		}
		
		// 2. Overlapping alternations with quantifiers - MEDIUM RISK
		RiskLevel alternationRisk = checkOverlappingAlternations(pattern, warnings);
		if (alternationRisk.ordinal() > maxRisk.ordinal()) {
			maxRisk = alternationRisk;
		}
		
		// 3. Excessive backtracking potential - check for specific risky patterns
		RiskLevel backtrackingRisk = checkBacktrackingPatterns(pattern, warnings);
		if (backtrackingRisk.ordinal() > maxRisk.ordinal()) {
			maxRisk = backtrackingRisk;
		}
		
		// 4. Pattern complexity check (requires compilation - protected by timeout)
		boolean compiles = validateCompilation(pattern, warnings);
		if (!compiles) {
			maxRisk = RiskLevel.HIGH;
		}
		
		// Only a compile failure or a HIGH finding makes a pattern invalid. MEDIUM and LOW
		// findings leave isValid true, and isSafe then reports MEDIUM as unsafe.
		boolean isValid = compiles && maxRisk != RiskLevel.HIGH;
		
		return new ValidationResult(maxRisk, warnings, isValid);
	}
	
	/**
	 * Checks for nested quantifiers like (a+)+ or (a*)*.
	 * This is the most common ReDoS vulnerability.
	 */
	private static RiskLevel checkNestedQuantifiers(String pattern, List<String> warnings) {
		RiskLevel risk = RiskLevel.NONE;
		
		// Look for quantifiers inside groups followed by quantifiers on the group
		// Patterns: (x+)+ or (x*)* or (x+)* etc.
		boolean inGroup = false;
		boolean groupHasQuantifier = false;
		
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			
			// Skip escaped characters
			if (c == '\\' && i + 1 < pattern.length()) {
				// Skipping the escaped character keeps "\(" and "\+" from being read as a group or
				// a quantifier.
				i++; // Skip next char
				continue;
			}
			
			// Only two flags are kept, not a stack. Each '(' resets them, so only quantifiers
			// after the most recent '(' count.
			if (c == '(') {
				inGroup = true;
				groupHasQuantifier = false;
				// Skip the '?' that opens a non-capturing or lookaround group
				if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '?') {
					// Without this skip, the '?' of "(?:" or "(?=" would count as a quantifier
					// inside the group.
					i++;
				}
			} else if (c == ')') {
				// Check if next char is a quantifier
				if (i + 1 < pattern.length()) {
					char next = pattern.charAt(i + 1);
					// Example: "(a+)+" sets HIGH, but "(a)+" does not, because nothing inside the
					// group was quantified.
					if ((next == '+' || next == '*' || next == '?' || next == '{') && groupHasQuantifier) {
						warnings.add("Nested quantifier detected at position " + i + 
							" - HIGH risk of catastrophic backtracking");
						risk = RiskLevel.HIGH;
					}
				}
				inGroup = false;
			} else if (inGroup && (c == '+' || c == '*' || c == '?' || c == '{')) {
				groupHasQuantifier = true;
			}
		}
		
		return risk;
	}
	
	/**
	 * Checks for overlapping alternations that could cause exponential backtracking.
	 * Patterns like (a|a)+ or (.*|.*)+
	 */
	private static RiskLevel checkOverlappingAlternations(String pattern, List<String> warnings) {
		RiskLevel risk = RiskLevel.NONE;
		
		// Look for alternations (|) within groups that have quantifiers
		for (int i = 0; i < pattern.length() - 2; i++) {
			if (pattern.charAt(i) == '|') {
				// Find enclosing group using proper parenthesis matching
				int depth = 1;
				int groupStart = i - 1;
				
				// Find opening paren (accounting for nesting)
				while (groupStart >= 0 && depth > 0) {
					char c = pattern.charAt(groupStart);
					if (c == ')') depth++;
					if (c == '(') depth--;
					groupStart--;
				}
				
				// Find closing paren and check for quantifier
				depth = 1;
				// Scans forward to the matching ')', leaving groupEnd one past it. Example
				// "(a|b)*": '|' is at 2, groupEnd is 5 and charAt(5) is '*', so MEDIUM. A '|'
				// outside any group scans to the end and is not flagged.
				int groupEnd = i + 1;
				while (groupEnd < pattern.length() && depth > 0) {
					char c = pattern.charAt(groupEnd);
					if (c == '(') depth++;
					if (c == ')') depth--;
					groupEnd++;
				}
				
				// Check if quantifier follows the group
				if (groupEnd < pattern.length()) {
					char next = pattern.charAt(groupEnd);
					// Unlike the nested-quantifier check, a trailing '?' is not counted here.
					if (next == '+' || next == '*' || next == '{') {
						warnings.add("Quantified alternation at position " + i + 
							" - MEDIUM risk if alternatives overlap");
						risk = RiskLevel.MEDIUM;
					}
				}
			}
		}
		
		return risk;
	}
	
	/**
	 * Checks for specific backtracking patterns that can cause performance issues:
	 * greedy wildcards and consecutive quantifiers.
	 */
	private static RiskLevel checkBacktrackingPatterns(String pattern, List<String> warnings) {
		RiskLevel risk = RiskLevel.NONE;
		
		// Check for greedy wildcard patterns without bounds
		if (pattern.contains(".*") || pattern.contains(".+")) {
			warnings.add("Greedy wildcard detected - may cause performance issues on large inputs");
			risk = RiskLevel.LOW;
		}
		
		// Check for multiple adjacent quantifiers (even without groups)
		for (int i = 0; i < pattern.length() - 1; i++) {
			char c = pattern.charAt(i);
			char next = pattern.charAt(i + 1);
			// Lazy "*?" and possessive "++" pass. "a**" or "+*" is HIGH, which also makes the
			// result invalid.
			if (isQuantifier(c) && isQuantifier(next) && next != '?' && next != '+') {
				warnings.add("Consecutive quantifiers at position " + i + " - invalid pattern");
				risk = RiskLevel.HIGH;
			}
		}
		
		return risk;
	}
	
	/**
	 * Checks if character is a regex quantifier.
	 */
	private static boolean isQuantifier(char c) {
		return c == '+' || c == '*' || c == '?' || c == '{';
	}
	
	/**
	 * Strips anchors, inline flags and an outer group that don't affect whether
	 * a pattern matches everything, then returns true if what remains is a pure
	 * unbounded wildcard (.*, .*?, .+, .+?, or their [\s\S] equivalents).
	 *
	 * <p>Normalised forms compared:
	 * <ul>
	 *   <li>A leading "[\s\S]" or "[\S\s]" is rewritten to "."</li>
	 *   <li>Leading inline flag markers such as {@code (?i)} are stripped</li>
	 *   <li>Leading {@code ^} and trailing {@code $} anchors are stripped</li>
	 *   <li>{@code \A} and {@code \z} / {@code \Z} escaped anchors are stripped</li>
	 *   <li>A group wrapping the whole expression, {@code (?:...)} or {@code (...)}, is stripped</li>
	 * </ul>
	 */
	public static boolean isEffectivelyCatchAll(String pattern) {
		if (pattern == null) return false;
		String p = pattern.trim();

		// Strip (?flags) prefixes — e.g. (?i) or (?is)
		String prev;
		do {
			prev = p;
			// Repeats until nothing changes, so "(?i)(?s).*" reduces to ".*".
			p = p.replaceFirst("^\\(\\?[idmsuxU]+\\)", "").trim();
		} while (!p.equals(prev));

		// Strip \A / \z escaped anchors and ^ / $ anchors
		if (p.startsWith("\\A"))  p = p.substring(2);
		while (p.startsWith("^")) p = p.substring(1);
		if (p.endsWith("\\z") || p.endsWith("\\Z")) p = p.substring(0, p.length() - 2);
		while (p.endsWith("$") && !p.endsWith("\\$")) p = p.substring(0, p.length() - 1);
		p = p.trim();

		// Strip (?: or ( group wrapper around the entire expression
		if (p.startsWith("(?:") && p.endsWith(")")) {
			p = p.substring(3, p.length() - 1).trim();
		} else if (p.startsWith("(") && p.endsWith(")")) {
			p = p.substring(1, p.length() - 1).trim();
		}

		// Normalise [\s\S] / [\S\s] → . then check
		if (p.startsWith("[\\s\\S]"))  p = "." + p.substring("[\\s\\S]".length());
		else if (p.startsWith("[\\S\\s]")) p = "." + p.substring("[\\S\\s]".length());

		// Only these exact forms match; ".*.*" or ".{0,}" return false.
		return switch (p) {
			case ".*", ".+", ".*?", ".+?" -> true;
			default -> false;
		};
	}

	/**
	 * Validates that the pattern can be compiled within timeout.
	 * If compilation times out, the pattern is too complex (DoS risk).
	 */
	private static boolean validateCompilation(String pattern, List<String> warnings) {
		Callable<Boolean> compileTask = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					Pattern.compile(pattern);
					return true;
				} catch (PatternSyntaxException e) {
					warnings.add("Invalid regex syntax: " + e.getMessage());
					return false;
				} catch (Exception e) {
					warnings.add("Pattern compilation error: " + e.getMessage());
					return false;
				}
			}
		};
		
		Future<Boolean> future = executor.submit(compileTask);
		try {
			Boolean result = future.get(COMPILE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			return result != null && result;
		} catch (TimeoutException e) {
			// cancel(true) interrupts the worker thread; the caller returns after about
			// COMPILE_TIMEOUT_MS whether or not compilation stops.
			future.cancel(true);
			warnings.add("Pattern compilation timeout - pattern is too complex (DoS risk)");
			return false;
		} catch (InterruptedException e) {
			future.cancel(true);
			warnings.add("Pattern compilation interrupted");
			return false;
		} catch (ExecutionException e) {
			// The task catches every Exception itself, so only an Error thrown while compiling,
			// such as a stack overflow, arrives here.
			warnings.add("Pattern compilation failed: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Shutdown executor when done.
	 */
	public static void shutdown() {
		// After shutdown the static executor rejects new tasks, so later validate calls fail at
		// submit.
		executor.shutdown();
		try {
			if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
		}
	}
}
