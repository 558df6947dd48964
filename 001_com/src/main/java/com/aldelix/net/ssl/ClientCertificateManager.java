package com.aldelix.net.ssl;

import com.aldelix.param.DataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the client certificates (identities) the virtual users present to servers; they
 * come from the datasets of the repository being played.
 */
public class ClientCertificateManager
{
	private ClientCertificateManager()
	{
	}

	public static synchronized ClientCertificateManager getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new ClientCertificateManager();
		return INSTANCE;
	}

	/**
	 * Sets the datasets the identities are taken from; the identities cached from the former
	 * ones are forgotten.
	 */
	public synchronized void setDatasets(List<DataSet> datasets)
	{
		_datasets = datasets == null ? Collections.<DataSet>emptyList() : new ArrayList<DataSet>(datasets);
	}

	private List<DataSet> _datasets = Collections.emptyList();
	private static ClientCertificateManager INSTANCE;
}
