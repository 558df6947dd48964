package com.aldelix.net;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.parsing.HttpParsers;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds a collection of cookies used for a connection.
 */
public final class CookieJar implements Serializable {

  /**
   * Creates an empty CookieJar.
   */
  public CookieJar() {
  }

  /**
   * Initializes the CookieJar for use.
   */
  public void init() {
    _cookies.clear();
  }

  /**
   * Appends without any duplicate check.
   */
  public void add(Cookie c) {
    _cookies.add(c);
  }

  /**
   * @return the number of non-expired cookies in the jar.
   */
  public int size() {
    // Counts only non-expired cookies; getTotalCookies counts every stored cookie, expired ones
    // included.
    int size = 0;
    for (int i=0; i<_cookies.size(); i++) {
      Cookie c = _cookies.get(i);
      if (!c.isExpired()) {
        size++;
      }
    }
    return size;
  }

  public int getTotalCookies() {
    return _cookies.size();
  }

  public Cookie getCookie(int i) {
    return _cookies.get(i);
  }

  /**
   * Parses a received cookie header string. The string may start with
   * "Cookie:" or "cookie:".
   * @param header the header to parse.
   * @param domain the domain the response being parsed came from (may be null).
   */
  public void parseCookieHeader(String header, String domain) {
    // String.getBytes() uses the platform default charset, so all indices refer to those bytes.
    byte[] bytes = header.getBytes();
    parseCookieHeader(bytes, 0, bytes.length, domain);
  }
  
  /**
   * Parses a received cookie header byte array. The byte array may start with
   * "Cookie:" or "cookie:".
   * @param header the header bytes to parse.
   * @param start the starting index of the bytes to parse.
   * @param length the number of bytes to parse.
   * @param domain the domain the response being parsed came from (may be null).
   */
  public void parseCookieHeader(byte[] header, int start, int length, String domain) {
    byte[] domain_bts = null;
    if (domain != null) {
      domain_bts = domain.getBytes();
    }
    parseCookieHeader(header, start, length, domain_bts);
  }

  /**
   * Returns the index of the first space or ';' in [start, end), or end if there is none.
   */
  private static int findTerminator(byte[] header, int start, int end) {
    while (start < end && header[start] != SPACE_BYTE && header[start] != SEMICOLON_BYTE) {
      start++;
    }
    return start;
  }

