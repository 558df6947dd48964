package com.dalvinia.trainer.asm.assistant.mcp.tools;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters DOM text for LLM-based diagnostic analysis.
 *
 * <p>
 * Performs aggressive size reduction while preserving all diagnostically useful
 * information: element structure, text content, form fields, labels, buttons and
 * interactive elements.
 *
 * <p>
 * Transformations applied (in order):
 * <ol>
 * <li>Remove {@code <script>}, {@code <style>}, {@code <svg>},
 * {@code <noscript>}, {@code <template>}, HTML comments</li>
 * <li>Filter element attributes to a diagnostically useful whitelist</li>
 * <li>Collapse horizontal and excessive blank-line whitespace</li>
 * </ol>
 *
 * <p>
 * <b>Always keep attributes</b>: {@code id}, {@code class}, {@code name},
 * {@code type}, {@code role}, {@code for}, {@code alt}, {@code title},
 * {@code placeholder}, {@code href}, {@code src}, {@code action}, {@code method},
 * {@code value}, {@code checked}, {@code selected}, {@code disabled},
 * {@code required}, {@code readonly}, and all {@code aria-*} attributes.
 *
 * <p>
 * <b>data-* filtering</b>: generic {@code data-*} attributes (used for
 * implementation state, e.g. {@code data-page}, {@code data-display-id}) are
 * stripped. However, test-targeting data attributes are <em>always kept</em>
 * because they are commonly used in page interaction scripting:
 * {@code data-testid}, {@code data-qa}, {@code data-cy},
 * {@code data-test}, {@code data-id}, {@code data-automation},
 * {@code data-automation-id}.
 */
public class DomFilter {

	// ---------------------------------------------------------------------------
	// Attribute whitelist
	// ---------------------------------------------------------------------------

	private static final Set<String> KEEP_ATTRS = new HashSet<>(Arrays.asList("id", "class", "name",
			"type", // input type — critical for LLM
			"role", // ARIA landmark / widget role
			"for", // label binding
			"alt", // image description
			"title", // tooltip / accessible label
			"placeholder", // input hint
			"href", // link destination
			"src", // iframe / embed source
			"action", // form action
			"method", // GET / POST
			"value", // pre-filled values
			"checked", // checkbox / radio state
			"selected", // option state
			"disabled", // interactive state
			"required", // field required
			"readonly", // field readonly
			// Test-targeting data-* attributes — ALWAYS kept
			"data-testid",
			"data-qa", // QA team attribute
			"data-cy", // Cypress test framework
			"data-test", // generic testing attribute
			"data-id",
			"data-automation",
			"data-automation-id"
	));

	// ---------------------------------------------------------------------------
	// Compiled patterns
	// ---------------------------------------------------------------------------

	// Case-insensitive; DOTALL needed for block content that spans lines.
	private static final int CI_DOT = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

	/**
	 * The optional group needs whitespace right after the name, so tags such as <scripts> or
	 * <styleguide> never match. The lazy body ends at the first closing tag of that name, and a
	 * block with no closing tag is left in place.
	 */
	private static final Pattern P_SCRIPT = Pattern.compile("<script(?:\\s[^>]*)?>.*?</script\\s*>", CI_DOT);
	private static final Pattern P_STYLE = Pattern.compile("<style(?:\\s[^>]*)?>.*?</style\\s*>", CI_DOT);
	private static final Pattern P_SVG = Pattern.compile("<svg(?:\\s[^>]*)?>.*?</svg\\s*>", CI_DOT);
	private static final Pattern P_NOSCRIPT = Pattern.compile("<noscript(?:\\s[^>]*)?>.*?</noscript\\s*>", CI_DOT);
	private static final Pattern P_TEMPLATE = Pattern.compile("<template(?:\\s[^>]*)?>.*?</template\\s*>", CI_DOT);
	private static final Pattern P_COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

	/**
	 * Matches an opening HTML tag (not closing tags). Captures: group 1 = tag name,
	 * group 2 = everything between the tag name and the closing {@code >} or
	 * {@code />} (the attribute block), group 3 = optional trailing {@code /} for
	 * self-closing tags.
	 *
	 * <p>
	 * The attribute block pattern handles double-quoted and single-quoted values
	 * using a possessive quantifier to avoid excessive backtracking.
	 */
	private static final Pattern P_TAG = Pattern
			.compile("<([a-zA-Z][a-zA-Z0-9:-]*)((?:[^>\"'/]|\"[^\"]*\"|'[^']*')*+)(/?)\\s*>", Pattern.DOTALL);

	/**
	 * Matches individual attributes within an attribute block. Captures: group 1 =
	 * attribute name.
	 */
	private static final Pattern P_ATTR = Pattern
			.compile("([a-zA-Z_:][a-zA-Z0-9_:.-]*)(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s\"'`=<>]*))?");

