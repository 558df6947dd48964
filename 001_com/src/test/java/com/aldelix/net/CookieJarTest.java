package com.aldelix.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.CookieExtractor;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.Http1xResponseParser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.util.ByteArrayBuffer;

class CookieJarTest
{
	private static String cookieHeader(CookieJar jar, String host, String path, boolean secure)
	{
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		byte[] prefix = "Cookie: ".getBytes();
		if (!jar.writeCookieHeader(buffer, prefix, 0, prefix.length, host, path, secure)) return null;
		return new String(buffer.peekByteArray(), 0, buffer.getDataLength());
	}

	@Test
	void setCookieIsSentBackOnlyWhereItsDomainAndPathMatch()
	{
		CookieJar jar = new CookieJar();
		jar.parseSetCookieHeader("Set-Cookie: SID=31d4d96e; Path=/app; Domain=example.com", "www.example.com");
		jar.parseSetCookieHeader("Set-Cookie: theme=dark", "www.example.com");
		jar.parseSetCookieHeader("Set-Cookie: pay=77; Path=/; secure", "www.example.com");

		assertEquals("Cookie: SID=31d4d96e", cookieHeader(jar, "shop.example.com", "/app/cart", false));
		assertEquals("Cookie: SID=31d4d96e; theme=dark; pay=77", cookieHeader(jar, "www.example.com", "/app/cart", true));
		assertEquals("Cookie: theme=dark", cookieHeader(jar, "www.example.com", "/help", false));
		assertEquals(null, cookieHeader(jar, "www.example.org", "/app/cart", false));
		assertEquals(null, cookieHeader(jar, "badexample.com", "/app", false));
	}

	private static HttpTransaction transaction(String request, String response) throws Exception
	{
		Http1xRequestParser request_parser = new Http1xRequestParser();
		request_parser.parseData(ByteBuffer.wrap(request.getBytes(StandardCharsets.ISO_8859_1)));
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(request_parser.getRequestCopy());
		if (response != null)
		{
			Http1xResponseParser response_parser = new Http1xResponseParser();
			response_parser.parseData(ByteBuffer.wrap(response.getBytes(StandardCharsets.ISO_8859_1)));
			txn.setResponse(response_parser.getResponseCopy());
		}
		return txn;
	}

	private static String send(HttpTransaction txn, UserState state) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer b : DataSourceAssembler.getValue(new DataSourceAssembler(state, txn), txn.getRequestDataSource()))
		{
			byte[] bytes = new byte[b.remaining()];
			b.get(bytes);
			out.writeBytes(bytes);
		}
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void cookieOfAResponseIsWrittenIntoTheRecordedCookieHeaderOfTheNextRequests() throws Exception
	{
		UserState state = new UserState();
		HttpTransaction login = transaction("POST /app/login HTTP/1.1\r\nHost: www.example.com\r\nContent-Length: 0\r\n\r\n",
				"HTTP/1.1 302 Found\r\nSet-Cookie: SID=new-session; Path=/app\r\nContent-Length: 0\r\n\r\n");
		new CookieExtractor().extractData(login.getRequest(), login.getResponse(), state, null);

		HttpTransaction same_site = transaction("GET /app/home HTTP/1.1\r\nHost: www.example.com\r\nCookie: SID=recorded\r\nAccept: */*\r\n\r\n", null);
		HttpTransaction other_site = transaction("GET /app/home HTTP/1.1\r\nHost: cdn.example.net\r\nCookie: SID=recorded\r\nAccept: */*\r\n\r\n", null);

		assertEquals("GET /app/home HTTP/1.1\r\nHost: www.example.com\r\nCookie: SID=new-session\r\nAccept: */*\r\n\r\n", send(same_site, state));
		assertEquals("GET /app/home HTTP/1.1\r\nHost: cdn.example.net\r\nAccept: */*\r\n\r\n", send(other_site, state));
		// a user without cookies sends none, whatever was recorded
		assertFalse(send(same_site, new UserState()).contains("Cookie"));
	}
}
