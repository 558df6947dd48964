package com.dalvinia.trainer.playback.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.aldelix.param.DataSet;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;

class HttpRequestFieldFacadeTest
{
	private static final String POST =
		"POST /shop/cart.jsp?item=42&qty=1 HTTP/1.1\r\n"
		+ "Host: www.example.com\r\n"
		+ "Content-Type: application/x-www-form-urlencoded\r\n"
		+ "Content-Length: 23\r\n"
		+ "\r\n"
		+ "user=jane&action=update";

	private static HttpTransaction parse(String message) throws Exception
	{
		Http1xRequestParser parser = new Http1xRequestParser();
		parser.parseData(ByteBuffer.wrap(message.getBytes(StandardCharsets.ISO_8859_1)));
		HttpTransaction txn = new HttpTransaction();
		txn.setRequest(parser.getRequestCopy());
		return txn;
	}

	private static String assemble(HttpTransaction txn, UserState state) throws OutOfDataError
	{
		DataSourceAssembler assembler = new DataSourceAssembler(state, txn);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer b : DataSourceAssembler.getValue(assembler, txn.getRequestDataSource()))
		{
			byte[] bytes = new byte[b.remaining()];
			b.get(bytes);
			out.writeBytes(bytes);
		}
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	private static FieldFacade value(Collection<? extends FieldFacade> fields, String name)
	{
		for (FieldFacade f : fields)
			if (f instanceof NameValueBinaryFieldFacade && name.equals(((NameValueBinaryFieldFacade)f).getName().getStringValue()))
				return ((NameValueBinaryFieldFacade)f).getValue();
		throw new AssertionError("no field " + name);
	}

	private static FieldFacade formField(HttpRequestFieldFacade request, String name)
	{
		// as McpToolUtils.getFormFields: the name-value children of the body
		return value(request.getBody().getChildren(), name);
	}

	private static FieldFacade queryParameter(HttpRequestFieldFacade request, String name)
	{
		// as McpToolUtils.getQueryParameters: URL -> PATHQUERY -> QUERY -> name-value children
		ComponentBinaryFieldFacade pathquery = (ComponentBinaryFieldFacade)request.getUrl().getComponents().get("PATHQUERY");
		return value(pathquery.getComponents().get("QUERY").getChildren(), name);
	}

	private static void setSource(FieldFacade value, DataSource source)
	{
		value.setSource(source, false, DataSourceReplacementConflictHandler.REPLACE_ALL);
	}

	@Test
	void formFieldsGivenConstantsAreWrittenWithAdjustedContentLength() throws Exception
	{
		HttpTransaction txn = parse(POST);
		HttpRequestFieldFacade request = new HttpRequestFieldFacade(txn);
		setSource(formField(request, "user"),
				new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), "alexander"));
		setSource(formField(request, "action"),
				new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), "buy"));

		String sent = assemble(txn, new UserState());

		assertEquals(POST.replace("Content-Length: 23", "Content-Length: 25").replace("user=jane&action=update", "user=alexander&action=buy"), sent);
	}

	@Test
	void queryParameterGivenAUserVariableIsWrittenFromTheUserState() throws Exception
	{
		HttpTransaction txn = parse(POST);
		HttpRequestFieldFacade request = new HttpRequestFieldFacade(txn);
		setSource(queryParameter(request, "item"),
				new UserStateSource<>(DataSourceInitializer.createUserInitiatedContext(), "itemId"));
		UserState state = new UserState();
		state.setUserVariable("itemId", "1977".getBytes(StandardCharsets.UTF_8));

		String sent = assemble(txn, state);

		assertEquals(POST.replace("item=42", "item=1977"), sent);
	}

	@Test
	void formFieldGivenADatasetColumnTakesItsRowsThenRunsOutOfData() throws Exception
	{
		HttpTransaction txn = parse(POST);
		setSource(formField(new HttpRequestFieldFacade(txn), "user"),
				new DatasetParameterSource<>(DataSourceInitializer.createUserInitiatedContext(), new ParamID("users", "name")));
		DataSet users = new DataSet("users", new String[] { "name" }, Collections.singletonList(new String[] { "bob" }), 3, false, false);
		UserState state = new UserState();
		state.setParameterProvider(new ParameterProvider(new ParameterSetProvider(new DataSet[] { users })));

		assertEquals(POST.replace("Content-Length: 23", "Content-Length: 22").replace("user=jane", "user=bob"), assemble(txn, state));
		assertThrows(OutOfDataError.class, () -> assemble(txn, state));
	}

	@Test
	void missingUserVariableFailsTheAssembly() throws Exception
	{
		HttpTransaction txn = parse(POST);
		setSource(queryParameter(new HttpRequestFieldFacade(txn), "item"),
				new UserStateSource<>(DataSourceInitializer.createUserInitiatedContext(), "itemId"));

		MissingVariableError error = assertThrows(MissingVariableError.class, () -> assemble(txn, new UserState()));
		assertEquals("variable itemId has no value", error.getMessage());
	}
}