  /**
   * Parses a received cookie header byte array. The byte array may start with
   * "Cookie:" or "cookie:".
   * @param header the header bytes to parse.
   * @param start the starting index of the bytes to parse.
   * @param length the number of bytes to parse.
   * @param domain the domain the response being parsed came from (may be null).
   */
  public void parseCookieHeader(byte[] header, int start, int length, byte[] domain) {
    // Any exception is caught and logged. Cookies stored before the failure stay in the jar, and
    // the rest of the header is dropped.
    try {
      // Debugging for cookies
      String debugCookies = System.getProperty("DebugCookies");
      if (debugCookies != null) {
        String headerStr = new String(header, start, length);
        String domainStr = domain != null ? new String(domain) : "null";
        System.err.println("[CookieJar@" + Integer.toHexString(System.identityHashCode(this)) + "] parseCookieHeader called with: " + headerStr + ", domain: " + domainStr);
      }

      if (_debug_parse_cookie) {
        Debug.log.out("CookieJar.parseCookieHeader(): " + new String(header, start, length));
      }
      int end = start+length;
      while ((header[end-1] == CR_BYTE || header[end-1] == LF_BYTE) && end > start) {
        end--;
      }
      int working_start = start;
      // Remove "Cookie:" or "cookie:" from beginning.
      if (ByteArrayUtils.startsWith(header, start, COOKIE1_BYTES) ||
          ByteArrayUtils.startsWith(header, start, COOKIE2_BYTES)) {
        // Only the exact spellings "Cookie:" and "cookie:" are skipped; any other casing is parsed
        // as part of a name.
        working_start = ByteArrayUtils.findChar(COLON_BYTE, header, start,
              end-start) + 1;
      }

      // Each pass consumes one name or name=value pair. Pairs are separated by ';'.
      while (working_start < end) {
        // There may be spaces before the cookie name.
        int start_name_index = working_start;
        while (header[start_name_index] == SPACE_BYTE) {
          start_name_index++;
        }
        // The search starts one byte after the name start, so a name is at least one byte long.
        int equals_index = ByteArrayUtils.findChar(EQUALS_BYTE, header,
              start_name_index+1, end-(start_name_index+1));
        int terminator_index;
        if (equals_index >= 0) {
          // Example: for "TEST; foo=bar" the '=' is at 9 and the terminator is the ';' at 4. The
          // padding check below hits ';', so TEST is stored as valueless and parsing resumes at 5.
          terminator_index = findTerminator(header, start_name_index+1, equals_index);
          // This check just makes sure that there are only white space between the
          // terminator and equals (unless the equals is inside the value).
          // Example: "TEST; foo=bar" (the only equals inside the value).
          for (int pad_idx=terminator_index; pad_idx<equals_index; pad_idx++) {
            // Only spaces may sit between the name's end and the '='. Otherwise the '=' belongs to
            // a later pair and this name is valueless.
            if (header[pad_idx] != SPACE_BYTE) {
              equals_index = -1;
              break;
            }
          }
        }
        else {
          // No '=' found; the rest of the header is the name.
          terminator_index = end;
        }

        // There can be multiple cookies on a line.
        if (equals_index < 0) {
          // Value start is the terminator index with length 0, never -1, so storeCookie does not
          // give this cookie a null value. Request-side cookies are always appended and never
          // merged with existing ones.
          storeCookie(header, start_name_index, terminator_index-start_name_index,
              terminator_index, 0, -1, -1, -1, -1, -1, -1, domain, false, true);
          working_start = terminator_index + 1;
          continue;
        }
        int start_value_index = equals_index+1;
        while (start_value_index < end && header[start_value_index] == SPACE_BYTE) {
          start_value_index++;
        }
        // Find where the cookie value ends.
        int value_length = 0;
        int end_value_index = ByteArrayUtils.findChar(SEMICOLON_BYTE, header,
            start_value_index, end-start_value_index);
        // Input ending right after '=' gives a null value and ends the loop.
        if (start_value_index >= end) {
          // The value is empty.
          start_value_index = -1;
          working_start = end;
        }
        else if (header[start_value_index] == SEMICOLON_BYTE) {
          // If the value starts with a ';', then this cookie is empty-valued
          // and doesn't name itself.
          start_value_index = -1;
          // For "a=;b=c" the value is null and parsing resumes just past that ';'.
          working_start = end_value_index+1;
        }
        else {
          // The cookie has a value. Keep looking for
          // other cookies on the same line.
          if (end_value_index == -1) {
            value_length = end-start_value_index;
          }
          else {
            value_length = end_value_index-start_value_index;
          }
          // There can be space at the end of the value.
          while (start_value_index+value_length < end && header[start_value_index+value_length] == SPACE_BYTE) {
            value_length--;
          }
          // Example: "a=xy; b=z" gives value start 2 and length 2, so parsing resumes at 5 (the
          // space), which the name scan then skips.
          working_start = start_value_index + value_length + 1;
        }
        // Valueless cookies have a null value, and are expired (are blank
        // values on a
        //  Cookie line perhaps?).
        storeCookie(header, start_name_index, terminator_index-start_name_index,
            start_value_index, value_length,
            -1, -1, -1, -1, -1, -1, domain, false, true);
      }
    }
    catch (Exception e) {
      Debug.log.out("CookieJar.parseCookieHeader() - unable to parse cookie header: '" + new String(header, start, length) + "', domain=" + (domain != null ? new String(domain) : "null"), e);
    }
  }

  /**
   * Parses one or more cookies from a "Set-Cookie: NAME=VALUE; ..." header.
   * @param header the html header containing 1 or more "Set-Cookie" header
   * lines.
   * @param domain the domain the response being parsed came from (may be null).
   */
  public void parseSetCookieHeader(String header, String domain) {
    byte[] cookie_header = header.getBytes();
    byte[] domain_bts = null;
    if (domain != null) {
      domain_bts = domain.getBytes();
    }
    parseSetCookieHeader(cookie_header, 0, cookie_header.length, domain_bts);
  }
  
