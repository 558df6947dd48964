package com.dalvinia.analyzer.testvalidation;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.auth.AuthenticationApplicator;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Readies a test case to be replayed: the authentication headers and content lengths of its
 * requests are bound to their sources, and the datasets it uses are checked to exist in its
 * repository with the fields it uses.
 */
public class TestcasePreparation
{
	private TestcasePreparation()
	{
	}

	/**
	 * @param testcase the test case about to be replayed
	 * @throws ReplayValidationFailure if the test case can not be replayed, e.g. it uses a
	 *         dataset its repository does not have
	 */
	public static void prepareForReplay(ITestcase testcase) throws ReplayValidationFailure
	{
		if (!(testcase instanceof HTTPTestCase))
			return;
		HTTPTestCase http_testcase = (HTTPTestCase)testcase;
		new AuthenticationApplicator().enumerate(http_testcase);

		Repository repository = findRepository(http_testcase);
		if (repository == null)
			return;
		final List<String> failures = new ArrayList<String>();
		new DatasetConfigurationValidator(repository, new ReplayInvalidationListener() {
			public void replayConditionFailed(String message)
			{
				failures.add(message);
			}
		}).enumerate(http_testcase);
		if (!failures.isEmpty())
			throw new ReplayValidationFailure(String.join("\n", failures));
	}

	private static Repository findRepository(HTTPTestCase testcase)
	{
		for (Repository repository : RepositoryManager.getInstance().getRepositoryList()) {
			if (repository.getTestcaseList().contains(testcase))
				return repository;
		}
		return null;
	}
}
