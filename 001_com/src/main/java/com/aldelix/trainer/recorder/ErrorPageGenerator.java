package com.aldelix.trainer.recorder;

import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.parsing.ParsingException;

import java.nio.charset.StandardCharsets;

/**
 * Makes the page the recording proxy shows the browser when a request could not be passed on
 * to its server: it says what went wrong.
 */
public class ErrorPageGenerator
{
	private ErrorPageGenerator()
	{
	}

	/**
	 * @return a "502 Bad Gateway" page describing the error
	 */
	public static HttpResponse generateResponsePage(Error error)
	{
		return generateResponsePage(error, 502);
	}

	/**
	 * @param status the status code of the page, e.g. 400 for a request the proxy could not read
	 * @return a page with the status code, describing the error
	 */
	public static HttpResponse generateResponsePage(Error error, int status)
	{
		String reason = status == 400 ? "Bad Request" : "Bad Gateway";
		String description = error == null ? "" : escape(error.getDescription());
		String details = error == null || error.getLongDescription() == null ? "" : escape(error.getLongDescription());
		String html = "<html><head><title>" + TextFactory.getText("ErrorPageGenerator.recorder_could_not_complete_the_request") + "</title></head>\n"
			+ "<body><h1>" + TextFactory.getText("ErrorPageGenerator.recorder_could_not_complete_the_request") + "</h1>\n"
			+ "<p>" + description + "</p>\n"
			+ (details.isEmpty() ? "" : "<pre>" + details + "</pre>\n")
			+ "</body></html>\n";
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		byte[] head = ("HTTP/1.1 " + status + " " + reason + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		byte[] headers = ("Content-Type: text/html; charset=UTF-8\r\nContent-Length: " + body.length
		                  + "\r\nCache-Control: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
		try
		{
			return new HttpResponse(new StatusLine(head, 0, head.length), new HeaderSet(headers, 0, headers.length),
			                        new MessageBody(body, 0, body.length));
		}
		catch (ParsingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
