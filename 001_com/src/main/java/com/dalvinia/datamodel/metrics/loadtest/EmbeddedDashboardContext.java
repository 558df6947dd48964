package com.dalvinia.datamodel.metrics.loadtest;

/**
 * The load test result shown in the metrics dashboard that is embedded in the workbench.
 */
public class EmbeddedDashboardContext {

	public static EmbeddedDashboardContext getInstance() {
		return INSTANCE;
	}
	
	public boolean hasLoadtestResult() {
		return _result != null;
	}
	
	/**
	 * @return the result the dashboard shows, or null if it shows none.
	 */
	public LoadtestResult getLoadtestResult() {
		return _result;
	}
	
	/**
	 * @param result the result the dashboard shows, or null when it shows none
	 */
	public void setLoadtestResult(LoadtestResult result) {
		_result = result;
	}
	
	
	private static final EmbeddedDashboardContext INSTANCE = new EmbeddedDashboardContext();
	private volatile LoadtestResult _result;
}
