/*
 * Scans the active test case's HTTP traffic for regex signatures of authentication flows and web
 * platforms, and reports which ones matched along with guidance text. A static, insertion-ordered
 * table maps each platform id to a signature holding compiled case-insensitive patterns and a
 * recommendation, and both the static helpers and execute walk that table in the same order.
 * execute joins headers, URLs and truncated bodies from the first maxPages pages into one string
 * and tests every pattern against it. It then adds per-platform counts of rule files read from the
 * detection-rule storage folder.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool for detecting platforms/frameworks in test case responses.
 * Searches for framework-specific signatures in HTTP responses.
 */
public class DetectPlatformsTool implements McpTool {

	/**
	 * Consulted on each execute; a null active test case yields an error result rather than an
	 * exception.
	 */
	private final ActiveTestCaseProvider testCaseProvider;

	/**
	 * Platform signature patterns for detection.
	 */
	private static final Map<String, PlatformSignature> PLATFORM_SIGNATURES = new LinkedHashMap<>();
	
	static {

		// OAuth2/JWT detection
		PLATFORM_SIGNATURES.put("oauth2", new PlatformSignature(
			"OAuth2/JWT Authentication",
			new String[] {
				"\"access_token\"\\s*:",
				"\"refresh_token\"\\s*:",
				"\"token_type\"\\s*:\\s*\"[Bb]earer\"",
				"\"id_token\"\\s*:",
				"Authorization:\\s*Bearer\\s+"
			},
			"OAuth2 tokens detected - enable oauth2 platform rules for token correlation"
		));

		// ContentStack CMS detection
		// NOTE: these are PERMANENT catalog identifiers, not session-specific - the
		// recommendation nudges the agent to strip static resources rather than correlate them
		PLATFORM_SIGNATURES.put("contentstack", new PlatformSignature(
			"ContentStack CMS",
			new String[] {
				"images\\.contentstack\\.io",
				"/v3/assets/blt[a-f0-9]{16,24}",
				"contentstack\\.com"
			},
			"ContentStack CMS detected. Its asset URLs (/v3/assets/blt...) are PERMANENT catalog "
				+ "identifiers, NOT session-specific values - do NOT correlate them. Recommend the user "
				+ "strip static resources (strip_static_resources, or Configure -> Strip Static Resources) "
				+ "to drop the image/CSS/JS requests and focus the test on dynamic endpoints."
		));

		// Salesforce detection
		PLATFORM_SIGNATURES.put("salesforce", new PlatformSignature(
			"Salesforce",
			new String[] {
				"\\.salesforce\\.com",
				"\\.force\\.com",
				"\\.lightning\\.force\\.com",
				"\"sfdcSessionId\""
			},
			"Salesforce detected - check for salesforce-specific rules"
		));

		// Liferay detection
		PLATFORM_SIGNATURES.put("liferay", new PlatformSignature(
			"Liferay Portal",
			new String[] {
				"p_auth=[A-Za-z0-9]+",
				"Liferay-Portal",
				"p_l_id=\\d+"
			},
			"Liferay Portal detected - liferay rules should handle p_auth tokens"
		));

		// Apache Wicket detection
		PLATFORM_SIGNATURES.put("wicket", new PlatformSignature(
			"Apache Wicket",
			new String[] {
				"wicket:interface",
				"wicket:bookmarkablePage",
				"wicket:id="
			},
			"Apache Wicket detected - wicket rules should handle component IDs"
		));

		// Microsoft Entra (Azure AD) sign-in detection
		PLATFORM_SIGNATURES.put("entra", new PlatformSignature(
			"Microsoft Entra (Azure AD)",
			new String[] {
				"login\\.microsoftonline\\.com",
				"/microsoftonline/[0-9a-f-]{36}/",
				"/common/GetCredentialType",
				"/common/oauth2/(?:authorize|token)",
				"/kmsi(?:[/?]|$)",
				"name\\s*=\\s*[\"']?(?:flowToken|canary|hpgrequestid)[\"']?",
				"\"(?:sCtx|sFT|FlowToken|apiCanary)\"\\s*:",
				"\\$Config\\s*=\\s*\\{",
				"(?:^|;\\s*)esctx(?:-[a-z0-9]+)?=",
				"(?:^|;\\s*)stsservicecookie=",
				"(?:^|;\\s*)AADSSO[A-Z_]*=",
				"(?:^|;\\s*)ESTSAUTH(?:LIGHT|PERSISTENT)?="
			},
			"Microsoft Entra detected - load entra recipe and enable_platform_rules('entra')"
		));

		// SAML 2.0 federation detection
		PLATFORM_SIGNATURES.put("saml", new PlatformSignature(
			"SAML 2.0 Federation",
			new String[] {
				"<samlp:AuthnRequest",
				"<samlp:Response",
				"<saml:Assertion",
				"xmlns:samlp=[\"']urn:oasis:names:tc:SAML:2\\.0:protocol[\"']",
				"name\\s*=\\s*[\"']?(?:SAMLRequest|SAMLResponse)[\"']?[^>]{0,100}?value\\s*=\\s*[\"']?[A-Za-z0-9+/=%]{40,}",
				"[?&]SAMLRequest=[A-Za-z0-9%]{40,}",
				"/saml2/idpresponse"
			},
			"SAML 2.0 federation detected - load saml recipe"
		));

		// OAuth2 PKCE detection
		PLATFORM_SIGNATURES.put("pkce", new PlatformSignature(
			"OAuth2 PKCE (RFC 7636)",
			new String[] {
				"\\bcode_challenge=[A-Za-z0-9_-]{40,}",
				"\\bcode_challenge_method=S256\\b",
				"name\\s*=\\s*[\"']?code_verifier[\"']?[^>]{0,100}?value\\s*=\\s*[\"']?[A-Za-z0-9_-]{40,}",
				"\"code_challenge_method\"\\s*:\\s*\"S256\"",
				"\"code_verifier\"\\s*:\\s*\"[A-Za-z0-9_-]{40,}\""
			},
			"PKCE detected - load pkce recipe and use create_pkce_secrets_extractor"
		));
	}

