package com.dalvinia.net.http.parsing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsers for the values found in HTTP headers.
 */
public final class HttpParsers {
    private HttpParsers() {
    }

    /**
     * Parses an HTTP date, in any of the forms HTTP allows (RFC 1123, RFC 850, ANSI C asctime())
     * or the form of Netscape cookies ("Wdy, DD-Mon-YYYY HH:MM:SS GMT").
     * @param text the date
     * @return the date
     * @throws ParseException if the text is in none of these forms
     */
    public static Date parseDate(String text) throws ParseException {
        String date = text.trim();
        if (date.length() > 1 && date.charAt(0) == '"' && date.charAt(date.length() - 1) == '"') {
            date = date.substring(1, date.length() - 1);
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(GMT);
            format.setLenient(false);
            try {
                return format.parse(date);
            }
            catch (ParseException ex) {
                // try the next form
            }
        }
        throw new ParseException("not an HTTP date: " + text, 0);
    }

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    private static final String[] DATE_PATTERNS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEE, dd-MMM-yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy",
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yy HH:mm:ss zzz"
    };
}