  /**
   * Parses one or more cookies from a "Set-Cookie: NAME=VALUE; ..." header.
   * @param header the html header containing 1 or more "Set-Cookie" header
   * lines.
   * @param start the starting index of the bytes to parse.
   * @param length the number of bytes to parse.
   * @param domain the domain the response being parsed came from (may be null).
   */
  public void parseSetCookieHeader(byte[] header, int start, int length, byte[] domain) {
    try {
      if (_debug_parse_cookie) {
        Debug.log.out("CookieJar.parseSetCookieHeader(): " + new String(header, start, length));
      }

      int end = start + length;
      int start_index = start;
      while ((header[end-1] == CR_BYTE || header[end-1] == LF_BYTE) &&
          end > start) {
        end--;
      }

      boolean parse_another_cookie;

      do {
        parse_another_cookie = false;
        if (start_index > end) {
          return;
        }
        // There may be spaces before the cookie name.
        int start_name_index = start_index;

        // Only these three spellings of the prefix are stripped.
        if (ByteArrayUtils.startsWith(header, start_index, SET_COOKIE1_BYTES) ||
            ByteArrayUtils.startsWith(header, start_index, SET_COOKIE2_BYTES) ||
            ByteArrayUtils.startsWith(header, start_index, SET_COOKIE3_BYTES)) {
          start_name_index = ByteArrayUtils.findChar(COLON_BYTE, header, start_index, end-start_index) + 1;
        }

        while (header[start_name_index] == SPACE_BYTE) {
          start_name_index++;
        }

        int equals_index = ByteArrayUtils.findChar(EQUALS_BYTE, header,
              start_name_index+1, end - (start_name_index+1));
        int semicolon_index = ByteArrayUtils.findChar(SEMICOLON_BYTE, header,
              start_name_index+1, end - (start_name_index+1));
        // The name ends at the first '=' or ';', whichever comes first. If one is missing its
        // index is -1, so min() would be -1 and the other index is used instead. Examples: "a=b;
        // c" gives 1, "a; x=y" gives 1, "a=b" gives 1.
        int name_length = Math.min(equals_index, semicolon_index);
        // Special case.
        if (name_length < 0) {
          name_length = equals_index;
        }
        if (name_length < 0) {
          name_length = semicolon_index;
        }

        // Converts the end index into a length relative to the name start.
        name_length -= start_name_index;
        // There can be space before the '='.
        while (header[start_name_index+name_length-1] == SPACE_BYTE) {
          name_length--;
        }

        int start_value_index = equals_index + 1;
        // There can be space after the '='.
        while (header[start_value_index] == SPACE_BYTE) {
          start_value_index++;
        }

        // Find where the cookie value ends.
        int working_index;
        int value_length = 0;

        // In this case, the value is empty.
        if (semicolon_index >= 0 && semicolon_index < equals_index) {
          working_index = start_value_index;
          start_value_index = -1;
        }
        else {
          int end_value_index = ByteArrayUtils.findChar(SEMICOLON_BYTE, header, start_value_index, end - start_value_index);
          // Without a ';' the value runs to the end and there are no attributes, so working_index
          // is -1.
          if (end_value_index == -1) {
            value_length = end-start_value_index;
            working_index = -1;
          }
          else {
            value_length = end_value_index - start_value_index;
            working_index = end_value_index;
          }

          // values can have space at the end too.
          while (start_value_index+value_length < header.length &&
              header[start_value_index+value_length] == SPACE_BYTE) {
            value_length--;
          }
        }

        int start_path_index = -1;
        int path_length = -1;
        int start_domain_index = -1;
        int domain_length = -1;
        int start_expires_index = -1;
        int expires_length = -1;
        boolean secure = false;

        // Post-increment: the old index is tested, then steps past the ';'. Attributes are scanned
        // only when a ';' followed the value.
        if (working_index++ >= 0) {
          while (working_index < end) {
            while (header[working_index] == SPACE_BYTE) {
              working_index++;
            }

            int value_end_index = ByteArrayUtils.findChar(SEMICOLON_BYTE, header, working_index, end-working_index);
            if (value_end_index < 0) {
              value_end_index = end;
            }
            int comma_index = ByteArrayUtils.findChar(COMMA_BYTE, header, working_index, end-working_index);
            if (comma_index < 0) {
              comma_index = end;
            }

            // Path
            if (start_path_index == -1) {
              if (ByteArrayUtils.startsWith(header, working_index, PATH_BYTES1) ||
                  ByteArrayUtils.startsWith(header, working_index, PATH_BYTES2) ||
                  ByteArrayUtils.startsWith(header, working_index, PATH_BYTES3)) {
                start_path_index = ByteArrayUtils.findChar(EQUALS_BYTE, header, working_index, end-start_index) + 1;
                // technically, the path can only be terminated by a comma.
                if (comma_index < value_end_index) {
                  path_length = comma_index - start_path_index;
                  start_index = comma_index + 1;
                  parse_another_cookie = true;
                  break;
                }
                path_length = value_end_index - start_path_index;
              }
            }

            // Domain
            if (start_domain_index == -1) {
              if (ByteArrayUtils.startsWith(header, working_index, DOMAIN_BYTES1) ||
                  ByteArrayUtils.startsWith(header, working_index, DOMAIN_BYTES2) ||
                  ByteArrayUtils.startsWith(header, working_index, DOMAIN_BYTES3)) {
                start_domain_index = ByteArrayUtils.findChar(EQUALS_BYTE, header, working_index, end-working_index) + 1;
                // Technically, the domain can only be terminated by a comma, if
                // the comma is not reached, the cookie could have had a
                // semicolon in the header.
                while (start_domain_index < Math.min(comma_index, value_end_index) && 
										(header[start_domain_index] == SPACE_BYTE || 
											header[start_domain_index] == '.')) {
                  start_domain_index++;
                }

                if (comma_index < value_end_index) {
                  domain_length = comma_index - start_domain_index;
                  start_index = comma_index + 1;
                  parse_another_cookie = true;
                  break;
                }
                domain_length = value_end_index - start_domain_index;
              }
            }
            // Other stuff we should handle.. expires, ...
            if (start_expires_index == -1) {
              if (ByteArrayUtils.startsWith(header, working_index, EXPIRES_BYTES1) ||
                  ByteArrayUtils.startsWith(header, working_index, EXPIRES_BYTES2) ||
                  ByteArrayUtils.startsWith(header, working_index, EXPIRES_BYTES3)) {
                start_expires_index = ByteArrayUtils.findChar(EQUALS_BYTE, header, working_index, end-working_index) + 1;
                // Commas are not checked here, so a date containing a comma stays whole up to the
                // next ';'.
                expires_length = value_end_index - start_expires_index;
              }
            }
            if (!secure) {
              // A prefix match at the start of the attribute, so the flag is set once and stays
              // set.
              if (ByteArrayUtils.startsWith(header, working_index, SECURE_BYTES1) ||
                  ByteArrayUtils.startsWith(header, working_index, SECURE_BYTES2) ||
                  ByteArrayUtils.startsWith(header, working_index, SECURE_BYTES3)) {
                secure = true;
              }
            }

            // Moves on to the attribute after the ';'.
            working_index = value_end_index + 1;
          }
        }

        // Stored when no response host is known, there is no Domain attribute, it is empty, or it
        // matches the host; otherwise the cookie is dropped. Passing false merges it with an
        // existing matching cookie.
        if (domain == null || start_domain_index < 0 || domain_length <= 0 ||
            domainMatchesHost(domain, header, start_domain_index, domain_length)) {
          storeCookie(header, start_name_index, name_length,
              start_value_index, value_length,
              start_path_index, path_length,
              start_domain_index, domain_length,
              start_expires_index, expires_length,
              domain, secure, false);
        }
        else if (_debug_parse_cookie) {
          Debug.log.out("CookieJar.parseSetCookieHeader() - ignoring cookie with domain (" + new String(header, start_domain_index, domain_length) + ") not matching host (" + new String(domain) + ")");
        }
      } while (parse_another_cookie);
    }
    catch (Exception e) {
      if (domain == null) { 
				Debug.log.out("CookieJar.parseSetCookieHeader() - unable to parse set-cookie header: '" + new String(header, start, length), e);
      }
			else {
        Debug.log.out("CookieJar.parseSetCookieHeader() - unable to parse set-cookie header: '" + new String(header, start, length) + "', domain=" + new String(domain), e);
      }
    }
  }