	/**
	 * Platform IDs that can be detected from response content.
	 */
	public static java.util.Set<String> getKnownPlatformIds() {
		// The map is a LinkedHashMap, so this key set iterates in registration order, oauth2 first
		// and pkce last, and callers cannot add or remove platforms through the read-only view.
		return java.util.Collections.unmodifiableSet(PLATFORM_SIGNATURES.keySet());
	}

	/**
	 * Recommendation text for a known platform id, or {@code null} when the
	 * id is not a recognised platform signature.
	 */
	public static String recommendationFor(String platformId) {
		// Exact-key lookup, so only the lowercase ids as registered resolve; "OAuth2" returns
		// null.
		PlatformSignature sig = PLATFORM_SIGNATURES.get(platformId);
		return sig == null ? null : sig.recommendation;
	}

	/**
	 * Detect platform signatures in a raw string and return the matching
	 * platform IDs.
	 */
	public static java.util.Set<String> detectPlatformsInContent(String content) {
		// A LinkedHashSet keeps hits in table order and ignores repeats.
		java.util.Set<String> hits = new java.util.LinkedHashSet<>();
		// Null or empty content returns the empty set without running any pattern.
		if (content == null || content.isEmpty()) return hits;
		for (Map.Entry<String, PlatformSignature> e : PLATFORM_SIGNATURES.entrySet()) {
			for (Pattern p : e.getValue().compiledPatterns) {
				// Null slots are patterns that failed to compile and are skipped; find searches
				// anywhere in the content rather than requiring a whole-string match.
				if (p != null && p.matcher(content).find()) {
					hits.add(e.getKey());
					// One matching pattern is enough to flag the platform, so its remaining
					// patterns are not tried; content holding "p_auth=abc123" flags liferay on its
					// first pattern.
					break;
				}
			}
		}
		return hits;
	}

	/**
	 * Platform signature data class.
	 */
	private static class PlatformSignature {
		final String name;
		final String[] patterns;
		/**
		 * Parallel to patterns index by index; an entry is null where compilation failed.
		 */
		final Pattern[] compiledPatterns;
		/**
		 * Returned by recommendationFor and added to execute's recommendations when the platform
		 * matches.
		 */
		final String recommendation;

		PlatformSignature(String name, String[] patterns, String recommendation) {
			this.name = name;
			this.patterns = patterns;
			this.recommendation = recommendation;
			this.compiledPatterns = new Pattern[patterns.length];
			for (int i = 0; i < patterns.length; i++) {
				try {
					// Every pattern is compiled case-insensitive, so signatures such as
					// "wicket:id=" or the ESTSAUTH cookie name also match differently cased text.
					this.compiledPatterns[i] = Pattern.compile(patterns[i], Pattern.CASE_INSENSITIVE);
				} catch (Exception e) {
					// A bad pattern disables only its own slot; both scanning paths skip nulls, so
					// the rest of the signature still works.
					this.compiledPatterns[i] = null;
				}
			}
		}
	}

