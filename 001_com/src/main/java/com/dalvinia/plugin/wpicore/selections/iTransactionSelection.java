package com.dalvinia.plugin.wpicore.selections;

import com.dalvinia.net.http.HttpTransaction;

/**
 * A selection of one transaction of a test case.
 */
public interface iTransactionSelection extends ISingleTestcaseElementSelection {

	HttpTransaction getTransaction();
}
