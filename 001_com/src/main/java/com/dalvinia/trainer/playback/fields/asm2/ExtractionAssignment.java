package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;

import java.util.Collections;
import java.util.Set;

/**
 * An assignment whose value is extracted from the response of an earlier
 * transaction into a user variable, which then writes the field.
 */
abstract class ExtractionAssignment extends Assignment {

	protected ExtractionAssignment(AssignmentSource source, DataSourceValueAdapter valueadapter, EncodableDetectorBase.EncodingMatch encodespec) {
		_transaction = source.getTransaction();
		_valueadapter = valueadapter != null ? valueadapter : DataSourceValueAdapter.WHOLE_VALUE_ADAPTER;
		_encodespec = encodespec;
	}

	/**
	 * @return the extractor storing the value in the variable.
	 */
	protected abstract HttpExtractor createExtractor(String variable_name);

	/**
	 * @return what identifies the extraction within its transaction: equal keys share an extractor.
	 */
	protected abstract Object getExtractionKey();

	/**
	 * @return the name the variable is made from.
	 */
	protected String getBaseName(AssignmentContext context) {
		String name = FieldFacades.lookupName(context.getField());
		return name == null || name.isEmpty() ? "value" : name;
	}

	public HttpTransaction getTransaction() {
		return _transaction;
	}

	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context) {
		_variable_name = context.extract(_transaction, getExtractionKey(), getBaseName(context), this::createExtractor);
	}

	@Override
	public void configureField(AssignmentContext context) {
		if (_variable_name == null) {
			initalizeSourcePrerequisites(context);
		}
		DataSource value = new UserStateSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM), _variable_name);
		boolean encoded = _encodespec != null && _encodespec.isUrlEncoded();
		if (encoded) {
			value = new TransformedDataSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM), value, URLEncoder.FORM_URL_ENCODER);
		}
		context.setFieldSource(_valueadapter.adapt(value), encoded);
	}

	/**
	 * @return the variable the value is stored in, once the assignment is applied.
	 */
	public String getVariableName() {
		return _variable_name;
	}

	@Override
	public Set<FieldFacade> getDependancies() {
		return Collections.emptySet();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) return false;
		ExtractionAssignment other = (ExtractionAssignment) o;
		return other._transaction == _transaction
				&& other.getExtractionKey().equals(getExtractionKey())
				&& other._valueadapter.equals(_valueadapter);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(_transaction) ^ getExtractionKey().hashCode();
	}

	protected final HttpTransaction _transaction;
	protected final DataSourceValueAdapter _valueadapter;
	protected final EncodableDetectorBase.EncodingMatch _encodespec;
	private String _variable_name;
}