	/**
	 * Create a new DetectPlatformsTool.
	 *
	 * @param testCaseProvider Provider for accessing the active test case
	 */
	public DetectPlatformsTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		// Identifier under which the tool is exposed to MCP clients.
		return "detect_platforms";
	}

	@Override
	public String getDescription() {
		return "Scan test case responses to detect which platforms/frameworks are in use. "
				+ "Returns detected platforms and recommends which rule sets to enable. "
				+ "Use this before running ASM to enable only the rules needed for this application.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			JSONObject maxPagesProp = new JSONObject();
			maxPagesProp.put("type", "integer");
			maxPagesProp.put("description", "Maximum number of pages to scan (default: 10). Set to -1 to scan all pages.");
			properties.put("maxPages", maxPagesProp);

			schema.put("properties", properties);
			// An empty required list leaves maxPages optional.
			schema.put("required", new JSONArray());

			return schema;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		try {
			// Defaults to 10 when absent or not numeric; the page-limit check below treats any
			// value of zero or less as no limit, not only -1.
			int maxPages = args.optInt("maxPages", 10);

			HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
			if (testCase == null) {
				JSONObject result = new JSONObject();
				result.put("success", false);
				result.put("error", "No active test case. Please open a test case first.");
				return result;
			}

			// Collect all content to scan
			StringBuilder allContent = new StringBuilder();
			int pagesScanned = 0;
			int transactionsScanned = 0;

			List<WebPage> pages = testCase.getWebPages();
			for (WebPage page : pages) {
				// With maxPages 2, pages one and two are scanned and the loop stops when the
				// counter reaches 2.
				if (maxPages > 0 && pagesScanned >= maxPages) {
					break;
				}
				pagesScanned++;

				List<HttpTransaction> transactions = page.getTransactions();
				for (HttpTransaction txn : transactions) {
					// Counts every transaction on a scanned page, even when all of its sections
					// below are null or throw.
					transactionsScanned++;

					// Scan response headers
					try {
						// Each section sits in its own try so a failure in one, such as unreadable
						// headers, still lets the URL and body of the same transaction be
						// collected.
						if (txn.getResponse() != null && txn.getResponse().getHeaders() != null) {
							allContent.append(txn.getResponse().getHeaders().toString()).append("\n");
						}
					} catch (Exception e) {
						// Skip headers that fail to parse
					}

					// Scan request headers
					try {
						if (txn.getRequest() != null && txn.getRequest().getHeaders() != null) {
							allContent.append(txn.getRequest().getHeaders().toString()).append("\n");
						}
					} catch (Exception e) {
						// Skip headers that fail to parse
					}

					// Scan request URL
					try {
						if (txn.getRequest() != null) {
							// isSecure chooses the scheme used to build the full URL, which host
							// patterns like login.microsoftonline.com need.
							String url = txn.getRequest().getFullURL(txn.isSecure());
							if (url != null) {
								allContent.append(url).append("\n");
							}
						}
					} catch (Exception e) {
						// Skip URLs that fail to parse
					}

					// Scan response body
					try {
						if (txn.getResponse() != null) {
							String body = txn.getResponse().getTextContent();
							if (body != null && !body.isEmpty()) {
								// Limit body size to avoid memory issues
								int limit = Math.min(body.length(), 50000);
								allContent.append(body.substring(0, limit)).append("\n");
							}
						}
					} catch (Exception e) {
						// Skip binary or unparseable content
					}
				}
			}

			// Analyze content for platform signatures
			String content = allContent.toString();
			JSONArray detectedPlatforms = new JSONArray();
			JSONArray recommendations = new JSONArray();

			for (Map.Entry<String, PlatformSignature> entry : PLATFORM_SIGNATURES.entrySet()) {
				String platformId = entry.getKey();
				PlatformSignature signature = entry.getValue();

				List<String> matches = new ArrayList<>();
				// Unlike detectPlatformsInContent, every pattern is tried, so matchCount is the
				// number of distinct patterns that matched, not the number of occurrences, and
				// only the first occurrence of each is sampled.
				for (Pattern p : signature.compiledPatterns) {
					if (p == null) continue;
					try {
						Matcher m = p.matcher(content);
						if (m.find()) {
							String match = m.group();
							// Truncate long matches
							if (match.length() > 50) {
								// 47 characters plus "..." keeps samples at 50; a 60-character
								// match becomes its first 47 characters and the ellipsis.
								match = match.substring(0, 47) + "...";
							}
							matches.add(match);
						}
					} catch (Exception e) {
						// Skip patterns that fail
					}
				}

				if (!matches.isEmpty()) {
					JSONObject platform = new JSONObject();
					platform.put("id", platformId);
					platform.put("name", signature.name);
					platform.put("matchCount", matches.size());
					// At most three samples, taken in pattern order.
					platform.put("sampleMatches", new JSONArray(matches.subList(0, Math.min(3, matches.size()))));
					detectedPlatforms.put(platform);

					// Recommendations are added in the same order as detectedPlatforms, so index i
					// of each refers to the same platform.
					recommendations.put(signature.recommendation);
				}
			}

			// Get available platform rules from DetectionRuleStorage
			JSONArray availablePlatformRules = getAvailablePlatformRules();

			JSONObject result = new JSONObject();
			result.put("success", true);
			result.put("pagesScanned", pagesScanned);
			result.put("transactionsScanned", transactionsScanned);
			result.put("detectedPlatforms", detectedPlatforms);

			if (detectedPlatforms.length() > 0) {
				// The recommendations key is present only when at least one platform matched.
				result.put("recommendations", recommendations);
				result.put("message", String.format(
					"Detected %d platform(s). Use enable_platform_rules to enable detection rules for each platform.",
					detectedPlatforms.length()));
			} else {
				result.put("message", "No specific platforms detected. The application may use standard patterns that don't require platform-specific rules.");
			}

			result.put("availablePlatformRules", availablePlatformRules);

			return result;

		} catch (JSONException e) {
			// JSON failures surface as an unchecked exception instead of an error result.
			throw new RuntimeException("Failed to process JSON", e);
		}
	}

	/**
	 * Get available platform-specific rules from DetectionRuleStorage.
	 */
	@SneakyThrows
	private JSONArray getAvailablePlatformRules() throws JSONException {
		JSONArray platforms = new JSONArray();

		com.dalvinia.filing.PreferenceFolder dfcFolder = com.dalvinia.trainer.asm.assistant.mcp.tools.detectionrules.DetectionRuleStorage.dfcFolder();
		// Only .properties files are read as rule definitions.
		java.util.Collection<com.dalvinia.filing.PreferenceFile> ruleFiles = dfcFolder.listFiles(".properties");

		// Count rules per platform: {total, enabled, disabled}
		Map<String, int[]> platformCounts = new LinkedHashMap<>();

		for (com.dalvinia.filing.PreferenceFile ruleFile : ruleFiles) {
			try {
				Properties props = new Properties();
				try (java.io.InputStream is = ruleFile.openSource()) {
					// A null stream skips the file without counting it.
					if (is != null) {
						props.load(is);
					} else {
						continue;
					}
				}

				// Get platform and detector
				String platform = props.getProperty("platform", "").toLowerCase().trim();
				String detector = props.getProperty("detector", "");

				// Rule files without a platform property are left out of the counts.
				if (platform.isEmpty()) continue;

				// Any detector value containing "disabled" in any case counts as disabled;
				// "RegexDetector_DISABLED" is disabled, while an empty detector counts as enabled.
				boolean isDisabled = detector.toLowerCase().contains("disabled");

				// Slots are {total, enabled, disabled}; each file increments total and exactly one
				// of the other two, so total always equals enabled plus disabled.
				int[] counts = platformCounts.computeIfAbsent(platform, k -> new int[3]);
				counts[0]++; // total
				if (isDisabled) {
					counts[2]++; // disabled
				} else {
					counts[1]++; // enabled
				}
			} catch (Exception e) {
				// Skip unparseable rule files
			}
		}

		// Build result array
		for (Map.Entry<String, int[]> entry : platformCounts.entrySet()) {
			// Platforms appear in the order their first rule file was listed by the folder.
			JSONObject platform = new JSONObject();
			platform.put("platform", entry.getKey());
			platform.put("totalRules", entry.getValue()[0]);
			platform.put("enabledRules", entry.getValue()[1]); // count actually enabled
			platform.put("disabledRules", entry.getValue()[2]);
			platforms.put(platform);
		}

		return platforms;
	}
}
