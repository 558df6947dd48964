package com.dalvinia.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.net.WebPage;
import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

class RepositoryManagerTest
{
	private static final String HOME = "GET /shop/ HTTP/1.1\r\nHost: www.example.com\r\nAccept: text/html\r\n\r\n";
	private static final String LOGO = "GET /shop/logo.png HTTP/1.1\r\nHost: www.example.com\r\nAccept: image/*\r\n\r\n";
	private static final String LOGIN = "POST /shop/login HTTP/1.1\r\nHost: www.example.com\r\nX-Token: abc\r\n"
		+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 16\r\n\r\nuser=jane&pw=xyz";

	private static HttpTransaction transaction(String request) throws Exception
	{
		Http1xRequestParser parser = new Http1xRequestParser();
		parser.parseData(ByteBuffer.wrap(request.getBytes(StandardCharsets.ISO_8859_1)));
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(parser.getRequestCopy());
		return txn;
	}

	private static String recorded(HttpRequest request)
	{
		byte[] line = request.getRequestLine().peekBytes();
		String text = new String(line, 0, request.getRequestLine().getLengthWithLineTerminators(), StandardCharsets.ISO_8859_1)
			+ new String(request.getHeaders().peekBytes(), 0, request.getHeaders().getLength(), StandardCharsets.ISO_8859_1);
		if (request.getBody() != null)
			text += new String(request.getBody().peekBytes(), 0, request.getBody().getLength(), StandardCharsets.ISO_8859_1);
		return text;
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
	void savedRepositoryOpensWithTheSameTestCase(@TempDir Path folder) throws Exception
	{
		HTTPTestCase testcase = new HTTPTestCase("Shop");
		WebPage home = new WebPage(transaction(HOME), 1000L, null);
		home.add(transaction(LOGO));
		testcase.add(home);
		HttpTransaction login = transaction(LOGIN);
		testcase.add(new WebPage(login, 2000L, null));
		// a configured header: its value comes from a user variable at replay
		for (FieldFacade header : new HttpRequestFieldFacade(login).getHeaderSet().getChildren())
		{
			NameValueFieldFacade named = (NameValueFieldFacade)header;
			if ("X-Token".equals(named.getName().getStringValue()))
				named.getValue().setSource(new UserStateSource<>(DataSourceInitializer.createUserInitiatedContext(), "token"),
						false, DataSourceReplacementConflictHandler.REPLACE_ALL);
		}
		String path = folder.resolve("shop.wpt").toString();
		Repository repo = new Repository(path);
		repo.addTestcase(testcase);
		repo.addDataset(new DataSet("users", new String[] { "user", "pw" }, Collections.singletonList(new String[] { "bob", "b0b" }), 0, true, false));

		RepositoryManager manager = RepositoryManager.getInstance();
		manager.saveWptRepository(repo);
		manager.closeRepository(repo);
		assertNull(manager.getRepository("shop"));
		Repository opened = manager.openWptRepository(path, null);

		assertNotSame(repo, opened);
		assertSame(opened, manager.getRepository("shop"));
		HTTPTestCase copy = opened.getTestCase("Shop");
		assertEquals(2, copy.getNumberPages());
		assertEquals(3, copy.getNumberTransactions());
		assertEquals(HOME, recorded(copy.getPage(0).getTransaction(0).getRequest()));
		assertEquals(LOGO, recorded(copy.getPage(0).getTransaction(1).getRequest()));
		HttpTransaction login_copy = copy.getPage(1).getTransaction(0);
		assertEquals(LOGIN, recorded(login_copy.getRequest()));
		UserState state = new UserState();
		state.setUserVariable("token", "t-99".getBytes());
		assertEquals(LOGIN.replace("X-Token: abc", "X-Token: t-99"), send(login_copy, state));
		assertArrayEquals(new String[] { "user", "pw" }, opened.getDataset("users").getFieldNames());
		manager.closeRepository(opened);
	}

	@Test
	void fileHoldingAClassThatIsNotTheModelsIsRefusedUnread(@TempDir Path folder) throws Exception
	{
		String path = folder.resolve("other.wpt").toString();
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(path))))
		{
			out.writeObject(new File(path));
		}
		assertThrows(InvalidClassException.class, () -> RepositoryManager.getInstance().openWptRepository(path, null));
		assertNull(RepositoryManager.getInstance().getRepository(path));
	}
}
