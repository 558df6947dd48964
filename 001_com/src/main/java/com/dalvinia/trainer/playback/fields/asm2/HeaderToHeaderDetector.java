package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Properties;

public class HeaderToHeaderDetector
extends CustomDetectorBase
implements FieldConfigurationDetector {

	public static boolean isDetectorType(String detector) {
		// Accepts the full class name only in exact case, and the short alias "hthd" in any case.
		return "HeaderToHeaderDetector".equals(detector) || "hthd".equalsIgnoreCase(detector);
	}

	private final HeaderID _response_header;
	private final HeaderID _request_header;

	public HeaderToHeaderDetector(Properties props) {
		super(props);
		// A NullPointerException raised while resolving either header property is rethrown as
		// IllegalArgumentException, so a bad configuration surfaces as one exception type.
		try {
			_request_header = getHeader(props.getProperty("request.header"));
			_response_header = getHeader(props.getProperty("response.header"));
		} catch (NullPointerException npe) {
			throw new IllegalArgumentException(npe);
		}
	}

	/**
	 * Only known header IDs are accepted. A name that resolves to HeaderID.CUSTOM is rejected.
	 */
	private static HeaderID getHeader(String headerName) {
		HeaderID header = HeaderID.getId(headerName);
		if (header.equals(HeaderID.CUSTOM)) {
			throw new IllegalArgumentException("Unrecognized header: " + headerName);
		}
		return header;
	}

	/**
	 * Scans for extractions from one header with subsequent usage in another header
	 * @param responseheader - Response header to extract from
	 * @param requestheader - Request header to use in, specified using HeaderID constants (ie.
	 * 	HeaderID.SET_COOKIE and HeaderID.COOKIE)
	 */
	public HeaderToHeaderDetector(String name, HeaderID responseheader, HeaderID requestheader) {
		super(name, AssignmentConfidence.DEFINITE);

		if ( responseheader.equals(HeaderID.CUSTOM) ) {
			throw new IllegalArgumentException("Response Header");
		}

		_response_header = responseheader;
		if ( requestheader.equals(HeaderID.CUSTOM) ) {
			throw new IllegalArgumentException("Request Header");
		}

		_request_header = requestheader;
	}

	@Override
	public void findAssignments(
			FieldAssignmentHarness harness,
			FieldSource fieldsource,
			AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();

		// Only the value part of a name=value field qualifies, and only when that pair sits in a
		// header set and its name matches the request header.
		if ( !NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()) ) {
			return;
		}

		if ( !(field instanceof BaseBinaryFieldFacade) ) {
			return;
		}

		BaseBinaryFieldFacade value = (BaseBinaryFieldFacade)field;

		FieldFacade header = value.getParent();
		if ( !(header instanceof NameValueFieldFacade) ) {
			return;
		}

		FieldFacade headerset = header.getParent();
		if ( !(headerset instanceof HeaderSetFacade) ) {
			return;
		}

		FieldFacade name = ((NameValueFieldFacade)header).getName();
		if ( name == null  ) {
			return;
		}

		if ( _request_header.isMatch(name.getStringValue()) == false ) {
			return;
		}

		URL originurl;
		try {
			originurl = fieldsource.getUrl();
		} catch (MalformedURLException mue) {
			Debug.log.out("HeaderToHeaderDetector - unable to resolve URL for transaction in testcase", mue);
			return;
		}

		String expectedvalue = value.getStringValue();

		// Skip Authorization headers carrying a bearer token
		if (HeaderID.AUTHORIZATION.equals(_request_header)) {
			if (isBearerTokenValue(expectedvalue)) {
				return;
			}
		}

		AssignmentProspectIterator prospect = harness.createProspectIterator(fieldsource);

		// Find all transactions before with the same host
		LinkedList<HttpTransaction> validprospects = new LinkedList<HttpTransaction>();
		// Confidence starts at PARTIAL and only ever rises during both passes.
		AssignmentConfidence confidence = AssignmentConfidence.PARTIAL;
		while ( prospect.previous() )
		{
			AssignmentConfidence found = getExtractableValue(prospect, originurl, expectedvalue);
			if ( found == null ) {
				continue;
			}

			if ( found.isBetterThan(confidence) ) {
				confidence = found;
			}

			// This pass runs backward, so addFirst keeps the list in script order, earliest first.
			validprospects.addFirst( prospect.getTransaction() );
		}

		// When no earlier transaction supplies the value, no assignment is made, even if later
		// ones would match.
		if ( validprospects.isEmpty() ) {
			return;
		}

		// The second pass restarts at the field's own transaction and runs forward, appending so
		// the list stays in order. The do-while tests the cursor position before advancing, so the
		// field's own transaction is included.
		prospect.seek( fieldsource.getCursor() );

		do {
			AssignmentConfidence found = getExtractableValue(prospect, originurl, expectedvalue);
			if ( found == null ) {
				continue;
			}

			if ( found.isBetterThan(confidence) ) {
				confidence = found;
			}

			validprospects.add( prospect.getTransaction() );
		} while ( prospect.next() );

		// The reported confidence is capped at this detector's maximum.
		collector.addAssignment(new HeaderChainAssignment(_response_header, _request_header, validprospects, harness), AssignmentConfidence.leastConfidence(confidence, getMaximumConfidence()));
	}

	/**
	 * Checks for apparent extraction usage, and returns confidence
	 * @param assignmentSource the candidate source transaction
	 * @param url the URL of the transaction using the value
	 * @param expectedvalue the value being used
	 * @return the confidence, or null if the source does not apply
	 */
	private AssignmentConfidence getExtractableValue(AssignmentSource assignmentSource, URL url, String expectedvalue) {
		URL sourceurl;
		try {
			sourceurl = assignmentSource.getUrl();
		} catch (MalformedURLException mue) {
			Debug.log.out("HeaderToHeaderDetector - unable to resolve URL for transaction in testcase", mue);
			return null;
		}

		if ( FieldConfigurationRules.sameBasis(url, sourceurl) == false ) {
			return null;
		}

		HttpTransaction txn = assignmentSource.getTransaction();
		// The response header is preferred. When it is absent, the same transaction's request
		// header is used, so a value already being sent onward also counts as a source.
		String value = txn.getResponse().getHeaders().getHeaderValueByID(_response_header);
		if ( value == null ) {
			value = txn.getRequest().getHeaders().getHeaderValueByID(_request_header);
			if ( value == null ) {
				return null;
			}
		}

		// DEFINITE needs both an exact value match and the same file. Any other same-basis source
		// carrying the header is PARTIAL, even when its value differs.
		if ( (value.equals(expectedvalue))
		&& (FieldConfigurationRules.sameFile(sourceurl, url)) ) {
			return AssignmentConfidence.DEFINITE;
		}

		return AssignmentConfidence.PARTIAL;
	}

	/**
	 * Detects if a header value contains an OAuth 2.0 bearer token pattern
	 * 
	 * @param value The header value to check
	 * @return true if this looks like an OAuth 2.0 bearer token
	 */
	private static boolean isBearerTokenValue(String value) {
		if (value == null || value.trim().isEmpty()) {
			return false;
		}
		
		String normalizedValue = value.trim().toLowerCase();
		
		// Check the most common patterns
		// 1. Simple bearer token case (with optional whitespace)
		if (normalizedValue.startsWith("bearer ")) {
			return true;
		}
		
		// 2. Complete Authorization header case
		if (normalizedValue.startsWith("authorization:")) {
			// 14 is the length of "authorization:".
			String headerContent = normalizedValue.substring(14).trim(); // Skip "authorization:"
			if (headerContent.startsWith("bearer ")) {
				return true;
			}
		}
		
		return false;
	}

}
