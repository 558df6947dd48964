package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.URLDecoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Base of the detectors which compare values found in responses, possibly
 * encoded (HTML entities, JavaScript escapes), with field values, possibly URL
 * encoded.  The decoders tried are those named by the property {@code decoders}
 * (a comma separated list of none, html, javascript), all by default.
 */
public abstract class EncodableDetectorBase extends CustomDetectorBase {

	protected EncodableDetectorBase(Properties props) {
		super(props);
		_decoders = parseDecoders(props.getProperty("decoders"));
	}

	protected EncodableDetectorBase(String name, AssignmentConfidence confidence) {
		super(name, confidence);
		_decoders = parseDecoders(null);
	}

	private static List<IVariableDecoder> parseDecoders(String names) {
		if (names == null) {
			return Arrays.asList(IVariableDecoder.NULL_DECODER, EntityDecoder.getHTMLEntityDecoder(), JavascriptDecoder.JAVASCRIPT_ONLY_DECODER);
		}
		List<IVariableDecoder> decoders = new ArrayList<IVariableDecoder>();
		for (String name : names.split(",")) {
			name = name.trim().toLowerCase();
			if (name.equals("none")) decoders.add(IVariableDecoder.NULL_DECODER);
			else if (name.equals("html")) decoders.add(EntityDecoder.getHTMLEntityDecoder());
			else if (name.equals("javascript")) decoders.add(JavascriptDecoder.JAVASCRIPT_ONLY_DECODER);
			else if (!name.isEmpty()) throw new IllegalArgumentException("Unknown decoder: " + name);
		}
		return decoders;
	}

	/**
	 * How a value captured from a response becomes the value of a field.
	 */
	public static class EncodingMatch {

		/**
		 * @param decoder decodes the captured value
		 * @param url_encode true if the decoded value is URL encoded in the field
		 */
		public EncodingMatch(IVariableDecoder decoder, boolean url_encode) {
			if (decoder == null) throw new NullPointerException("decoder");
			_decoder = decoder;
			_url_encode = url_encode;
		}

		public IVariableDecoder getDecoder() {
			return _decoder;
		}

		public boolean isUrlEncoded() {
			return _url_encode;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof EncodingMatch && ((EncodingMatch) o)._decoder.equals(_decoder) && ((EncodingMatch) o)._url_encode == _url_encode;
		}

		@Override
		public int hashCode() {
			return _decoder.hashCode() ^ (_url_encode ? 1 : 0);
		}

		private final IVariableDecoder _decoder;
		private final boolean _url_encode;
	}

	/**
	 * @return the ways the captured bytes become the value of the field; empty if they do not.
	 */
	protected Collection<EncodingMatch> getMatchOptions(byte[] captured, BaseBinaryFieldFacade field) {
		ByteBuffer value = field.getField().getValue();
		byte[] field_value = new byte[value.remaining()];
		value.duplicate().get(field_value);
		return getMatchOptions(captured, field_value);
	}

	/**
	 * @return the ways the captured text becomes the value of the field; empty if it does not.
	 */
	protected Collection<EncodingMatch> getMatchOptions(CharSequence captured, FieldFacade field, AssignmentSource assignmentsrc) {
		return getMatchOptions(captured, field.getStringValue());
	}

	/**
	 * @return the ways the captured text becomes the given field value; empty if it does not.
	 */
	protected Collection<EncodingMatch> getMatchOptions(CharSequence captured, String value) {
		if (value == null || captured == null) {
			return new ArrayList<EncodingMatch>();
		}
		return getMatchOptions(captured.toString().getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
	}

	private Collection<EncodingMatch> getMatchOptions(byte[] captured, byte[] field_value) {
		List<EncodingMatch> options = new ArrayList<EncodingMatch>();
		if (field_value.length == 0) {
			return options;
		}
		byte[] url_decoded = URLDecoder.INSTANCE.decode(field_value);
		boolean encoded = !Arrays.equals(url_decoded, field_value);
		for (IVariableDecoder decoder : _decoders) {
			byte[] decoded = decoder.capture(captured, 0, captured.length);
			if (Arrays.equals(decoded, field_value)) {
				options.add(new EncodingMatch(decoder, false));
			} else if (encoded && Arrays.equals(decoded, url_decoded)) {
				options.add(new EncodingMatch(decoder, true));
			}
		}
		return options;
	}

	protected final List<IVariableDecoder> _decoders;
}
