package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

/**
 * A command that visits every transaction of a test case, page by page, in order.
 */
public abstract class TestcaseTraversalCommand extends Command
{
	protected TestcaseTraversalCommand(String name, HTTPTestCase testcase)
	{
		this(name, TestcaseTraversalCommand.class, testcase);
	}

	/**
	 * @param context the class on whose behalf the change is made
	 */
	protected TestcaseTraversalCommand(String name, Class<?> context, HTTPTestCase testcase)
	{
		super(name, context);
		_testcase = testcase;
	}

	@Override
	public void execute() throws Exception
	{
		int trans_num = 0;
		for (WebPage page : _testcase.getWebPages())
		{
			for (HttpTransaction txn : page.getTransactions())
				transaction(txn, trans_num++);
		}
	}

	/**
	 * Called for each transaction of the test case.
	 *
	 * @param trans_num the index of the transaction in the test case
	 */
	public abstract void transaction(HttpTransaction txn, int trans_num);

	@Override
	public boolean referencesObject(Object o)
	{
		return o == _testcase;
	}


	private final HTTPTestCase _testcase;
}