	// ---------------------------------------------------------------------------
	// Public API
	// ---------------------------------------------------------------------------

	/**
	 * Filters an HTML snippet for the diagnostic analysis use case.
	 *
	 * <p>
	 * Strips structural noise (scripts, styles, SVG, comments, …), filters element
	 * attributes to a diagnostically useful whitelist, and collapses redundant
	 * whitespace.
	 *
	 * @param html
	 *            the raw HTML snippet (may be {@code null})
	 * @return the filtered snippet, or {@code html} unchanged if it is
	 *         {@code null} or empty
	 */
	public static String filterForDiagnostics(String html) {
		// Null and empty input are returned as given, so callers get back the same null or "" they
		// passed in.
		if (html == null || html.isEmpty()) {
			return html;
		}

		String s = html;

		// 1. Remove structural noise
		s = P_SCRIPT.matcher(s).replaceAll("");
		// Scripts go first so that comment markers or tag text inside script bodies are gone
		// before the later patterns scan the page.
		s = P_STYLE.matcher(s).replaceAll("");
		s = P_SVG.matcher(s).replaceAll("");
		s = P_NOSCRIPT.matcher(s).replaceAll("");
		s = P_TEMPLATE.matcher(s).replaceAll("");
		// Comments are removed last among the blocks. Their markers are not case-sensitive, so
		// only DOTALL is needed.
		s = P_COMMENT.matcher(s).replaceAll("");

		// 2. Filter attributes on each remaining opening tag
		s = filterAttributes(s);

		// 3. Collapse whitespace
		s = s.replaceAll("[ \\t]{2,}", " ") // collapse horizontal runs
				.replaceAll("(?m)^[ \\t]+$", "") // blank out lines that are whitespace-only
				.replaceAll("\\n{3,}", "\n\n") // no more than one blank line
				.trim();

		return s;
	}

	// ---------------------------------------------------------------------------
	// Internal helpers
	// ---------------------------------------------------------------------------

	/**
	 * Rewrites each opening tag, keeping only whitelisted attributes.
	 */
	private static String filterAttributes(String html) {
		Matcher m = P_TAG.matcher(html);
		// StringBuffer is the buffer type that this appendReplacement/appendTail pair takes.
		StringBuffer sb = new StringBuffer();

		// P_TAG only matches '<' followed by a letter. Closing tags, comments and <!DOCTYPE> are
		// never matched and are copied through unchanged. An unquoted '/' ends the attribute
		// block, so if '>' does not follow it the tag does not match and is kept verbatim.
		while (m.find()) {
			String tagName = m.group(1);
			String attrBlock = m.group(2);
			String selfClose = m.group(3); // "/" or ""

			String kept = extractKeptAttrs(attrBlock);
			// Example: <input type="text" data-page="2" /> gives group 2 ' type="text"
			// data-page="2" ' and group 3 '/', and is rebuilt as <input type="text"/>. Whitespace
			// before '/' is dropped.
			String replacement = "<" + tagName + (kept.isEmpty() ? "" : " " + kept) + selfClose + ">";

			// Quote the replacement so that backslash/dollar in attribute values
			// are treated literally.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Extracts only the whitelisted attributes from an attribute block.
	 *
	 * @param attrBlock
	 *            the raw attribute string (everything after the tag name up to
	 *            {@code >})
	 * @return a space-separated string of {@code name="value"} pairs for kept
	 *         attributes, in their original order
	 */
	private static String extractKeptAttrs(String attrBlock) {
		// A blank block yields "", so the rebuilt tag gets no trailing space.
		if (attrBlock == null || attrBlock.trim().isEmpty()) {
			return "";
		}

		Matcher m = P_ATTR.matcher(attrBlock);
		StringBuilder out = new StringBuilder();

		// Each match takes in the attribute's whole value, so words inside a quoted value are
		// never read as attribute names.
		while (m.find()) {
			// The name is lowercased only for the whitelist lookup. The text that is kept below
			// still has its original case.
			String name = m.group(1).toLowerCase();
			if (shouldKeep(name)) {
				if (out.length() > 0) {
					out.append(' ');
				}
				// group(0) holds the value as written, quotes included. Attributes with no value,
				// such as disabled, are kept as the bare name.
				out.append(m.group(0).trim());
			}
		}
		return out.toString();
	}

	/**
	 * Returns {@code true} if the given attribute name should be kept.
	 *
	 * <p>
	 * Kept: all attributes in {@link #KEEP_ATTRS}, plus any attribute starting with
	 * {@code aria-}.
	 */
	private static boolean shouldKeep(String attrName) {
		// Any data-* attribute not listed in KEEP_ATTRS fails both tests and is dropped.
		return KEEP_ATTRS.contains(attrName) || attrName.startsWith("aria-");
	}
}