  /**
   * Returns true if the host equals the domain attribute or is a subdomain of it.
   */
  private static boolean domainMatchesHost(byte[] host, byte[] source, int domain_start, int domain_length) {
    while (domain_length > 0 && source[domain_start + domain_length - 1] == SPACE_BYTE) {
      domain_length--;
    }
    // A domain made only of spaces matches every host.
    if (domain_length <= 0) {
      return true;
    }
    if (domain_length > host.length) {
      return false;
    }
    int subdomstart = host.length - domain_length;
    if (subdomstart > 0 && host[subdomstart - 1] != '.') {
      return false;
    }
    return ByteArrayUtils.regionMatchesIgnoreCase(source, domain_start, host, subdomstart, domain_length);
  }

  /**
   * Finds and returns an existing Cookie in this Cookie Jar that matches the
   * provided cookie header parameters.
   */
  private Cookie findCookieToUpdate(byte[] source,
      int name_start, int name_length, int path_start, int path_length,
      byte[] domain, int domain_start, int domain_length, boolean hasvalue) {
    for (int i=0; i<_cookies.size(); i++) {
      Cookie cookie = _cookies.get(i);

      // A match needs the same name and the same presence of a value (the XOR). A valued cookie
      // never updates a valueless one of the same name, or the reverse.
      if (!ByteArrayUtils.equalsSubarray(source, name_start, name_length, cookie._name) ||
        ((cookie._value != null) ^ hasvalue)) {
        continue;
      }

      byte[] cookie_path;
      // A missing or empty path compares as "/", the same default storeCookie stores, so both
      // sides agree.
      if (path_start == -1 || path_length == 0) {
        cookie_path = SLASH_BYTES;
      }
      else {
        cookie_path = null;
      }

      if (cookie_path == null ? !ByteArrayUtils.equalsSubarray(source, path_start, path_length, cookie._path) : !ByteArrayUtils.equals(cookie._path, cookie_path)) {
        continue;
      }

      byte[] cookie_domain = cookie._domain;
      
      // With no Domain attribute, the stored domain must equal the response host bytes that
      // storeCookie would have used as the default.
      if (domain_start < 0 || domain_length <= 0) {
        if (!ByteArrayUtils.equals(cookie_domain, domain)) {
          continue;
        }
      }
      else {
        if (!ByteArrayUtils.equalsSubarray(source, domain_start, domain_length, cookie_domain)) {
          continue;
        }
      }
      return cookie;
    }
    return null;
  }

