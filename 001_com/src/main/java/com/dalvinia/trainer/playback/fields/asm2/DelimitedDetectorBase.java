package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Base class for detectors of fields captured from responses by means of fixed delimiters.
 */
abstract class DelimitedDetectorBase extends EncodableDetectorBase implements FieldAssignmentDetector {
	private final Pattern _fragment_pattern;

	public DelimitedDetectorBase(Properties props) {
		super(props);
		// With no fragment pattern, fragmented matching is turned off.
		_fragment_pattern = optionalPattern(props, "fragment.pattern");
	}

	/**
	 * Tries each prefix occurrence in the response body in turn. The bytes up to the next suffix
	 * are compared with the field value. The walk stops when no prefix remains, when a prefix has
	 * no suffix after it, or when the collector no longer accepts assignments at this detector's
	 * maximum confidence.
	 */
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector, byte[] prefix, byte[] suffix, AssignmentFactory factory) {
		FieldFacade field = fieldsource.getField();
		if (!(field instanceof BaseFieldFacade))
			return;

		BaseBinaryFieldFacade binfield = ((BaseFieldFacade) field).asBinaryField();
		if (binfield == null)
			return;

		ByteBuffer value_match = binfield.getField().getValue();

		ByteArrayBuffer body = source.getTransaction().getResponse().getContent();
		if (body == null)
			return;

		byte[] content = body.peekByteArray();
		if (content == null)
			return;

		// Searches are bounded by the data length, not by the length of the peeked array.
		int content_length = body.getDataLength();

		int start = -1;
		int matches = 0;
		do {
			// Each search starts one byte past the last prefix, so overlapping prefix occurrences
			// are each counted.
			start = ByteArrayUtils.findSubarray(content, start + 1, content_length - (start + 1), prefix);
			if (start < 0)
				return;

			// The 1-based index of this prefix occurrence, e.g. 2 for the second. It is passed to
			// the factory.
			matches++;
			int prefix_end = start + prefix.length;
			int suffix_start = ByteArrayUtils.findSubarray(content, prefix_end, content_length - prefix_end, suffix);
			// Any later prefix would also lack a suffix, so the whole search can end here.
			if (suffix_start < 0) {
				return;
			}

			// check for an exact match with this prefix/suffix pair.
			Collection<EncodingMatch> match_options = getMatchOptions(ByteArrayUtils.copy(content, prefix_end, suffix_start - prefix_end), binfield);
			if (!match_options.isEmpty()) {
				for (EncodingMatch em: match_options) {
					DelimitedAssignment assignment = factory.createAssignment(source, em, DataSourceValueAdapter.WHOLE_VALUE_ADAPTER, matches);
					collector.addAssignment(assignment, getMaximumConfidence());

					if (!collector.willAcceptAssignments(getMaximumConfidence()))
						break;
				}
			}
			else if (_fragment_pattern != null && collector.willAcceptAssignments(AssignmentConfidence.Fragmented)) {
				for (IVariableDecoder decoder: _decoders) {
					byte[] found_bts = decoder.capture(content, prefix_end, suffix_start - prefix_end);

					// The captured bytes are decoded with the response charset and must match the
					// fragment pattern in full.
					if (!_fragment_pattern.matcher(source.getResponse().getContentTextCharset().decode(ByteBuffer.wrap(found_bts))).matches())
						continue;

					ByteBuffer[] frag_to_find = { ByteBuffer.wrap(found_bts) };
					// A read-only view lets the search move its position without moving
					// value_match.
					ByteBuffer remaining = value_match.asReadOnlyBuffer();

					int val_const_start = remaining.position();
					if (!ByteBufferUtils.findInContent(frag_to_find, remaining)) {
						continue;
					}

					List<byte[]> constants = new ArrayList<byte[]>();
					// The constants are the value pieces around each fragment occurrence, so n
					// occurrences give n+1 pieces. Example: value "a-X-b-X" with fragment "X"
					// gives "a-", "-b-", "".
					captureConstant(value_match, val_const_start, remaining.position() - found_bts.length, constants);
					val_const_start = remaining.position();
					while (ByteBufferUtils.findInContent(frag_to_find, remaining)) {
						int end = remaining.position();
						captureConstant(value_match, val_const_start, end - found_bts.length, constants);
						val_const_start = end;
					}
					captureConstant(value_match, val_const_start, remaining.limit(), constants);

					collector.addAssignment(factory.createAssignment(source, new EncodingMatch(decoder, false), new DataSourceToFragmentedValueAdapter(constants), matches), AssignmentConfidence
							.leastConfidence(AssignmentConfidence.Fragmented, getMaximumConfidence()));
					if (DEBUG_DISCOVERY)
						Debug.log.out(DelimitedDetectorBase.class.getSimpleName() + " - discovered fragmented assignment for field " + toDebugDisplay(field) + " delimited by (n=" + matches + ") " + new String(prefix)
								+ "..." + new String(suffix));

					if (!collector.willAcceptAssignments(AssignmentConfidence.Fragmented))
						break;
				}
			}

		}
		while (collector.willAcceptAssignments(getMaximumConfidence()));
	}

	/**
	 * Copies value bytes from start up to end without moving the position of value.
	 */
	private static void captureConstant(ByteBuffer value, int start, int end, List<byte[]> constants) {
		ByteBuffer bb = value.asReadOnlyBuffer();
		bb.position(start);
		byte[] capture = new byte[end - start];
		bb.get(capture);
		constants.add(capture);
	}

	private static String toDebugDisplay(FieldFacade field) {
		FieldFacade parent = field.getParent();
		String fielddisplay;
		if (parent instanceof NameValueFieldFacade) {
			// Format for a name-value pair: use the pair's display value.
			fielddisplay = parent.getDisplayValue();
		}
		else {
			// Format as name=value (the field parent is either a non-leaf field or a field which does not exhibit name-value pair behavior).
			fielddisplay = field.getDisplayName() + '=' + field.getDisplayValue();
		}
		return fielddisplay;
	}

	protected class ConstantDelimitedAssignmentFactory extends AssignmentFactory {
		private final byte[] _prefix;
		private final byte[] _suffix;

		public ConstantDelimitedAssignmentFactory(byte[] prefix, byte[] suffix) {
			// Null delimiters are rejected here, so createAssignment never passes a null prefix or
			// suffix.
			if (prefix == null)
				throw new NullPointerException("prefix");
			_prefix = prefix;

			if (suffix == null)
				throw new NullPointerException("suffix");
			_suffix = suffix;
		}

		@Override
		public DelimitedAssignment createAssignment(AssignmentSource source, EncodingMatch encodespec, DataSourceValueAdapter valueadapter, int matches) {
			return new StringDelimitedAssignment(source, valueadapter, getName(), _prefix, _suffix, matches, encodespec);
		}
	}

	protected static abstract class AssignmentFactory {

		/**
		 * Construct a DelimitedAssignment for the field, decoder and data adapter.
		 * @param source the assignment source whose response holds the delimited value.
		 * @param encodespec the encoding/decoding rules used in constructing the value bytes for use from the response (possibly with decoding).
		 * @param valueadapter the adapter which represents the way to convert the decoded value bytes into bytes suitable for use as the field's value. 
		 * @param matches the 1-based index of the string delimiter prefix/suffix pair in the source stream.
		 * @return the factory-provided assignment impl; generally responsible for constructing the more-specific type of DelimitedAssignment-derived object.
		 */
		public abstract DelimitedAssignment createAssignment(AssignmentSource source, EncodingMatch encodespec, DataSourceValueAdapter valueadapter, int matches);
	}

	/**
	 * Read once at class load from the debug property "<simple class name>.discovery".
	 */
	public static boolean DEBUG_DISCOVERY = DebugProperties.getDebugState(DelimitedDetectorBase.class.getSimpleName() + ".discovery");

}
