package com.dalvinia.net.http.status;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP status codes a load tester meets, each with what it means for a
 * test case. Codes not listed are described by their class (2xx, 4xx, ...).
 */
public final class HttpStatusCodes
{
	private HttpStatusCodes()
	{
	}

	/**
	 * Returns what a status code means for a load test.
	 * @param status_code the code, e.g. 404
	 * @return the information; never <code>null</code>
	 */
	public static HttpStatusCodeInfo getInfo(int status_code)
	{
		HttpStatusCodeInfo info = CODES.get(status_code);
		if (info != null) {
			return info;
		}
		switch (status_code / 100) {
			case 1:
				return new HttpStatusCodeInfo("Informational " + status_code, INFORMATIONAL,
					"An interim response: the server has received the request and goes on processing it.",
					"Interim responses are handled by the HTTP layer and do not end a transaction.",
					new String[] { "Protocol negotiation between client and server" },
					"No change is needed in the test case.", true, false);
			case 2:
				return new HttpStatusCodeInfo("Success " + status_code, SUCCESS,
					"The request was received, understood and accepted.",
					"The transaction succeeded; compare with the recorded code to make sure the same content was served.",
					new String[] { "Normal operation" },
					"No change is needed; accept the code if it differs from the recorded one.", true, false);
			case 3:
				return new HttpStatusCodeInfo("Redirection " + status_code, REDIRECTION,
					"Further action is needed: usually the client is sent to another URL.",
					"A redirect that differs from the recording often carries a dynamic location.",
					new String[] { "A dynamic value in the Location header", "A changed login flow" },
					"Compare the Location header with the recording and correlate any dynamic part of it.", false, true);
			case 4:
				return new HttpStatusCodeInfo("Client Error " + status_code, CLIENT_ERROR,
					"The server refused the request as sent by the client.",
					"The replayed request differs from what the server expects: usually a dynamic value sent as recorded.",
					new String[] { "An uncorrelated session id or token", "A stale recorded value" },
					"Find the dynamic values in the request and extract them from earlier responses.", false, true);
			case 5:
				return new HttpStatusCodeInfo("Server Error " + status_code, SERVER_ERROR,
					"The server failed to process a request it accepted.",
					"Either the request carries invalid data the server does not handle, or the server is overloaded.",
					new String[] { "Invalid request data", "Server overload or a failing back end" },
					"Check whether the error happens with one user (a test case problem) or only under load (a server problem).",
					false, false);
			default:
				return new HttpStatusCodeInfo("Unknown " + status_code, "Unknown",
					"Not a status code defined by HTTP.",
					"The server or a proxy sent a code outside the HTTP ranges.",
					new String[] { "A non-standard server or proxy" },
					"Look at the response content to see what the server meant.", false, false);
		}
	}

	private static void add(int code, String name, String category, String description, String implications,
	                        String[] causes, String fix, boolean accept, boolean correlation)
	{
		CODES.put(code, new HttpStatusCodeInfo(name, category, description, implications, causes, fix, accept,
		                                       correlation));
	}

	private static final String INFORMATIONAL = "Informational";
	private static final String SUCCESS = "Success";
	private static final String REDIRECTION = "Redirection";
	private static final String CLIENT_ERROR = "Client Error";
	private static final String SERVER_ERROR = "Server Error";

	private static final Map<Integer, HttpStatusCodeInfo> CODES = new HashMap<Integer, HttpStatusCodeInfo>();

