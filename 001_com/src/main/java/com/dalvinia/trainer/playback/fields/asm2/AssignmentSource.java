package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A transaction whose response may hold the value of a field.
 */
public interface AssignmentSource {

	HttpTransaction getTransaction();

	/**
	 * @return the recorded response of the transaction.
	 */
	default HttpResponse getResponse() {
		return getTransaction().getResponse();
	}

	/**
	 * @return the URL of the transaction's request.
	 */
	default URL getUrl() throws MalformedURLException {
		HttpTransaction txn = getTransaction();
		return new URL(txn.getRequest().getFullURL(txn.isSecure()));
	}
}
