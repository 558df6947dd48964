package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HeaderValueExtractor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A header whose value comes from a response header of the transactions of a
 * chain: each of them that carries the response header updates the variable.
 */
public class HeaderChainAssignment extends Assignment {

	public HeaderChainAssignment(HeaderID response_header, HeaderID request_header, List<HttpTransaction> prospects, FieldAssignmentHarness harness) {
		_response_header = response_header;
		_request_header = request_header;
		_prospects = new ArrayList<HttpTransaction>(prospects);
	}

	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context) {
		String basename = FieldFacades.lookupName(context.getField());
		for (final HttpTransaction txn : _prospects) {
			if (txn.getResponse() == null || txn.getResponse().getHeaders().getHeaderValueByID(_response_header) == null) {
				continue;
			}
			String name = context.extract(txn, _response_header, basename == null ? _response_header.toString() : basename,
					variable -> new HeaderValueExtractor(_response_header.getName(), variable));
			if (_variable_name == null) {
				_variable_name = name;
			}
		}
	}

	@Override
	public void configureField(AssignmentContext context) {
		if (_variable_name != null) {
			context.setFieldSource(new UserStateSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM), _variable_name), false);
		}
	}

	@Override
	public Set<FieldFacade> getDependancies() {
		return Collections.emptySet();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HeaderChainAssignment
				&& ((HeaderChainAssignment) o)._response_header.equals(_response_header)
				&& ((HeaderChainAssignment) o)._request_header.equals(_request_header)
				&& ((HeaderChainAssignment) o)._prospects.equals(_prospects);
	}

	@Override
	public int hashCode() {
		return _response_header.hashCode() ^ _prospects.size();
	}

	private final HeaderID _response_header;
	private final HeaderID _request_header;
	private final List<HttpTransaction> _prospects;
	private String _variable_name;
}
