package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A field of a request, with the position of its transaction in the test case.
 */
public class FieldSource {

	public FieldSource(FieldFacade field, TransactionCursor cursor) {
		if (field == null) throw new NullPointerException("field");
		if (cursor == null) throw new NullPointerException("cursor");
		_field = field;
		_cursor = cursor;
	}

	public FieldFacade getField() {
		return _field;
	}

	public TransactionCursor getCursor() {
		return _cursor;
	}

	public HttpTransaction getTransaction() {
		return _cursor.getTransaction();
	}

	/**
	 * @return the URL of the request holding the field.
	 */
	public URL getUrl() throws MalformedURLException {
		return _cursor.getUrl();
	}

	private final FieldFacade _field;
	private final TransactionCursor _cursor;
}
