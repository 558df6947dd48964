/*
 * Walks a test case's transactions and checks that each dataset parameter they reference names an
 * existing dataset and field, reporting each problem to the listener. Request filters or data
 * sources are examined first and mark the datasets they read as used. Response validators,
 * extractors and post-processors are examined next; reading a dataset that is not yet marked used
 * is reported as having no prior usage. Marks are cleared by lifespan: from 0 up when a test case
 * completes, from 1 up when a page completes, and from 2 up at the start of each transaction.
 */
package com.dalvinia.analyzer.testvalidation;

import com.aldelix.net.WebPage;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DatasetConfigurationValidator extends TestCaseEnumerationAdapter {
	
	public DatasetConfigurationValidator(Repository repo, ReplayInvalidationListener ril) {
		_repo = repo;
		_listener = ril;
	}
	
	
	//-------------------------------------------------------------------------------------
	// State
	
	
	private final ReplayInvalidationListener _listener;
	private final Repository _repo;
	
	
	@Override
	public void testCaseCompleted(HTTPTestCase testcase) {
		// forget every dataset usage
		clearDatasetUsage(0);
		super.testCaseCompleted(testcase);
	}
	
	
	@Override
	public void webPageCompleted(WebPage page) {
		clearDatasetUsage(1);
		super.webPageCompleted(page);
	}
	
	
	@Override
	public void transaction(HttpTransaction txn, int number) {
		// Clearing here means a lifespan-2 dataset read by transaction 4's request still counts as
		// used for transaction 4's responses, but not for transaction 5's.
		clearDatasetUsage(2);
		
		// The request is examined before the responses so that datasets it reads are already
		// marked when the response actors are checked.
		if (SystemProperties.getInstance().getVirtualUserRunWithDatasources()) {
			examineDatasetUsagesInRequest(txn.getRequestDataSource());
		} else {
			examineDatasetUsagesInRequest(txn.getFilters());
		}
		examineDatasetUsagesInResponse(txn.getValidators());
		examineDatasetUsagesInResponse(txn.getExtractors());
		examineDatasetUsagesInResponse(txn.getPostProcessors());
	}
	
	
	/**
	 * Returns null only when the dataset is missing; a missing field is reported, but the dataset
	 * is still returned and can be marked as used.
	 */
	private DataSet verifyParam(ParamID param) {
		String dsname = param.getDataset();
		DataSet ds = _repo.getDataset(dsname);
		if (ds == null) {
			_listener.replayConditionFailed(TextFactory.getText("DatasetConfigurationValidator.no_dataset", new Object[]{_current_testcase.getName(), dsname}));
		} else if (ds.getFieldIndex(param.getField()) < 0) {
			_listener.replayConditionFailed(TextFactory.getText("DatasetConfigurationValidator.no_field", new Object[]{_current_testcase.getName(), dsname, param.getField()}));
		}
		return ds;
	}
	
	
	private void examineDatasetUsagesInRequest(HttpFilterList filters) {
		// Order does not affect the result, because each dependency only adds to a set.
		for (int idx=filters.size()-1; idx>=0; idx--) {
			HttpFilter filter = filters.getFilter(idx);
			if (filter != null) {
				Set<DataSource<Http>> dependencies = filter.getDependencies();
				if (dependencies != null) {
					for (DataSource<Http> ds: dependencies) {
						examineDatasetUsagesInRequest(ds);
					}
				}
			}
		}
	}
	
	
	private void examineDatasetUsagesInRequest(DataSource source) {
		for (DatasetParameterSource dps: DataSourceAnalyzer.findReferencedDataSourcesOfType(source, DatasetParameterSource.class)) {
			DataSet ds = verifyParam(dps.getParamID());
			if (ds != null) {
				referenceDataset(ds);
			}
		}
	}
	
	
	// returns true if the dataset was not in use yet (always true for lifespan 3)
	private boolean referenceDataset(DataSet ds) {
		// Lifespan-3 datasets are never stored, so a response that reads one is always reported as
		// having no prior usage.
		if (ds.getLifespan() == 3) {
			return true;
		}
		
		return _used_datasets.add(ds);
	}
	
	
	private void examineDatasetUsagesInResponse(ActorList<?> actors) {
		int idx = actors.size();
		if (idx == 0) {
			return;
		}
		
		// Sources are gathered into a set first, so a source reached from several actors is
		// verified and reported once.
		Set<DatasetParameterSource> found = new HashSet<DatasetParameterSource>();
	
		do {
			idx--;

			Actor a = actors.get(idx);
			if (a != null) {
				Set<DataSource<Http>> dependencies = a.getDependencies();
				if (dependencies != null) {
					for (DataSource<Http> ds: dependencies) {
						Set<DatasetParameterSource> dsources = DataSourceAnalyzer.findReferencedDataSourcesOfType(ds, DatasetParameterSource.class);
						found.addAll(dsources);
					}
				}
			}

		} while (idx > 0);
		
		for (DatasetParameterSource dps: found) {
			DataSet ds = verifyParam(dps.getParamID());
			// A true result also marks the dataset as used, so later responses in the same scope
			// do not report it again.
			if (ds != null && referenceDataset(ds)) {
				_listener.replayConditionFailed(TextFactory.getText("DatasetConfigurationValidator.no_prior_usage", new Object[]{ds.getName()}));
			}
		}
	}
	
	
	/**
	 * Removes each dataset whose lifespan is at least the argument; for example, 1 removes
	 * lifespans 1, 2 and 3 and keeps 0.
	 */
	private void clearDatasetUsage(int lifespan) {
		Iterator<DataSet> it = _used_datasets.iterator();
		while (it.hasNext()) {
			if (it.next().getLifespan() >= lifespan) {
				it.remove();
			}
		}
	}
	
	
	private final Set<DataSet> _used_datasets = new HashSet<DataSet>();
}