  /**
   * Adds a cookie to the internal cookie set, or updates an existing one.
   * @param ignore_duplicates if false, the cookie jar checks if a
   * cookie with the given name, path, domain and presence of a value
   * already exists, and if so, updates that object instead of creating
   * a new one.
   */
  private void storeCookie(byte[] source,
      int name_start, int name_length, int value_start, int value_length,
      int path_start, int path_length,
      int domain_start, int domain_length, int expires_start, int expires_length, byte[] domain,
      boolean secure, boolean ignore_duplicates
      ) throws Exception {
    String debugCookies = System.getProperty("DebugCookies");
    if (debugCookies != null) {
      String cookieName = new String(source, name_start, name_length);
      String cookieValue = value_start >= 0 ? new String(source, value_start, value_length) : "null";
      String cookieDomain = domain != null ? new String(domain) : "null";
      if (domain_start >= 0 && domain_length > 0) {
        cookieDomain = new String(source, domain_start, domain_length);
      }
      String cookiePath = path_start >= 0 ? new String(source, path_start, path_length) : "/";
      System.err.println("[CookieJar] storeCookie: name=" + cookieName + 
        ", value=" + cookieValue + 
        ", domain=" + cookieDomain + 
        ", path=" + cookiePath + 
        ", secure=" + secure);
    }
    
    Cookie cookie = null;
    if (!ignore_duplicates) {
      cookie = findCookieToUpdate(source, name_start, name_length, path_start, path_length, domain, domain_start, domain_length, value_start >= 0);
    }

    ParseException failure = null;
    boolean new_cookie = false;
    if (cookie == null) {
      cookie = new Cookie();
      new_cookie = true;
      cookie._name = ByteArrayUtils.getSubArray(source, name_start, name_length);
      if (path_start == -1 || path_length == 0) {
        cookie._path = SLASH_BYTES;
      }
      else {
        cookie._path = ByteArrayUtils.getSubArray(source, path_start, path_length);
      }
      if (domain_start >= 0 && domain_length > 0) {
        cookie._domain = ByteArrayUtils.copy(source, domain_start, domain_length);
      }
      else {
        // Uses the caller's domain array itself as the cookie domain.
        cookie._domain = domain;
      }
      // New cookies go to the end, and that order is the order writeCookieHeader emits them in.
      _cookies.add(cookie);
      if (System.getProperty("DebugCookies") != null) {
        System.err.println("[CookieJar] After adding cookie, total cookies = " + _cookies.size());
      }
    }
    // A cookie without Expires gets -1 even when an existing cookie is being updated, so an update
    // drops any earlier expiration.
    if (expires_start == -1) {
      cookie._expiration = -1;
    }
    else {
      try {
        cookie._expiration = HttpParsers.parseDate(new String(source, expires_start, expires_length)).getTime();
      }
      catch (ParseException pe) {
        failure = pe;
      }
    }

    if (System.getProperty("DebugCookies") != null) {
      System.err.println("[CookieJar] Updating existing cookie: " + new String(cookie._name) + ", total cookies = " + _cookies.size());
    }
    // Value and secure flag are always overwritten, so an update replaces them entirely.
    cookie.setSecure(secure);
    if (value_start == -1) {
      cookie._value = null;
    }
    else {
      cookie._value = ByteArrayUtils.getSubArray(source, value_start, value_length);
    }

    // An unparsable Expires still leaves the cookie stored and updated. A valueless cookie gets
    // expiration -1; a valued one gets now plus 3600000 ms (one hour). The thrown exception
    // reaches the caller's catch-all, so any cookies later in the same header are not parsed.
    if (failure != null) {
      // For cookies with values, this is JUST in case.
      String msg;
      if (cookie._value == null) {
        cookie._expiration = -1;
        msg = "Could not parse expiration date, assuming expired";
      }
      else {
        cookie._expiration = System.currentTimeMillis() + 3600000L; // can't see the cookie, give it 1 more hour
        msg = "Could not parse expiration date, will expire in 1 hour";
      }
      throw new CookieParseException(msg, failure);
    }

    if (_debug_parse_cookie) {
      if (new_cookie) {
        Debug.log.out("CookieJar created cookie: " + cookie);
      }
      else {
        Debug.log.out("CookieJar modified cookie: " + cookie);
      }
    }
  }

