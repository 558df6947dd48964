package com.dalvinia.trainer.asm.assistant.mcp.tools;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.Http1xResponseParser;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.McpRequest;
import com.dalvinia.trainer.asm.assistant.mcp.McpResponse;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.regression.runner.FixedActiveTestCaseProvider;
import com.dalvinia.util.Duration;

/**
 * A recorded test case for the tool tests, built from real request and response bytes.
 *
 * <p>Page 0 ("Login"): {@code GET /app/login} answered by a page that sets the session
 * cookie {@code SID} and carries the form token {@code csrf_token} in a hidden field,
 * plus the page's stylesheet {@code GET /app/style.css}.
 * Page 1 ("Account"): {@code POST /app/account} sending the cookie and the token back
 * (with the user's name), answered by a JSON list of orders.</p>
 */
public class ToolTestFixture {

    public static final String TESTCASE_NAME = "Login flow";
    public static final String SESSION_ID = "8f14e45fceea167a";
    public static final String TOKEN = "c9f0f895fb98ab91";

    public static final String LOGIN_REQUEST =
        "GET /app/login HTTP/1.1\r\n"
        + "Host: www.example.com\r\n"
        + "User-Agent: Mozilla/5.0\r\n"
        + "Accept: text/html\r\n"
        + "\r\n";

    public static final String LOGIN_BODY =
        "<html><head><title>Sign in</title><link rel=\"stylesheet\" href=\"/app/style.css\"></head><body>"
        + "<form method=\"post\" action=\"/app/account\">"
        + "<input type=\"hidden\" name=\"csrf_token\" value=\"" + TOKEN + "\">"
        + "<input type=\"text\" name=\"user\">"
        + "</form></body></html>";

    public static final String LOGIN_RESPONSE =
        "HTTP/1.1 200 OK\r\n"
        + "Content-Type: text/html; charset=UTF-8\r\n"
        + "Set-Cookie: SID=" + SESSION_ID + "; Path=/app; HttpOnly\r\n"
        + "Content-Length: " + LOGIN_BODY.length() + "\r\n"
        + "\r\n"
        + LOGIN_BODY;

    public static final String STYLE_REQUEST =
        "GET /app/style.css HTTP/1.1\r\n"
        + "Host: www.example.com\r\n"
        + "Accept: text/css\r\n"
        + "Cookie: SID=" + SESSION_ID + "\r\n"
        + "\r\n";

    public static final String STYLE_BODY = "body { font-family: sans-serif; }";

    public static final String STYLE_RESPONSE =
        "HTTP/1.1 200 OK\r\n"
        + "Content-Type: text/css\r\n"
        + "Content-Length: " + STYLE_BODY.length() + "\r\n"
        + "\r\n"
        + STYLE_BODY;

    public static final String ACCOUNT_FORM = "csrf_token=" + TOKEN + "&user=jane";

    public static final String ACCOUNT_REQUEST =
        "POST /app/account HTTP/1.1\r\n"
        + "Host: www.example.com\r\n"
        + "User-Agent: Mozilla/5.0\r\n"
        + "Content-Type: application/x-www-form-urlencoded\r\n"
        + "Cookie: SID=" + SESSION_ID + "\r\n"
        + "X-CSRF-Token: " + TOKEN + "\r\n"
        + "Content-Length: " + ACCOUNT_FORM.length() + "\r\n"
        + "\r\n"
        + ACCOUNT_FORM;

    public static final String ACCOUNT_BODY =
        "{\"user\":\"jane\",\"orders\":[{\"id\":\"A-100\",\"total\":12.5},{\"id\":\"A-101\",\"total\":30}]}";

    public static final String ACCOUNT_RESPONSE =
        "HTTP/1.1 200 OK\r\n"
        + "Content-Type: application/json\r\n"
        + "Content-Length: " + ACCOUNT_BODY.length() + "\r\n"
        + "\r\n"
        + ACCOUNT_BODY;

    public final HTTPTestCase testcase;
    public final Repository repository;
    public final FixedActiveTestCaseProvider provider;

    /**
     * Builds the test case and a repository holding it.
     *
     * @param folder the folder the repository file would be saved to
     */
    public ToolTestFixture(Path folder) throws Exception {
        testcase = new HTTPTestCase(TESTCASE_NAME);
        WebPage login = new WebPage(transaction(LOGIN_REQUEST, LOGIN_RESPONSE), 1000L, null);
        login.add(transaction(STYLE_REQUEST, STYLE_RESPONSE));
        login.setUserDefinedTitle("Login");
        testcase.add(login);
        WebPage account = new WebPage(transaction(ACCOUNT_REQUEST, ACCOUNT_RESPONSE), 4000L, null);
        account.setUserDefinedTitle("Account");
        testcase.add(account);

        repository = new Repository(folder.resolve("shop.wpt").toString());
        repository.addTestcase(testcase);
        provider = new FixedActiveTestCaseProvider(testcase, repository);
    }

    /**
     * Builds a repository for load tests against a server: the login flow's requests sent to the
     * host, and the profile "Shop load", which plays it with 2 users for 30 seconds, sampled each
     * half second.
     *
     * @param folder the folder the repository file would be saved to
     * @param host the host and port of the server
     */
    public static Repository loadTestRepository(Path folder, String host) throws Exception {
        HTTPTestCase testcase = new HTTPTestCase(TESTCASE_NAME);
        WebPage login = new WebPage(transaction(LOGIN_REQUEST.replace("www.example.com", host), null), 1000L, null);
        login.add(transaction(STYLE_REQUEST.replace("www.example.com", host), null));
        testcase.add(login);
        testcase.add(new WebPage(transaction(ACCOUNT_REQUEST.replace("www.example.com", host), null), 1100L, null));
        Repository repository = new Repository(folder.resolve("shop.wpt").toString());
        repository.addTestcase(testcase);
        LoadProfile profile = new LoadProfile("Shop load");
        profile.add(new LoadProfileEntry(testcase));
        profile.setTestPlan(new LegacyTestPlan(2, 0, 0, 30000L, 0, 0, 30000L));
        profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(30000, Duration.Unit.MILLISECONDS)));
        profile.setSamplePeriod(500);
        repository.addProfile(profile);
        return repository;
    }

    /**
     * Parses a recorded request and (if not null) its response into a transaction.
     */
    public static HttpTransaction transaction(String request, String response) throws Exception {
        Http1xRequestParser request_parser = new Http1xRequestParser();
        request_parser.parseData(ByteBuffer.wrap(request.getBytes(StandardCharsets.ISO_8859_1)));
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(request_parser.getRequestCopy());
        if (response != null) {
            Http1xResponseParser response_parser = new Http1xResponseParser();
            response_parser.parseData(ByteBuffer.wrap(response.getBytes(StandardCharsets.ISO_8859_1)));
            txn.setResponse(response_parser.getResponseCopy());
        }
        return txn;
    }

    /**
     * Calls a tool the way an MCP client does ({@code tools/call}).
     *
     * @return the JSON the tool returned (its text content), or the error object of the response
     */
    public static JSONObject call(McpToolRegistry registry, String tool, JSONObject args) {
        JSONObject params = new JSONObject();
        params.put("name", tool);
        params.put("arguments", args != null ? args : new JSONObject());
        McpResponse response = registry.handleRequest(new McpRequest("1", "tools/call", params));
        if (response.isError()) {
            return response.getError();
        }
        String text = response.getResult().getJSONArray("content").getJSONObject(0).getString("text");
        return new JSONObject(text);
    }
}
