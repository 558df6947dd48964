package com.dalvinia.net.http.extractor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.Http1xResponseParser;

class HttpExtractorTest
{
	// a chunked response: the extractors search the de-chunked content
	private static final String RESPONSE =
		"HTTP/1.1 200 OK\r\n"
		+ "Content-Type: text/html; charset=UTF-8\r\n"
		+ "Set-Cookie: JSESSIONID=A1B2C3; Path=/\r\n"
		+ "Transfer-Encoding: chunked\r\n"
		+ "\r\n"
		+ "1e\r\n<form><input name=\"token\" valu\r\n"
		+ "2c\r\ne=\"f00d-42\"><a href=\"/next?q=a%20b&x=1\"></a>\r\n"
		+ "0\r\n\r\n";

	private static HttpTransaction respond(String response) throws Exception
	{
		Http1xResponseParser parser = new Http1xResponseParser();
		parser.parseData(ByteBuffer.wrap(response.getBytes(StandardCharsets.ISO_8859_1)));
		assertTrue(parser.isComplete());
		HttpTransaction txn = new HttpTransaction();
		txn.setResponse(parser.getResponseCopy());
		return txn;
	}

	private static void extract(HttpTransaction txn, UserState state) throws ExtractorSourceNotFoundException
	{
		for (HttpExtractor extractor : txn.getExtractors())
			extractor.extractData(txn.getRequest(), txn.getResponse(), state, null);
	}

	private static List<List<RegExExtractor.CaptureParameter>> groups(String... variables)
	{
		// as CreateRegexExtractorTool: the first parameter is for the entire match
		RegExExtractor.CaptureParameter[] params = new RegExExtractor.CaptureParameter[variables.length + 1];
		for (int i = 0; i < variables.length; i++)
			params[i + 1] = new RegExExtractor.CaptureParameter(variables[i]);
		return Collections.singletonList(Arrays.asList(params));
	}

	@Test
	void regexAndBoundaryExtractorsFillTheUserState() throws Exception
	{
		HttpTransaction txn = respond(RESPONSE);
		txn.getExtractors().addExtractor(new RegExExtractor(Pattern.compile("name=\"token\" value=\"([^\"]+)\""),
				groups("token"), IVariableDecoder.NULL_DECODER, HttpMessageFilters.CONTENT, null));
		txn.getExtractors().addExtractor(new StringDelimitedExtractor("?q=".getBytes(), "&".getBytes(), 1,
				URLEncoder.FORM_URL_ENCODER, "query", HttpMessageFilters.CONTENT));
		txn.getExtractors().addExtractor(new StringDelimitedExtractor("JSESSIONID=".getBytes(), ";".getBytes(), 1,
				IVariableDecoder.NULL_DECODER, "session", HttpMessageFilters.HEADERS));
		UserState state = new UserState();

		extract(txn, state);

		assertArrayEquals("f00d-42".getBytes(), state.getVariable("token"));
		assertArrayEquals("a b".getBytes(), state.getVariable("query"));
		assertArrayEquals("A1B2C3".getBytes(), state.getVariable("session"));
	}

	@Test
	void valueNotFoundIsReportedAndLeavesTheStateAlone() throws Exception
	{
		HttpTransaction txn = respond(RESPONSE);
		UserState state = new UserState();

		RegExExtractor regex = new RegExExtractor(Pattern.compile("name=\"csrf\" value=\"([^\"]+)\""),
				groups("csrf"), IVariableDecoder.NULL_DECODER, HttpMessageFilters.CONTENT, null);
		assertThrows(ExtractorSourceNotFoundException.class, () -> regex.extractData(null, txn.getResponse(), state, null));
		StringDelimitedExtractor boundary = new StringDelimitedExtractor("value=\"".getBytes(), "'".getBytes(), 1,
				IVariableDecoder.NULL_DECODER, "csrf", HttpMessageFilters.CONTENT);
		assertThrows(ExtractorSourceNotFoundException.class, () -> boundary.extractData(null, txn.getResponse(), state, null));

		assertEquals(Collections.emptySet(), state.getUserVariableNames());
	}
}