  /**
   * Given the specified server and cookie, indicates whether the cookie is
   * valid.
   */
  public boolean validCookie(Cookie cookie, String hostname,
      String path, boolean is_secure_txn) {
    // A plain byte-prefix test on the request path. The checks run in this order: path, domain,
    // expiry, secure.
    if (!ByteArrayUtils.startsWith(path, cookie._path)) {
      if (_debug_validate_cookie) {
        Debug.log.out("CookieJar.validCookie() - request path (" + path + ") does not start with cookie path (" + new String(cookie._path) + ")");
      }
      return false;
    }
    if (!isValidDomain(cookie, hostname)) {
      if (_debug_validate_cookie) {
        Debug.log.out("CookieJar.validCookie() - request hostname (" + hostname + ") does not end with cookie domain (" + new String(cookie._domain) + ")");
      }
      return false;
    }
    if (cookie.isExpired()) {
      if (_debug_validate_cookie) {
        Debug.log.out("CookieJar.validCookie() - cookie is expired: " + DateUtil.toDateTimeString(new Date(cookie.getExpiration())));
      }
      return false;
    }
    // A secure cookie is only sent on a secure transaction; any cookie may be sent on one.
    if (!is_secure_txn) {
      return !cookie.isSecure();
    }
    return true;
  }
  
  public boolean isValidDomain(Cookie cookie, String hostname) {
    return isValidDomain(cookie, hostname.getBytes());
  }

	/**
	 Returns true if hostname's domain matches cookie's domain.
	 */
  public boolean isValidDomain(Cookie cookie, byte[] hostname) {
    // A cookie without a domain is never valid for any host.
    if (cookie._domain == null) {
      return false;
    }
    byte[] cookdomain = cookie._domain;
    if (cookdomain.length > hostname.length) {
      return false;
    }
		int subdomstart = (hostname.length - cookdomain.length);
    if (subdomstart < 0) {
      return false;
    }
		// Domain names must have complete prefixes between '.'s
		if (subdomstart > 0) {
			if (hostname[subdomstart-1] != '.') {
				return false;
			}
		}
		return ByteArrayUtils.regionMatchesIgnoreCase(cookdomain, 0, hostname, subdomstart, cookdomain.length);
  }

