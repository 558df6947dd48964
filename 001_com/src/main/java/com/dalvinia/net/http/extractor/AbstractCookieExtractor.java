package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Base class of the extractors that take the cookies of a response into the
 * cookie jar of the virtual user.
 */
public abstract class AbstractCookieExtractor extends HttpExtractor
{
	/**
	 * Extracts the cookies of the response into the cookie jar of the user.
	 */
	@Override
	public abstract void extractData(HttpRequest request, HttpResponse response, UserState user,
	                                 DataSourceAssembler assembler);

	/**
	 * Cookies travel in the headers: the content is not needed.
	 */
	@Override
	public boolean requiresContent()
	{
		return false;
	}

	/**
	 * Returns the host the request was sent to (without port), to which cookies
	 * without a domain attribute belong.
	 * @param request the request sent
	 * @param assembler the assembler that wrote the request, or <code>null</code>
	 * @return the host, or <code>null</code> if the request names none
	 */
	protected byte[] getDomain(HttpRequest request, DataSourceAssembler assembler)
	{
		final HeaderSet headers = request.getHeaders();
		byte[] host = headers == null ? null : headers.getHostBytes();
		if (host == null) {
			String url_host = request.getRequestLine().getUrl().getHost();
			return url_host == null ? null : url_host.getBytes();
		}
		int end = host.length;
		if (end > 0 && host[0] == '[') {
			// IPv6 literal: the port follows the closing bracket
			int close = ByteArrayUtils.findChar((byte) ']', host, 0, host.length);
			if (close > 0) {
				end = close + 1;
			}
		}
		else {
			int colon = ByteArrayUtils.findChar((byte) ':', host, 0, host.length);
			if (colon >= 0) {
				end = colon;
			}
		}
		while (end > 0 && host[end - 1] == ' ') {
			end--;
		}
		int start = 0;
		while (start < end && host[start] == ' ') {
			start++;
		}
		if (start == 0 && end == host.length) {
			return host;
		}
		byte[] domain = new byte[end - start];
		System.arraycopy(host, start, domain, 0, domain.length);
		return domain;
	}

	private static final long serialVersionUID = 1L;
}
