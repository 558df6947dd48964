package com.aldelix.trainer.model.engines;

/** What came of a request to configure the engines, e.g. to launch cloud engines: a message for the user.
 */
public class EngineConfigurationResult {
	
	public EngineConfigurationResult(final String message) {
		_message = message;
	}
	
	@Override
	public String toString() {
		return _message;
	}
	
	private final String _message;
}