  /**
   * Writes all valid cookies in HTTP header format to the specified buffer.
   * @param buffer the buffer to write all cookie data to.
   * @param prefix_data (optional) Data to write to the buffer only if there is
   * a cookie found.
   * @param prefix_start (optional) start of the prefix.
   * @param prefix_length (optional) length of the prefix.
   * @param hostname the hostname the document is requesting.
   * @param path the path of the requested document.
   * @param is_secure a flag indicating if the the document request uses SSL.
   *
   * @return whether or not any cookie was actually written to the buffer.
   */
  public boolean writeCookieHeader(ByteArrayBuffer buffer, byte[] prefix_data,
      int prefix_start, int prefix_length, String hostname, String path, boolean is_secure) {
    // Debugging for cookies
    String debugCookies = System.getProperty("DebugCookies");
    if (debugCookies != null) {
      System.err.println("[CookieJar@" + Integer.toHexString(System.identityHashCode(this)) + "] writeCookieHeader called for hostname=" + hostname + ", path=" + path + ", secure=" + is_secure + ", total cookies=" + _cookies.size());
    }
    
    boolean cookie_written = false;
    boolean first_cookie = true;
    for (int i=0; i<_cookies.size(); i++) {
      Cookie cookie = _cookies.get(i);
      if (validCookie(cookie, hostname, path, is_secure)) {
        // Debugging for cookies
        if (System.getProperty("DebugCookies") != null) {
          String cookieValue = cookie._value != null ? new String(cookie._value) : "";
          System.err.println("[CookieJar] Writing cookie: " + new String(cookie._name) + "=" + cookieValue + ", domain=" + new String(cookie._domain));
        }
        
				// The prefix goes out only before the first valid cookie, with "; " between later
				// ones. If no cookie is valid, the buffer is left untouched and false is returned.
				if (first_cookie) {
					buffer.addBytes(prefix_data, prefix_start, prefix_length);
					first_cookie = false;
				}
				else {
					buffer.addByte(SEMICOLON_BYTE);
					buffer.addByte(SPACE_BYTE);
				}
        cookie.write(buffer);
        cookie_written = true;
      }
      else if (System.getProperty("DebugCookies") != null) {
        System.err.println("[CookieJar] Cookie not valid for request: " + new String(cookie._name) + ", cookie domain=" + new String(cookie._domain) + ", request hostname=" + hostname);
      }
    }
    return cookie_written;
  }

  /**
   * Clears the specified cookie's value and expiration.
   */
  public void clear(Cookie cookie) {
    // The cookie stays in the jar; only its value and expiration are reset.
    cookie._expiration = -1;
    cookie._value = null;
  }

  /**
   * Finds the cookie in memory that matches the desired cookie.
   * @return null if the desired cookie is not found.
   */
  public Cookie find(Cookie search) {
    for (int i=0; i<_cookies.size(); i++) {
      Cookie cookie = _cookies.get(i);
      // Matching is decided by Cookie.equals, not by identity.
      if (cookie.equals(search)) {
        return cookie;
      }
    }
    return null;
  }

  /**
   * Finds the first cookie by the specified name.
   * @return null if the desired cookie is not found.
   */
  public Cookie find(String name) {
    for (int i=0; i<_cookies.size(); i++) {
      Cookie cookie = _cookies.get(i);
      if (ByteArrayUtils.equals(cookie._name, name)) {
        return cookie;
      }
    }
    return null;
  }

	/**
	 * Finds the first cookie by the specified name.
	 * @return null if the desired cookie is not found.
    */
  public Cookie findCookieByName(byte[] name) {
    for (int i=0; i<_cookies.size(); i++) {
      Cookie cookie = _cookies.get(i);
      if (ByteArrayUtils.equals(cookie._name, name)) {
        return cookie;
      }
    }
    return null;
  }

  /**
   * Convenience method to return the value of the first matching cookie
   * name.
   * @return null if the desired cookie is not found.
   */
  public byte[] peekValue(byte[] name) {
    for (int i=0; i<_cookies.size(); i++) {
      Cookie cookie = _cookies.get(i);
      if (ByteArrayUtils.equals(cookie._name, name)) {
        // Returns the stored array of the first cookie with that name, whatever its expiry or
        // domain. Null means either no such cookie or a valueless one.
        return cookie._value;
      }
    }
    return null;
  }

