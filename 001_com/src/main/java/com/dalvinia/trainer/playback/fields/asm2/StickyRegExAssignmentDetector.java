package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.aldelix.util.TranslatableText;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * {@link RegExAssignmentDetector} allowing binding of one capture group to another,
 * joined by field name, value, or uniqueness of the value in some other capture group
 */
public class StickyRegExAssignmentDetector
extends EncodableDetectorBase
implements FieldAssignmentDetector {

	private static final String TEMPLATES_FOLDER = "dfc_templates";

	public static boolean isDetectorType(String detectortype) {
		return "StickyRegExAssignmentDetector".equals(detectortype) || "sread".equalsIgnoreCase(detectortype);
	}

	private final Pattern _search_pattern;
	private final String _content_type_must_match;
	private final String _equivalency_family_name;
	private final FieldNameEquivalencyContext.Equivalency _equivalency_family;
	// Negative = not specified, otherwise the index of the capture group that must match
	private final int _name_qualifier;
	private final int _value_qualifier;
	// First index is group number, second is 0 for name qualifier, 1 for value qualifier
	private final Pattern[][] _field_must_match;
	private final boolean[] _sticky_capture_groups;
	private final HttpMessageFilter _source_filter;
	private final TranslatableText _custom_name;
	private final Set<IVariableDecoder> _decodings;

	public StickyRegExAssignmentDetector(Properties props, FieldAssignmentDetectorContext context) {
		super(props);

		// The metapattern is used only when both search.metapattern and metapattern.template are
		// set and the template loads. Otherwise search.pattern is required.
		MetaPattern meta_pattern = assembleMetapattern(props); // Can be null
		String search = null;
		if (meta_pattern != null) {
			search = meta_pattern._pattern;
		}
		if (search == null) {
			search = props.getProperty("search.pattern");
		}
		if ( search == null ) {
			throw new IllegalArgumentException("The parameter search.pattern is required");
		}
		_search_pattern = Pattern.compile(search);
		// Records the pattern actually compiled, including one built from a metapattern, back into
		// the properties.
		props.setProperty("search.pattern.test", search);

		if ( props.getProperty("custom-name") != null ) {
			_custom_name = TranslatableText.parse(props.getProperty("custom-name"));
		} else {
			_custom_name = null;
		}

		// groups.count takes priority over the metapattern's group count. With neither present,
		// one group is assumed.
		String groupcount = props.getProperty("groups.count");
		int groups = 1;
		if (groupcount != null) {
			groups = Integer.parseInt(groupcount);
		} else if (meta_pattern != null) {
			groups = meta_pattern._capture_groups;
		}

		_content_type_must_match = props.getProperty("content_type.pattern");

		// Sized groups+1 so that group numbers, with 0 as the whole match, index directly. When a
		// metapattern is used, groups.count must not exceed its group count, or the sticky lookup
		// below goes out of range.
		_field_must_match = new Pattern[groups+1][2];
		_sticky_capture_groups = new boolean[groups+1];

		for ( int group=0; group<=groups; group++ ) {
			_field_must_match[group][0] = optionalPattern(props, "group" + group + ".name.pattern");
			_field_must_match[group][1] = optionalPattern(props, "group" + group + ".value.pattern");
			String stickyValue = props.getProperty("group" + group + ".sticky");
			_sticky_capture_groups[group] = "true".equalsIgnoreCase(stickyValue);
			_sticky_capture_groups[group] |= ((meta_pattern != null) && meta_pattern._sticky_capture_groups[group]);
		}
		// Negative means unset. A qualifier group must be within 0..groups. It is forced sticky
		// because it binds the field's name or value instead of supplying a candidate value.
		_name_qualifier = optionalInteger(props,"name-must-match");
		_value_qualifier = optionalInteger(props,"value-must-match");

		if (_name_qualifier >= 0) {
			_sticky_capture_groups[_name_qualifier] |= true;
		}
		if (_value_qualifier >= 0) {
			_sticky_capture_groups[_value_qualifier] |= true;
		}

		_equivalency_family_name = props.getProperty("equivalency.name.family");
		_equivalency_family = context.getEquivalencyContext(_equivalency_family_name);

		if (props.getProperty("source-filter") == null) {
			_source_filter = HttpMessageFilters.CONTENT;
		} else {
			_source_filter = HttpMessageFilters.findFilter(props.getProperty("source-filter"));
		}

		_decodings = new HashSet<>(_decoders);
	}

	/**
	 * Sticky flags are indexed by group number, and index 0 is never set.
	 */
	private static class MetaPattern {
		private String _pattern;
		private int _capture_groups;
		private boolean[] _sticky_capture_groups;

		@Override
		public String toString() {
			String result = _pattern;
			result += " -- " + _capture_groups + " capture groups: ";
			for (int i=0; i<_sticky_capture_groups.length; i++) {
				result += (_sticky_capture_groups[i]) ? "1" : "0";
			}
			return result;
		}
	}

	/**
	 * Each character of the metapattern is a one-character template key. "capture.X" adds that
	 * many groups, "sticky.X" marks X's group sticky, and "X" gives the regex text to emit.
	 * Characters without an entry are copied as-is. Example: "ab" with capture.a=1, sticky.a set
	 * and a=(\w+) yields pattern (\w+)b, 1 group and flags 01.
	 */
	private static MetaPattern assembleMetapattern(Properties props) {
		String metapattern = props.getProperty("search.metapattern");
		String template_location = props.getProperty("metapattern.template");
		if ((metapattern == null) || (template_location == null)) {
			return null;
		}
		Properties template = new Properties();
		try {
			template.load(new PreferenceFolder(TEMPLATES_FOLDER).getPreferenceFile(template_location).openSource());
		} catch (IOException e) {
			// An unreadable template silently falls back to search.pattern.
			return null;
		}
		MetaPattern result = new MetaPattern();
		result._pattern = "";
		result._capture_groups = 0;
		// Each group is initially 0, count the groups
		for (int i=0; i<metapattern.length(); i++) {
			String element = metapattern.substring(i, i+1);
			String captures = template.getProperty("capture." + element);
			if (captures != null) {
				int x = Integer.parseInt(captures);
				result._capture_groups += x;
			}
		}
		result._sticky_capture_groups = new boolean[result._capture_groups+1];
		// Map each capture group
		int capture_group = 1;
		for (int i=0; i<metapattern.length(); i++) {
			String element = metapattern.substring(i, i+1);
			if (template.getProperty("capture." + element) != null) {
				if (template.getProperty("sticky." + element) != null) {
					result._sticky_capture_groups[capture_group] = true;
				}
				capture_group++;
			}
		}
		// Translate the pattern
		for (int i=0; i<metapattern.length(); i++) {
			String element = metapattern.substring(i, i+1);
			String template_value = template.getProperty(element);
			if (template_value == null) template_value = element;
			result._pattern += template_value;
		}
		Debug.log.out("Metapattern built: " + result.toString());
		return result;
	}

	/**
	 * Qualifies the field name against a pattern
	 * @param qualifier
	 * @param field
	 * @return true if this results in the value being disqualified as a capture
	 */
	private static boolean disqualifyByName(Pattern qualifier, FieldFacade field) {
		// A missing pattern never disqualifies.
		if (qualifier == null) {
			return false;
		}
		String name = field.getDisplayName();
		FieldFacade parent = field.getParent();
		// For a value within a name=value pair, the pattern is tested against the pair's name, and
		// any other part of the pair is disqualified. A whole name=value field is always
		// disqualified. Any other field is tested by its display name.
		if (parent instanceof NameValueFieldFacade) {
			if (!NameValueFieldFacade.NAME_OF_VALUE.equals(name)) {
				return true;
			}
			name = ((NameValueFieldFacade)parent).getName().getStringValue();
		} else if (field instanceof NameValueFieldFacade) {
			// We require this to be name=value and not just a value
			// but the name can still be equivalent
			return true;
		}
		return isDisqualified(qualifier, name);
	}

	/**
	 * Qualifies the value against a pattern
	 * @param qualifier
	 * @param value
	 * @return true if this results in the value being disqualified as a capture
	 */
	private static boolean disqualify(Pattern qualifier, String value) {
		if (qualifier == null) {
			return false;
		}
		return isDisqualified(qualifier, value);
	}

	private static boolean isDisqualified(Pattern qualfier, String value) {
		// matches() requires the entire string to match, not just a substring.
		return ( !qualfier.matcher(value).matches() );
	}

	private static class FieldQualifierData {
		FieldFacade _name;
		FieldFacade _value;
		String _name_string;
		String _value_string;
	}

	/**
	 * Returns null, and the field is skipped, when a set name or value qualifier cannot be
	 * satisfied. _name and _value are kept only for the qualifiers that are set, while both
	 * strings are filled whenever the pair is complete.
	 */
	private FieldQualifierData getQualifierData(FieldFacade field) {
		// To bind to a name we need to have a NameValueFieldFacade
		FieldQualifierData qualifier_data = new FieldQualifierData();

		if ((field.getParent() instanceof NameValueFieldFacade)
		&& ((_name_qualifier >= 0) || (_value_qualifier >= 0) )) {
			qualifier_data._name = ((NameValueFieldFacade)field.getParent()).getName();
			qualifier_data._value = ((NameValueFieldFacade)field.getParent()).getValue();
			if ((qualifier_data._name == null) || (qualifier_data._value == null)) {
				qualifier_data._name = null;
				qualifier_data._value = null;
			} else {
				qualifier_data._name_string = qualifier_data._name.getStringValue();
				qualifier_data._value_string = qualifier_data._value.getStringValue();
			}
			if (_name_qualifier < 0) {
				qualifier_data._name = null;
			}
			if (_value_qualifier < 0) {
				qualifier_data._value = null;
			}
		}
		if ((_name_qualifier >= 0) && (qualifier_data._name == null)) {
			// <> We don't have required name
			return null;
		}
		if ((_value_qualifier >= 0) && (qualifier_data._value == null)) {
			// <> We don't have required value
			return null;
		}
		if ((_name_qualifier >= 0) && (field.equals(qualifier_data._name))) {
			// For a value capture to bind to the name, the name cannot be matched
			// when both the name and value capture. Make sure we're not using the
			// name as part of a name=value pair
			return null;
		}
		if ((_value_qualifier >= 0) && (field.equals(qualifier_data._value))) {
			// Similar to above
			return null;
		}

		return qualifier_data;
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		if ( _content_type_must_match != null ) {
			if ( TextContentConfigurationUtils.doesContentTypeMatch(_content_type_must_match, source) == false ) {
				return;
			}
		}

		FieldFacade field = fieldsource.getField();
		final String value = field.getStringValue();

		FieldQualifierData qualifier_data = getQualifierData(field);
		if (qualifier_data == null) {
			return;
		}

		// Bit n set means capture group n may hold the field's value. Group 0, the whole match, is
		// tried only when it has its own name or value pattern.
		BitSet testgroups = new BitSet(_field_must_match.length);
		for ( int group=0; group<_field_must_match.length; group++ ) {
			Pattern[] group_match_constraints = _field_must_match[group];
			boolean disqualified =
				disqualifyByName(group_match_constraints[0], field) ||
				disqualify(group_match_constraints[1], value);
			if (group == 0) {
				disqualified |= ((group_match_constraints[0] == null) && (group_match_constraints[1] == null));
			}
			testgroups.set(group, !disqualified);
		}
		if ( testgroups.isEmpty() ) {
			return;
		}

		HttpTransaction txn = source.getTransaction();
		if (_source_filter.captureText(txn.getResponse()) == null) {
			return;
		}
		// Match results are built once per transaction and reused for later fields. The map is
		// accessed only under its own lock.
		StickyCachedMatchResult cached_matches = null;
		synchronized( _cached_matches ) {
			cached_matches = _cached_matches.get(txn);
			if ( cached_matches == null ) {
				cached_matches = new StickyCachedMatchResult(_search_pattern, _sticky_capture_groups, _source_filter.captureText(txn.getResponse()), null);
				_cached_matches.put( txn, cached_matches );
			}
		}

		StickyCachedMatchResult.CachedMatcher matcher = cached_matches.new CachedMatcher();
		match:
		while ( matcher.find() ) {
			// Every sticky group must capture something, or the whole match is dropped. A name
			// qualifier that is DIFFERENT drops the match. EQUIVALENT binds a fixed value holding
			// the captured text, and EQUAL binds the field's own name source.
			DataSource[] stickies = new DataSource[_sticky_capture_groups.length];
			FieldFacade[] sticky_fields = new FieldFacade[_sticky_capture_groups.length];
			for(int i=0; i<_sticky_capture_groups.length; i++) {
				if (_sticky_capture_groups[i]) {
					if (matcher.group(i) == null) continue match;
					if ((i == _name_qualifier) && (field.getParent() instanceof NameValueFieldFacade)) {
						RegExExtractor.EquivalencyResult name_equivalency_result =
								RegExExtractor.equivalentIgnoreEncoding(_equivalency_family, matcher.group(_name_qualifier),qualifier_data._name_string);
						if (name_equivalency_result == RegExExtractor.EquivalencyResult.DIFFERENT) {
							continue match;
						} else if (name_equivalency_result == RegExExtractor.EquivalencyResult.EQUIVALENT) {
							stickies[_name_qualifier] = new FixedValueSource<Object>(DataSourceInitializer.createAutomaticContext(), matcher.group(_name_qualifier), source.getResponse().getSpecifiedTextCharsetName());
						} else if (name_equivalency_result == RegExExtractor.EquivalencyResult.EQUAL) {
							stickies[_name_qualifier] = qualifier_data._name.getCurrentSource(false);
						}
					} else if ((i == _value_qualifier) && (field.getParent() instanceof NameValueFieldFacade)) {
						// The value qualifier must equal the field's value, ignoring encoding, and
						// then binds the value field's current source.
						boolean value_equivalency_result =
								RegExExtractor.equalsIgnoreEncoding(matcher.group(_value_qualifier),qualifier_data._value_string);
						if (!value_equivalency_result) {
							continue match;
						} else if (((_value_qualifier > 0)) && (value_equivalency_result)) {
							stickies[_value_qualifier] = qualifier_data._value.getCurrentSource(false);
						}
					} else {
						// Every other sticky group becomes a fixed value from this match, marked
						// as authored by ASM.
						stickies[i] = new FixedValueSource<Object>(
								DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM),
								matcher.group(i),
								source.getResponse().getSpecifiedTextCharsetName());
					}
				}
			}
			findNextGroup:
			for ( int group = -1; (group = testgroups.nextSetBit(group + 1)) >= 0;  ) {
				// Sticky groups are never candidates for the field's value. Only non-sticky groups
				// that passed the name and value patterns are tried.
				if ( (group < _sticky_capture_groups.length) && (_sticky_capture_groups[group] == true) ) {
					continue findNextGroup;
				}
				final String found = matcher.group(group);
				if (found == null) {
					continue findNextGroup;
				}

				final Collection<EncodingMatch> encoding_options = getMatchOptions(found, field, source);
				if ( encoding_options.isEmpty() == true ) {
					continue;
				}

				final AssignmentConfidence maxconf = getMaximumConfidence();

				final Assignment assignment;
				// Special handling of Authorization headers with bearer token pattern
				if (isBearerTokenAuthorizationHeader(field, value)) {
					assignment = new BearerTokenExtractionAssignment(source, _search_pattern,
							matcher.getIndex(), group, CollectionUtils.first(encoding_options),
							stickies, sticky_fields, _source_filter, _custom_name);
				} else {
					assignment = new StickyRegExExtractionAssignment(source, _search_pattern,
							matcher.getIndex(), group, CollectionUtils.first(encoding_options),
							stickies, sticky_fields, _source_filter, _custom_name);
				}
				collector.addAssignment(assignment, maxconf);

				// Each candidate is added at the maximum confidence, and scanning ends as soon as
				// the collector will take no more.
				if ( collector.willAcceptAssignments(maxconf) == false ) {
					return;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetector#getFieldEquivalencyFamilies()
	 */
	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		if (_equivalency_family_name == null) {
			return Collections.emptySet();
		} else {
			return Collections.singleton(_equivalency_family_name);
		}
	}


	private final Map<HttpTransaction,StickyCachedMatchResult> _cached_matches = new HashMap<>();

	/**
	 * Checks if the field represents a complete Authorization header with Bearer token pattern
	 * @param field The field to check
	 * @param value The field's string value
	 * @return true if this is an Authorization header with Bearer token
	 */
	private static boolean isBearerTokenAuthorizationHeader(FieldFacade field, String value) {
		// True only for the value part of a name=value pair whose name is "Authorization" in any
		// case and whose value starts with a bearer prefix.
		if (value == null || value.trim().isEmpty()) {
			return false;
		}
		
		// Check if this is a name=value field representing an HTTP header
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName())) {
			return false;
		}
		
		FieldFacade parent = field.getParent();
		if (!(parent instanceof NameValueFieldFacade)) {
			return false;
		}
		
		NameValueFieldFacade nameValueParent = (NameValueFieldFacade) parent;
		FieldFacade nameField = nameValueParent.getName();
		if (nameField == null) {
			return false;
		}
		
		String headerName = nameField.getStringValue();
		if (!"Authorization".equalsIgnoreCase(headerName)) {
			return false;
		}
		
		String normalizedValue = value.trim().toLowerCase();
		
		// Check if the complete header value matches Bearer pattern
		// Pattern 1: Simple "Bearer <token>" format
		if (normalizedValue.startsWith("bearer ")) {
			return true;
		}
		
		// Pattern 2: Complete "Authorization: Bearer <token>" header
		if (normalizedValue.startsWith("authorization:")) {
			String headerContent = normalizedValue.substring(14).trim(); // Skip "authorization:"
			if (headerContent.startsWith("bearer ")) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Override to support special OAuth 2.0 bearer token handling
	 * @param captured The captured substring from the response
	 * @param field The field being analyzed
	 * @param assignmentsrc The assignment source context
	 * @return Collection of encoding matches, or empty if no match should be attempted
	 */
	@Override
	protected Collection<EncodingMatch> getMatchOptions(
			CharSequence captured,
			FieldFacade field,
			AssignmentSource assignmentsrc) {

		// For a bearer value, the capture must exactly equal the value with its first seven
		// characters removed and then trimmed. Case matters and no decoding is applied. Example:
		// "Bearer abc123" is compared as "abc123". Any other capture gives no options, so that
		// group is skipped.
		final String fieldValue = field.getStringValue();
		
		// Special handling for Authorization headers with bearer token pattern
		if (isBearerTokenAuthorizationHeader(field, fieldValue)) {
			// Compare the token following the "Bearer " prefix with the capture
			String normalizedValue = fieldValue.substring(7).trim(); // Skip "Bearer "
			if (normalizedValue.equals(captured.toString())) {
				// Return null decoder since no text transformation occurred
				return Collections.singletonList(new EncodingMatch(IVariableDecoder.NULL_DECODER, false));
			} else {
				return Collections.emptyList();
			}
		}
		
		// Use default behavior for all other cases
		return super.getMatchOptions(captured, field, assignmentsrc);
	}
}
