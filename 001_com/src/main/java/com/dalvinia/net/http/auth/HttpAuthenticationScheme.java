/*
 * Base class for HTTP authentication schemes and registry of the four built-in ones. Each scheme
 * stores its name as text and bytes. Subclasses supply follow-up checks, state factories and
 * identity extraction. The base class checks that an identity has every field the scheme requires.
 * The static lookups scan the fixed SCHEMES array in order.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.auth.basic.BasicAuthenticationScheme;
import com.dalvinia.net.http.auth.ntlm.NtlmAuthenticationScheme;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.EnumSet;

public abstract class HttpAuthenticationScheme 
{
  protected HttpAuthenticationScheme(String name)
  {
    _name = name;
    _name_bts = name.getBytes();
  }
  
  public final String getName()
  {
    return _name;
  }
  
  final byte[] peekNameBytes()
  {
    return _name_bts;
  }
  
  /**
   * Builds "header: scheme " once per authentication type and caches it under the instance lock.
   * Each caller gets a read-only view, so its position and limit moves do not affect the cached
   * buffer.
   */
  public final ByteBuffer getRequestHeaderNameAndPrefix(HttpAuthenticationType type)
  {
    ByteBuffer baseval;
    synchronized (this) {
      baseval = _header_prefixes.get(type);
      if (baseval == null) {
        byte[] headername = type.request_header.getBytes();
        // For Basic, the capacity is the header name length, plus 2 for colon and space, 5 for the
        // name and 1 for the trailing space. The flip call readies the buffer for reading from
        // offset 0.
        baseval = ByteBuffer.allocate(headername.length + 2 + _name_bts.length + 1);
        baseval.put(headername);
        baseval.put((byte) ':');
        baseval.put((byte) ' ');
        baseval.put(_name_bts);
        baseval.put((byte) ' ');
        baseval.flip();
        _header_prefixes.put(type, baseval);
      }
    }
    return baseval.asReadOnlyBuffer();
  }
  
  public abstract boolean isRequestValidFollowupTo
    (ByteBuffer requesttoken, ByteBuffer responsetoken);
  
  public abstract AuthenticationStateFactory createStateFactory
    (Identity id)
    throws OutOfDataError;
  
  public abstract FixedIdentity extractIdentity(ByteBuffer token);
  
  public EnumSet<IdentityField> getRequiredFields()
  {
    return EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD);
  }
  
  /**
   * Returns false at the first required field with no source.
   */
  public boolean validateIdentity(Identity id)
  {
    for (IdentityField field : getRequiredFields()) {
      if (field.getSource(id) == null) {
        return false;
      }
    }
    return true;
  }

  protected final String _name;
  private final byte[] _name_bts;
  private final EnumMap<HttpAuthenticationType, ByteBuffer> _header_prefixes
    = new EnumMap<HttpAuthenticationType, ByteBuffer>(HttpAuthenticationType.class);
  
  public static HttpAuthenticationScheme getScheme(HeaderSet headers, int hdr)
  {
    byte[] content = headers.peekBytes();
    int hdrstart = headers.getHeaderValueStart(hdr);
    int hdrlen = headers.getHeaderValueLength(hdr);
    for (HttpAuthenticationScheme scheme : SCHEMES) {
      if (ByteArrayUtils.startsWithIgnoreCase(content, hdrstart, scheme._name_bts)) {
        int schemelen = scheme._name_bts.length;
        // The name must fill the whole value or be followed by a space. For example, "Basic abc"
        // matches because byte 5 is a space. The first match in SCHEMES order wins.
        if (hdrlen==schemelen || content[hdrstart+schemelen]==' ') {
          return scheme;
        }
      }
    }
    
    return null;
  }
  
  public static HttpAuthenticationScheme getScheme(String name)
  {
    for (HttpAuthenticationScheme scheme : SCHEMES) {
      if (scheme._name.equalsIgnoreCase(name)) {
        return scheme;
      }
    }
    
    return null;
  }
  
  public static final HttpAuthenticationScheme Basic = 
    new BasicAuthenticationScheme("Basic");
  
  public static final HttpAuthenticationScheme Negotiate = 
    new NtlmAuthenticationScheme("Negotiate");
  
  public static final HttpAuthenticationScheme NTLM = 
    new NtlmAuthenticationScheme("NTLM");

  public static final HttpAuthenticationScheme Bearer = 
    new BearerAuthenticationScheme("Bearer");

  private static final HttpAuthenticationScheme[] SCHEMES = new HttpAuthenticationScheme[] {
    Basic,
    Negotiate,
    NTLM,
    Bearer
  };
  
  /**
   * Returns a copy so callers cannot alter the lookup array.
   */
  public static HttpAuthenticationScheme[] values()
  {
    return SCHEMES.clone();
  }
}