  /**
   * @return true if the specified object is another Cookie Jar containing
   * exactly the same cookies.
   */
  public boolean equals(Object o) {
    if (!(o instanceof CookieJar)) {
      return false;
    }
    CookieJar jar = (CookieJar)o;
    // Compares only non-expired counts, then requires every stored cookie of this jar to be found
    // in the other.
    if (size() != jar.size()) {
      return false;
    }
    for (int i=0; i<_cookies.size(); i++) {
      Cookie c = _cookies.get(i);
      if (jar.find(c) == null) {
        return false;
      }
    }
    return true;
  }
  
  public int hashCode() {
    Debug.log.out("Bad hash code implementation.", new UnsupportedOperationException());
    return super.hashCode();
  }

  /**
   * @return the Cookie Jar in a nicely formatted form.
   */
  public String toString() {
    int size = _cookies.size();
    StringBuilder buffer = new StringBuilder();
    buffer.append(size);
    buffer.append(" cookies:\n");
    for (int i=0; i<size; i++){
      buffer.append("  ");
      buffer.append(_cookies.get(i));
      buffer.append('\n');
    }
    return buffer.toString();
  }

  /**
   * @return a deep clone of this Cookie Jar.
   */
  public CookieJar deepClone() {
    CookieJar clone = new CookieJar();
    for (int i=0; i<_cookies.size(); i++) {
      Cookie c = _cookies.get(i);
      // Each stored cookie's clone() result goes into the new jar, keeping the order.
      clone.add(c.clone());
    }
    return clone;
  }

  private final ArrayList<Cookie> _cookies = new ArrayList<Cookie>(5);
  public static final String SET_COOKIE1 = "Set-Cookie:";
  public static final String SET_COOKIE2 = "Set-cookie:";
  public static final String SET_COOKIE3 = "set-cookie:";
  public static final byte[] SET_COOKIE1_BYTES = SET_COOKIE1.getBytes();
  public static final byte[] SET_COOKIE2_BYTES = SET_COOKIE2.getBytes();
  public static final byte[] SET_COOKIE3_BYTES = SET_COOKIE3.getBytes();
  public static final String COOKIE1 = "Cookie:";
  public static final String COOKIE2 = "cookie:";
  public static final byte[] COOKIE1_BYTES = COOKIE1.getBytes();
  public static final byte[] COOKIE2_BYTES = COOKIE2.getBytes();
  public static final byte CR_BYTE = '\r';
  public static final byte LF_BYTE = '\n';
  public static final byte SLASH_BYTE = '/';
  public static final byte SPACE_BYTE = ' ';
  public static final byte COLON_BYTE   = ':';
  public static final byte EQUALS_BYTE  = '=';
  public static final byte SEMICOLON_BYTE = ';';
  public static final byte COMMA_BYTE = ',';
  public static final String SLASH = "/";
  public static final byte[] SLASH_BYTES = SLASH.getBytes();
  public static final byte[] PATH_BYTES1 = "path".getBytes();
  public static final byte[] PATH_BYTES2 = "Path".getBytes();
  public static final byte[] PATH_BYTES3 = "PATH".getBytes();
  public static final byte[] DOMAIN_BYTES1 = "domain".getBytes();
  public static final byte[] DOMAIN_BYTES2 = "Domain".getBytes();
  public static final byte[] DOMAIN_BYTES3 = "DOMAIN".getBytes();
  public static final byte[] EXPIRES_BYTES1 = "expires".getBytes();
  public static final byte[] EXPIRES_BYTES2 = "Expires".getBytes();
  public static final byte[] EXPIRES_BYTES3 = "EXPIRES".getBytes();
  private static final byte[] SECURE_BYTES1 = "secure".getBytes();
  private static final byte[] SECURE_BYTES2 = "Secure".getBytes();
  private static final byte[] SECURE_BYTES3 = "SECURE".getBytes();
  public static final byte[] CRLF_BYTES = new byte[] { CR_BYTE, LF_BYTE };
  /**
   * Read once when the class is loaded; changing the debug setting later has no effect unless this
   * field is assigned.
   */
  public static boolean _debug_parse_cookie    = DebugProperties.getDebugState("CookieJar.parse_cookie");
  public static boolean _debug_validate_cookie = DebugProperties.getDebugState("CookieJar.validate_cookie");
  static final long serialVersionUID = 2706586396603732904L;
}
