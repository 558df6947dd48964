package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Acts on a transaction after its response has arrived (a post-processor).
 */
public interface TransactionProcessor extends Actor
{
	/**
	 * Processes the response of a transaction.
	 * @param txn the transaction
	 * @param response the response received for it
	 * @param userstate the state of the virtual user
	 * @param networkimpl the connection handler of the transaction
	 * @param user the virtual user
	 * @param assembler the assembler of the request
	 * @return <code>true</code> if a request should be sent as a result
	 */
	public boolean processTransaction(HttpTransaction txn, HttpResponse response, UserState userstate,
	                                  ServerConnectionHandler networkimpl, VirtualUser user,
	                                  DataSourceAssembler assembler);

	/**
	 * Returns when the processor runs: processors of a lower class run first.
	 */
	public int getPriorityClass();
}
