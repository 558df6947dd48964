package com.dalvinia.net.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

class HttpTransactionRequestTest
{
	private static final String POST =
		"POST /shop/cart.jsp?item=42&qty=1 HTTP/1.1\r\n"
		+ "Host: www.example.com\r\n"
		+ "User-Agent: Mozilla/5.0\r\n"
		+ "Content-Type: application/x-www-form-urlencoded\r\n"
		+ "Content-Length: 23\r\n"
		+ "\r\n"
		+ "user=jane&action=update";

	static HttpTransaction parse(String message) throws Exception
	{
		Http1xRequestParser parser = new Http1xRequestParser();
		parser.parseData(ByteBuffer.wrap(message.getBytes(StandardCharsets.ISO_8859_1)));
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(parser.getRequestCopy());
		return txn;
	}

	static byte[] assemble(HttpTransaction txn, UserState state) throws Exception
	{
		// as WebProxyServerWorker.reviseRequest: the request's data source written by an assembler
		DataSourceAssembler assembler = new DataSourceAssembler(state);
		assembler.setTransaction(txn);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer b : DataSourceAssembler.getValue(assembler, txn.getRequestDataSource()))
		{
			byte[] bytes = new byte[b.remaining()];
			b.get(bytes);
			out.write(bytes);
		}
		return out.toByteArray();
	}

	@Test
	void parsedRequestIsWrittenBackIdentical() throws Exception
	{
		HttpTransaction txn = parse(POST);

		assertEquals("/shop/cart.jsp?item=42&qty=1", txn.getRequest().getRequestLine().getUrlString());
		assertEquals("www.example.com", txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST));
		assertArrayEquals(POST.getBytes(StandardCharsets.ISO_8859_1), assemble(txn, new UserState()));
	}

	@Test
	void rawRequestDataSourceWritesTheRecordedBytes() throws Exception
	{
		String get = "GET http://www.example.com:8080/a/b.html HTTP/1.0\r\nAccept: */*\r\n\r\n";
		HttpTransaction txn = parse(get);
		txn.setRequestDataSource(txn.generateRawRequestDataSource());

		assertArrayEquals(get.getBytes(StandardCharsets.ISO_8859_1), assemble(txn, new UserState()));
	}
}
