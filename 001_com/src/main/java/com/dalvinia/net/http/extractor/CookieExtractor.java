package com.dalvinia.net.http.extractor;

import com.aldelix.net.CookieJar;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Finds <code>Set-Cookie</code> headers in a response and extracts them into a
 * {@link CookieJar}.
 */
public class CookieExtractor extends AbstractCookieProcessor implements Serializable
{
	/**
	 * Extract cookies from a response immediately.
	 * @param request the request for this response
	 * @param response the response from which to extract Set-Cookie headers
	 * @param cookies the destination of the extracted cookies
	 * @param assembler used to determine the cookie domain
	 */
	@Override
	public void extractCookies(HttpRequest request, HttpResponse response, CookieJar cookies,
	                           DataSourceAssembler assembler)
	{
		final HeaderSet headers = response.getHeaders();
		// A negative index means no Set-Cookie header is present. The do-while below assumes its
		// first index is valid, so this early return has to stay ahead of it.
		int setindex = headers.findHeaderByID(HeaderID.SET_COOKIE);
		if (setindex < 0) {
			return; // no Set-Cookie headers found in the response; nothing to do.
		}
		if (System.getProperty("DebugCookies")!=null) {
			System.err.println("[CookieExtractor] Extracting cookies from response");
		}
		// The domain is resolved once and applied to every Set-Cookie header of this response.
		final byte[] domain = getDomain(request, assembler);
		// Header value start and length index into this array, so each value is passed to the jar
		// as an offset range. A String is only built for the debug trace.
		final byte[] content = headers.peekBytes();

		// Each Set-Cookie header is parsed in the order found. The search resumes from the
		// previous match, and the loop ends once no further header is found.
		do {
			if (System.getProperty("DebugCookies")!=null) {
				// This String is built only for the trace and uses the platform default charset.
				final String setCookieValue = new String(content,
				                                            headers.getHeaderValueStart(setindex),
				                                            headers.getHeaderValueLength(setindex));
				System.err.println("[CookieExtractor] Processing Set-Cookie: " + setCookieValue);
			}

			cookies.parseSetCookieHeader(content, headers.getHeaderValueStart(setindex),
			                             headers.getHeaderValueLength(setindex),
			                             domain);
			setindex = headers.findHeaderByID(HeaderID.SET_COOKIE, setindex);
		}
		while (setindex >= 0);
	}

	/**
	 * Extract all cookies immediately from a response into a {@link CookieJar}.
	 * @param request the request for this response
	 * @param response the response homing possibly multiple cookies
	 * @param cookies the destination of the extracted cookies
	 * @deprecated Use {@link #extractCookies(HttpRequest, HttpResponse, CookieJar, DataSourceAssembler)} instead
	 */
	@Deprecated
	public static void extractCookies(HttpRequest request, HttpResponse response,
	                                  CookieJar cookies)
	{
		final HeaderSet headers = response.getHeaders();
		final int num_headers = headers.getNumberHeaders();
		final byte[] content = headers.peekBytes();

		// Unlike the assembler-based overload, this scans every header by type and uses the raw
		// Host header of the request as the cookie domain.
		for (int i = 0; i < num_headers; i++) {
			if (headers.getHeaderType(i) == HeaderID.SET_COOKIE) {
				cookies.parseSetCookieHeader(content, headers.getHeaderValueStart(i),
				                             headers.getHeaderValueLength(i),
				                             request.getHeaders().getHostBytes());
			}
		}
	}


	/**
	 * Returns a user-presentable description of the value expected by this object.
	 *
	 * @return description of the expected value
	 */
	@Override
	public CharSequence getDescription()
	{
		// The description text is parameterized with the Set-Cookie header id.
		return TextFactory.getText("CookieExtractor.description", new Object[]{HeaderID.SET_COOKIE});
	}

	/**
	 * Returns a string representation of this object -- in this case, the name of the class.
	 */
	@Override
	public String toString()
	{
		return "CookieExtractor";
	}


	/**
	 * @serial
	 */
	private static final long serialVersionUID = -3238716224153294336L;

	@Override
	public Actor replaceReferences(DataSourceReplacementContext references)
	{
		// there are no data sources to replace
		return this;
	}

}
