package com.dalvinia.net.http.parsing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Http1xParserTest
{
	private static ByteBuffer bytes(String message)
	{
		return ByteBuffer.wrap(message.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void malformedRequestLineOrHeaderIsRejected()
	{
		assertThrows(ParsingException.class, () -> new Http1xRequestParser().parseData(bytes("GET /index.html\r\nHost: a\r\n\r\n")));
		assertThrows(ParsingException.class, () -> new Http1xRequestParser().parseData(bytes("GET / HTTP/1.1\r\nHost a\r\n\r\n")));
		assertThrows(ParsingException.class, () -> new Http1xRequestParser().parseData(bytes("POST / HTTP/1.1\r\nContent-Length: ten\r\n\r\n")));
	}

	@Test
	void malformedResponseIsRejected()
	{
		assertThrows(ParsingException.class, () -> new Http1xResponseParser().parseData(bytes("HTTP/1.1 OK\r\n\r\n")));
		assertThrows(ParsingException.class, () -> new Http1xResponseParser().parseData(
				bytes("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n")));
	}

	@Test
	void incompleteMessageIsNotReturned() throws Exception
	{
		Http1xRequestParser request = new Http1xRequestParser();
		request.parseData(bytes("POST /form HTTP/1.1\r\nContent-Length: 10\r\n\r\nabc"));
		assertFalse(request.isComplete());
		assertThrows(ParsingException.class, request::getRequestCopy);

		Http1xResponseParser response = new Http1xResponseParser();
		response.parseData(bytes("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc"));
		assertThrows(ParsingException.class, response::endOfData);
	}
}
