package com.aldelix.trainer.model;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * An error of a virtual user while playing a transaction: it keeps the request sent, the
 * response received (if any) and the metric set of the transaction in the test's results.
 */
public class PlaybackError extends Error
{
	private static final long serialVersionUID = 1L;

	public PlaybackError(String description, String long_description, boolean warning_only)
	{
		super(description, long_description, warning_only);
	}

	/**
	 * Ties the error to the transaction it happened in.
	 * @param metric_set_id the id of the transaction's metric set in the results, or -1
	 * @param request the request as sent
	 * @param response the response received, or null
	 */
	public void setTransaction(int metric_set_id, HttpRequest request, HttpResponse response)
	{
		_metric_set_id = metric_set_id;
		_request = request;
		_response = response;
	}

	/**
	 * @return the id of the metric set of the transaction, or -1 if not known
	 */
	public int getMetricSetId()
	{
		return _metric_set_id;
	}

	public HttpRequest getRequest()
	{
		return _request;
	}

	public HttpResponse getResponse()
	{
		return _response;
	}

	/**
	 * @param result the results the error belongs to, used when the request is not kept
	 * @return the URL of the transaction, or null if not known
	 */
	public String getURL(LoadtestResult result)
	{
		if (_request != null) {
			return _request.getFullURL(true);
		}
		if (result != null && _metric_set_id >= 0) {
			HttpTransaction txn = result.findTransaction(_metric_set_id);
			if (txn != null && txn.getRequest() != null) {
				return txn.getRequest().getFullURL(txn.isSecure());
			}
		}
		return null;
	}

	/**
	 * @return whether the error keeps the request sent (and the response, if one came)
	 */
	public boolean hasDetailedPageInformation()
	{
		return _request != null;
	}

	/**
	 * @return the substitutions made in the request, or null if none were kept
	 */
	public ParameterSubstitutionList getSubstitutions()
	{
		return _substitutions;
	}

	public void setSubstitutions(ParameterSubstitutionList substitutions)
	{
		_substitutions = substitutions;
	}

	/**
	 * @param result the results the error belongs to
	 * @return the title of the transaction (the name of its metric set), or null if not known
	 */
	public String getTxnTitle(LoadtestResult result)
	{
		if (result != null && _metric_set_id >= 0) {
			for (MetricSetDefinition def : result.getDefinition().getMetricSetDefinitions()) {
				if (def.getSetId() == _metric_set_id)
					return def.getName();
			}
		}
		return null;
	}

	private int _metric_set_id = -1;
	private HttpRequest _request;
	private HttpResponse _response;
	private ParameterSubstitutionList _substitutions;
}
