package com.dalvinia.net.http.extractor;

import com.aldelix.net.CookieJar;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Base class for Cookie extractors and processors
 *
 */
public abstract class AbstractCookieProcessor extends AbstractCookieExtractor
		implements TransactionProcessor
{
	/**
	 * Extract cookies from a response.  Derived classes may perform additional processing of the
	 * cookies.
	 * @param request the request for this response
	 * @param response the response from which to extract Set-Cookie headers
	 * @param cookies the destination of the extracted cookies
	 * @param assembler assembler used while extracting the cookies
	 */
	public abstract void extractCookies(HttpRequest request, HttpResponse response,
	                                    CookieJar cookies, DataSourceAssembler assembler);

	/**
	 * Implement {@link AbstractCookieExtractor#extractData(HttpRequest, HttpResponse, UserState, DataSourceAssembler)}
	 * to extract cookies.
	 */
	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState user,
	                           DataSourceAssembler assembler)
	{
		// Both entry points hand the user's cookie jar to extractCookies, so subclasses see the
		// same destination whichever path triggers extraction.
		extractCookies(request, response, user.getCookieJar(), assembler);
	}

	/**
	 * Extracts the cookies of the response into the cookie jar of the user state.
	 * @param txn the HTTP transaction
	 * @param response the response for the <code>txn</code>
	 * @param userstate the state where extracted data is to be placed
	 * @param networkimpl the connection handler of the transaction
	 * @param user virtual user for the transaction
	 * @param assembler assembler used while extracting the cookies
	 * @return <code>true</code> if a request should be sent as a result of extracting data.
	 *   This implementation always returns <code>false</code>
	 */
	@Override
	public boolean processTransaction(HttpTransaction txn, HttpResponse response,
                                     UserState userstate, ServerConnectionHandler networkimpl,
                                     VirtualUser user, DataSourceAssembler assembler)
	{
		// Only the presence of the DebugCookies system property is tested, so any value, even an
		// empty one, turns the trace on.
		if (System.getProperty("DebugCookies")!=null) {
			System.err.println("[AbstractCookieProcessor] processTransaction called");
		}
		// The request is taken from the transaction, while the response is the one passed in.
		extractCookies(txn.getRequest(), response, userstate.getCookieJar(), assembler);
		return false;
	}

	/**
	 * Type of transaction processing requested by this object once it has been initialized.
	 */
	@Override
	public int getPriorityClass()
	{
		return 0;
	}

	/**
	 * @serial
	 */
	private static final long serialVersionUID = 5820225802601580199L;

}