	static {
		add(200, "OK", SUCCESS, "The request succeeded.",
			"The expected result for most transactions. A 200 can still hold an error page, so check the content.",
			new String[] { "Normal operation" },
			"No change is needed. If the page shows an error, add a content validator.", true, false);
		add(201, "Created", SUCCESS, "The request succeeded and created a resource.",
			"Normal for POST requests of REST APIs.",
			new String[] { "A resource was created" },
			"No change is needed; the id of the new resource may have to be extracted for later requests.", true, false);
		add(204, "No Content", SUCCESS, "The request succeeded and the response has no body.",
			"Normal for updates and deletions in APIs, and for tracking beacons.",
			new String[] { "Normal operation" },
			"No change is needed.", true, false);
		add(301, "Moved Permanently", REDIRECTION, "The resource has a new permanent URL, given in the Location header.",
			"Usually harmless, but each redirect adds a round trip to the page duration.",
			new String[] { "http to https or trailing-slash redirects", "A moved site" },
			"Accept the code, or record again against the new URL.", true, false);
		add(302, "Found", REDIRECTION, "The resource is temporarily at another URL, given in the Location header.",
			"Common after logins and form posts. A 302 to a login or error page means the session was not valid.",
			new String[] { "Post/redirect/get after a form submission", "Redirect to login because the session is missing",
			               "A dynamic value in the Location URL" },
			"Compare the Location with the recording; if it points to a login page, correlate the session cookie or token.",
			false, true);
		add(303, "See Other", REDIRECTION, "The client is sent to another URL with a GET.",
			"Normal after form posts; the Location may carry dynamic ids.",
			new String[] { "Post/redirect/get after a form submission" },
			"Correlate the dynamic parts of the Location URL if the next request uses them.", true, true);
		add(304, "Not Modified", REDIRECTION, "The cached copy of the resource is still valid; no body is sent.",
			"The recording was made with a warm browser cache; replays send the recorded If-Modified-Since or If-None-Match headers.",
			new String[] { "Conditional request headers recorded from the browser cache" },
			"Accept 304 and 200 alike, or record with an empty cache.", true, false);
		add(307, "Temporary Redirect", REDIRECTION, "The request is to be repeated, same method, at another URL.",
			"Like 302, but the method and body are kept.",
			new String[] { "Load balancer or authentication redirects" },
			"Compare the Location with the recording and correlate dynamic parts.", false, true);
		add(308, "Permanent Redirect", REDIRECTION, "The resource has a new permanent URL; the method and body are kept.",
			"Usually harmless: an extra round trip.",
			new String[] { "A moved site or API" },
			"Accept the code, or record again against the new URL.", true, false);
		add(400, "Bad Request", CLIENT_ERROR, "The server could not understand the request.",
			"The replayed request is malformed for the server: often a recorded token, a stale timestamp or a wrong Content-Length.",
			new String[] { "A recorded anti-forgery token or nonce", "A stale timestamp or signature", "A malformed JSON body" },
			"Correlate the dynamic fields of the request; check that body fields with datasources still make valid JSON or form data.",
			false, true);
		add(401, "Unauthorized", CLIENT_ERROR, "The request lacks valid authentication credentials.",
			"The virtual user is not signed in: the session or bearer token sent is the recorded one, which has expired.",
			new String[] { "A recorded bearer token in the Authorization header", "An uncorrelated session cookie",
			               "Credentials that differ per user" },
			"Extract the token from the login response and send it with an Authorization header datasource.", false, true);
		add(403, "Forbidden", CLIENT_ERROR, "The server understood the request but refuses it.",
			"Often a CSRF or anti-forgery check failing because a recorded token was sent.",
			new String[] { "A recorded CSRF token", "An uncorrelated session", "A web application firewall blocking the load" },
			"Extract the CSRF token from the page that issues it and send it in the form field or header.", false, true);
		add(404, "Not Found", CLIENT_ERROR, "The server has no resource at the URL.",
			"A URL with a dynamic part (id, version, hash) was sent as recorded, or the resource was removed.",
			new String[] { "A dynamic id or session in the URL path", "Versioned static resources renamed by a new build",
			               "A resource removed from the site" },
			"Correlate the dynamic part of the URL, or remove the transaction if the resource no longer exists.", false, true);
		add(405, "Method Not Allowed", CLIENT_ERROR, "The method is not supported by the resource.",
			"The URL now points to a different resource, usually because of a dynamic path part.",
			new String[] { "A changed URL", "A redirect replayed with the wrong method" },
			"Check the URL and method against the application.", false, false);
		add(408, "Request Timeout", CLIENT_ERROR, "The server timed out waiting for the request.",
			"The client was too slow to send the request: under load, a sign of network or load engine saturation.",
			new String[] { "Saturated load engines or network", "Long think time on a kept-alive connection" },
			"Check the load engines' CPU and bandwidth.", false, false);
		add(409, "Conflict", CLIENT_ERROR, "The request conflicts with the state of the resource.",
			"Virtual users share recorded data: they create or update the same record.",
			new String[] { "All virtual users using the same account or record", "A recorded version number" },
			"Give each virtual user its own data with a dataset.", false, false);
		add(413, "Payload Too Large", CLIENT_ERROR, "The request body is larger than the server accepts.",
			"A datasource makes the body larger than recorded.",
			new String[] { "A large uploaded file", "A datasource value much longer than recorded" },
			"Check the request body and its datasources.", false, false);
		add(415, "Unsupported Media Type", CLIENT_ERROR, "The server does not accept the body's Content-Type.",
			"The Content-Type header or the body encoding changed.",
			new String[] { "A missing or wrong Content-Type header" },
			"Compare the request headers with the recording.", false, false);
		add(422, "Unprocessable Content", CLIENT_ERROR, "The request was well formed but its data is invalid.",
			"Validation failed on the data sent: often a value that must be unique per user.",
			new String[] { "Duplicate usernames or emails", "A stale recorded value" },
			"Give each virtual user unique data with a dataset or a generated value.", false, true);
		add(429, "Too Many Requests", CLIENT_ERROR, "The client sent too many requests in a given time (rate limiting).",
			"The server or a CDN throttles the load test: results after this point do not show the application's capacity.",
			new String[] { "Rate limiting per IP or account", "A CDN or firewall protecting the site" },
			"Ask for the load engines' IPs to be allowed, or spread the users over more accounts.", false, false);
		add(500, "Internal Server Error", SERVER_ERROR, "The server failed while processing the request.",
			"With one user, the request carries data the application does not handle (often a stale recorded value); "
				+ "only under load, the application fails under stress.",
			new String[] { "An uncorrelated dynamic value", "An application bug", "Exhausted server resources under load" },
			"Replay with one user: if it fails, correlate the request's dynamic values; otherwise report the error with the load at which it began.",
			false, true);
		add(502, "Bad Gateway", SERVER_ERROR, "A proxy or load balancer got an invalid answer from the server behind it.",
			"The application servers behind the gateway are failing or restarting, usually under load.",
			new String[] { "Application server crashes or restarts", "Back end connection limits" },
			"Look at the application server logs and metrics at the time of the errors.", false, false);
		add(503, "Service Unavailable", SERVER_ERROR, "The server cannot handle the request now: overloaded or in maintenance.",
			"The capacity of the system was reached, or the site was down.",
			new String[] { "Overload", "Maintenance", "Rate limiting by a CDN" },
			"Find the user level at which the errors began: it bounds the capacity.", false, false);
		add(504, "Gateway Timeout", SERVER_ERROR, "A proxy or load balancer timed out waiting for the server behind it.",
			"The back end is too slow under the load: requests queue beyond the gateway's timeout.",
			new String[] { "Slow database queries under load", "Back end thread or connection pool exhaustion" },
			"Compare page durations and server metrics at the time of the errors.", false, false);
	}
}
