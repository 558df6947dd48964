package com.dalvinia.net.http.naming;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives the title extractor in use.  A web page is titled by the <code>&lt;title&gt;</code> of
 * its HTML content; any other transaction, or a page without a title, by the path of its URL.
 */
public final class HttpTitleExtractors {
    private HttpTitleExtractors() {
    }

    public static HttpTitleExtractor getTitleExtractor() {
        return EXTRACTOR;
    }

    private static String extractHtmlTitle(HttpResponse response) {
        HeaderSet headers = response.getHeaders();
        String content_type = headers == null ? null : headers.getHeaderValueByID(HeaderID.CONTENT_TYPE);
        if (content_type == null || !content_type.toLowerCase().contains("html")) {
            return null;
        }
        String content;
        try {
            content = response.getTextContent();
        }
        catch (Exception ex) {
            Debug.log.out("HttpTitleExtractors.extractHtmlTitle() - content not readable: " + ex);
            return null;
        }
        if (content == null) {
            return null;
        }
        Matcher matcher = TITLE_PATTERN.matcher(content);
        if (!matcher.find()) {
            return null;
        }
        String title = decodeEntities(matcher.group(1).replaceAll("\\s+", " ").trim());
        return title.isEmpty() ? null : title;
    }

    private static String decodeEntities(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    private static String extractPath(HttpRequest request) {
        if (request == null || request.getRequestLine() == null) {
            return "";
        }
        String path = request.getRequestLine().getUrl().getPath();
        return path == null ? "" : path;
    }

    private static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>(.*?)</title\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final HttpTitleExtractor EXTRACTOR = new HttpTitleExtractor(){

        @Override
        public String extractTitle(HttpTransaction txn, boolean is_web_page) {
            if (is_web_page && txn.getResponse() != null) {
                String title = HttpTitleExtractors.extractHtmlTitle(txn.getResponse());
                if (title != null) {
                    return title;
                }
            }
            return HttpTitleExtractors.extractPath(txn.getRequest());
        }
    };
}
