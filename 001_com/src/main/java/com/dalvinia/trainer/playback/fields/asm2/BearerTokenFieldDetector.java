package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HeaderValueExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assignment detector that identifies Authorization headers containing Bearer tokens
 * and associates them with existing OAuth token extractors.
 * 
 * <blockquote>
 * Features:
 * </blockquote>
 * 
 * <ul>
 * <li>Detects Authorization header fields with "Bearer " prefix</li>
 * <li>Checks whether the Bearer token value matches OAuth extractor results</li>
 * <li>Creates assignments with OAuth variable names</li>
 * </ul>
 */
public class BearerTokenFieldDetector implements FieldAssignmentDetector {

	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}

	/**
	 * Acts only on the value half of a header name-value pair whose name matches Authorization.
	 * Every other field returns without adding an assignment.
	 */
	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
			return;

		if (!isAuthorizationHeaderField(field))
			return;

		processAuthorizationValue(field, source, collector);
	}

	private void processAuthorizationValue(FieldFacade valuefield, AssignmentSource source, AssignmentCollector collector) {
		// Only binary-backed value fields can carry the assignment. Any other field type is
		// skipped silently.
		if (!(valuefield instanceof BaseBinaryFieldFacade))
			return;

		String currentValue = valuefield.getStringValue();
		String currentToken = extractBearerToken(currentValue);
		if (currentToken == null)
			return;

		// The extractor decides the variable name. It yields DEFINITE when its current value
		// equals the token and LOOKSLIKE when only its type and name fit.
		CorrelationResult correlation = examineTransaction(source, currentToken);
		if (correlation != null) {
			collector.addAssignment(
					new BearerTokenAssignment(valuefield, correlation.getVariableName(), correlation.getExtractor()), correlation.getConfidence());
		}
	}

	private boolean isAuthorizationHeaderField(FieldFacade field) {
		// Check that the parent is a NameValueField representing a header
		FieldFacade parent = field.getParent();
		if (!(parent instanceof NameValueFieldFacade))
			return false;

		// Check that the pair's parent is a HeaderSetFacade
		FieldFacade grandparent = parent.getParent();
		if (!(grandparent instanceof HeaderSetFacade))
			return false;

		// Get the header name from the name field
		FieldFacade nameField = ((NameValueFieldFacade) parent).getName();
		if (nameField == null)
			return false;

		String headerName = nameField.getStringValue();
		return HeaderID.AUTHORIZATION.isMatch(headerName);
	}

	// Patterns for finding OAuth token variable names
	private static final List<Pattern> OAUTH_VAR_NAME_PATTERNS = Arrays.asList(
			Pattern.compile(".*bearer.*", Pattern.CASE_INSENSITIVE),
			Pattern.compile(".*access_token.*", Pattern.CASE_INSENSITIVE),
			Pattern.compile(".*token.*", Pattern.CASE_INSENSITIVE),
			Pattern.compile("#\\s*bearer.*", Pattern.CASE_INSENSITIVE),
			Pattern.compile("#\\s*access.*", Pattern.CASE_INSENSITIVE),
			Pattern.compile("#\\s*token.*", Pattern.CASE_INSENSITIVE));

	// Supported extractor types for OAuth token extraction
	private static final Set<Class<? extends HttpExtractor>> SUPPORTED_EXTRACTOR_TYPES = new HashSet<>(Arrays.asList(
			RegExExtractor.class,
			HeaderValueExtractor.class,
			StringDelimitedExtractor.class));

	/**
	 * Helper class to store the result of correlating a header with an extractor.
	 */
	private static class CorrelationResult {
		private final HttpExtractor extractor;
		private final AssignmentConfidence confidence;

		public CorrelationResult(HttpExtractor extractor, AssignmentConfidence confidence) {
			this.extractor = extractor;
			this.confidence = confidence;
		}

		/**
		 * The name is read from the extractor on each call, not kept in this object.
		 */
		public String getVariableName() {
			return extractor.getVariableName();
		}

		public HttpExtractor getExtractor() {
			return extractor;
		}

		public AssignmentConfidence getConfidence() {
			return confidence;
		}
	}

	/**
	 * Returns the token after "Bearer ", e.g. " Authorization: Bearer abc " gives "abc". Gives
	 * null for null input, another scheme, or nothing after the scheme. The prefix checks ignore
	 * case.
	 */
	private String extractBearerToken(String authHeaderValue) {
		if (authHeaderValue == null)
			return null;

		// Strip Authorization: prefix if present
		String trimmedValue = authHeaderValue.trim();
		if (trimmedValue.toLowerCase().startsWith("authorization:")) {
			trimmedValue = trimmedValue.substring(14).trim(); // 14 = "authorization:".length()
		}

		if (!trimmedValue.toLowerCase().startsWith("bearer "))
			return null;

		// 7 = "bearer ".length(). The trim also drops extra spaces, so "Bearer   abc" gives "abc".
		String token = trimmedValue.substring(7).trim(); // Remove "Bearer " prefix
		return token.isEmpty() ? null : token;
	}

	/**
	 * Correlates a Bearer token header with OAuth extractors in the transaction.
	 * 
	 * @param source       The assignment source containing transaction context
	 * @param currentToken The current Bearer token value from the header
	 * @return CorrelationResult containing the extractor and confidence, or null
	 *         if no match found
	 */
	private CorrelationResult examineTransaction(AssignmentSource source, String currentToken) {
		HttpTransaction transaction = source.getTransaction();
		if (transaction == null)
			return null;

		// Check in transaction extractors first to find current value match
		HttpExtractorList extractors = transaction.getExtractors();
		HttpExtractor lookslikeCandidate = null;

		// Extractors are checked in list order. The first exact value match returns at once.
		// Otherwise the first extractor that fits by type and name is kept for LOOKSLIKE.
		for (int i = 0; i < extractors.size(); i++) {
			HttpExtractor extractor = extractors.getExtractor(i);
			extractor.getVariableName();

			if (isPotentialOAuthExtractor(extractor)) {
				String extractedValue = getExtractorValue(extractor, transaction);
				if (currentToken.equals(extractedValue)) {
					return new CorrelationResult(extractor, AssignmentConfidence.DEFINITE);
				}

				// Keep track of first potential extractor for LOOKSLIKE
				if (lookslikeCandidate == null) {
					lookslikeCandidate = extractor;
				}
			}
		}

		// Return LOOKSLIKE if we found a potential OAuth extractor but no value match
		if (lookslikeCandidate != null) {
			return new CorrelationResult(lookslikeCandidate, AssignmentConfidence.LOOKSLIKE);
		}

		return null;
	}

	/**
	 * Checks if an extractor is a potential OAuth extractor based on its variable
	 * name.
	 */
	private boolean isPotentialOAuthExtractor(HttpExtractor extractor) {
		// An extractor without a usable variable name can never fit by name, so it is rejected
		// before the type and pattern checks.
		if (extractor == null || extractor.getVariableName() == null || extractor.getVariableName().isEmpty()) {
			return false;
		}

		// Check if this is a supported extractor type
		if (!SUPPORTED_EXTRACTOR_TYPES.contains(extractor.getClass())) {
			// The class lookup is exact, so a subclass of a supported extractor type is rejected
			// here.
			return false;
		}

		// Check if variable name matches OAuth patterns
		String varName = extractor.getVariableName();
		// matches() must cover the whole name, so ".*token.*" accepts any name containing "token"
		// in any case, e.g. "myToken2". Of the "#" patterns, only "#access..." adds names the
		// first three patterns miss.
		return OAUTH_VAR_NAME_PATTERNS.stream().anyMatch(p -> p.matcher(varName).matches());
	}

	/**
	 * Gets the current value that an extractor would extract from the transaction.
	 */
	private String getExtractorValue(HttpExtractor extractor, HttpTransaction transaction) {
		// Any failure while reading the response gives null, which the caller treats as no exact
		// match.
		try {
			// Get response content
			HttpResponse response = transaction.getResponse();
			if (response == null || response.getContent() == null)
				return null;

			// Only the response text is searched. A missing or empty body gives null.
			String content = response.getTextContent();
			if (content == null || content.isEmpty())
				return null;

			// Handle each extractor type
			if (extractor instanceof RegExExtractor) {
				RegExExtractor regexExtractor = (RegExExtractor) extractor;
				// Use reflection to access the private _pattern field
				try {
					// The name must equal RegExExtractor's field name. If it does not, the lookup
					// throws and is logged, and this extractor can reach only LOOKSLIKE.
					Field patternField = RegExExtractor.class.getDeclaredField("_pattern");
					patternField.setAccessible(true);
					Pattern pattern = (Pattern) patternField.get(regexExtractor);

					// Use the pattern directly to extract the value
					Matcher matcher = pattern.matcher(content);
					// Only the first match in the body counts. With groups, group 1 is returned,
					// e.g. "token=(\w+)" on "token=abc" gives "abc".
					if (matcher.find()) {
						// Use first capture group if present, otherwise whole match
						return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group(0);
					}
				} catch (Exception reflectionEx) {
					// Reflection failed, return null
					Debug.log.out("BearerTokenFieldDetector.getExtractorValue - Unable to access RegExExtractor pattern",
							reflectionEx);
				}
			} else if (extractor instanceof HeaderValueExtractor) {
				HeaderValueExtractor headerExtractor = (HeaderValueExtractor) extractor;
				String headerValue = response.getHeaders().getHeaderValueByID(headerExtractor.getHeader());
				if (headerValue != null && headerExtractor.getHeader().equals(HeaderID.AUTHORIZATION)) {
					// For Authorization headers, strip Bearer prefix if present
					if (headerValue.toLowerCase().startsWith("authorization:"))
						headerValue = headerValue.substring(14).trim();

					// The Bearer prefix is stripped only for Authorization headers. Other headers
					// come back whole.
					if (headerValue.toLowerCase().startsWith("bearer ")) {
						headerValue = headerValue.substring(7).trim();
						return headerValue;

					}
				}
				return headerValue;
			} else if (extractor instanceof StringDelimitedExtractor) {
				StringDelimitedExtractor delimExtractor = (StringDelimitedExtractor) extractor;
				// Use reflection to access private _prefix and _suffix fields
				try {
					Field prefixField = StringDelimitedExtractor.class.getDeclaredField("_prefix");
					Field suffixField = StringDelimitedExtractor.class.getDeclaredField("_suffix");
					prefixField.setAccessible(true);
					suffixField.setAccessible(true);

					// Get the byte arrays and convert to strings for easier manipulation
					byte[] prefixBytes = (byte[]) prefixField.get(delimExtractor);
					byte[] suffixBytes = (byte[]) suffixField.get(delimExtractor);

					// Delimiter bytes are turned into text with the platform default charset.
					String leftDelim = prefixBytes != null ? new String(prefixBytes) : null;
					String rightDelim = suffixBytes != null ? new String(suffixBytes) : null;

					// Implement simplified extraction logic
					int startIndex = leftDelim != null ? content.indexOf(leftDelim) : 0;
					if (startIndex < 0)
						return null;

					if (leftDelim != null)
						startIndex += leftDelim.length();

					// Only the first suffix after the prefix end counts.
					int endIndex = rightDelim != null ? content.indexOf(rightDelim, startIndex) : content.length();
					if (endIndex < 0)
						return null;

					return content.substring(startIndex, endIndex);
				} catch (Exception reflectionEx) {
					// Reflection failed, return null
					Debug.log.out(
							"BearerTokenFieldDetector.getExtractorValue - Unable to access StringDelimitedExtractor delimiters",
							reflectionEx);
				}
			}

			return null;

		} catch (Exception e) {
			Debug.log.out("BearerTokenFieldDetector.getExtractorValue - Error extracting value from transaction", e);
			return null;
		}
	}
}
