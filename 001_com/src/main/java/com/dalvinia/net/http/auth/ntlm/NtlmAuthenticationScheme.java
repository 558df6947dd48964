package com.dalvinia.net.http.auth.ntlm;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.auth.AuthenticationException;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.ConnectionAuthenticationState;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM authentication (also offered under the name Negotiate): the client
 * sends a NEGOTIATE message, the server answers with a CHALLENGE, and the
 * client proves its password with an NTLMv2 AUTHENTICATE message. The exchange
 * authenticates the connection it runs on.
 */
public class NtlmAuthenticationScheme extends HttpAuthenticationScheme
{
  public NtlmAuthenticationScheme(String name)
  {
    super(name);
  }

  /**
   * A NEGOTIATE message opens an exchange (the server sent no token); an
   * AUTHENTICATE message answers a CHALLENGE.
   */
  @Override
  public boolean isRequestValidFollowupTo(ByteBuffer requesttoken, ByteBuffer responsetoken)
  {
    int request = messageType(requesttoken);
    int response = messageType(responsetoken);
    if (response == CHALLENGE) {
      return request == AUTHENTICATE;
    }
    return request == NEGOTIATE;
  }

  @Override
  public AuthenticationStateFactory createStateFactory(Identity id) throws OutOfDataError
  {
    if (!validateIdentity(id)) {
      throw new OutOfDataError(_name + " authentication needs a username and a password");
    }
    return new NtlmStateFactory(this, id);
  }

  /**
   * Reads the user, domain and workstation of an AUTHENTICATE message; the
   * password cannot be recovered from it.
   */
  @Override
  public FixedIdentity extractIdentity(ByteBuffer token)
  {
    byte[] message = decode(token);
    if (message == null || messageType(message) != AUTHENTICATE || message.length < 64) {
      return null;
    }
    ByteBuffer buf = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
    boolean unicode = (buf.getInt(60) & FLAG_UNICODE) != 0;
    String domain = readField(message, 28, unicode);
    String user = readField(message, 36, unicode);
    String workstation = readField(message, 44, unicode);
    return new FixedIdentity(user, null, domain, workstation);
  }

  private static String readField(byte[] message, int descriptor, boolean unicode)
  {
    ByteBuffer buf = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
    int length = buf.getShort(descriptor) & 0xffff;
    int offset = buf.getInt(descriptor + 4);
    if (length == 0 || offset < 0 || offset + length > message.length) {
      return null;
    }
    return new String(message, offset, length, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
  }

  private static byte[] decode(ByteBuffer token)
  {
    if (token == null || !token.hasRemaining()) {
      return null;
    }
    ByteBuffer copy = token.duplicate();
    byte[] encoded = new byte[copy.remaining()];
    copy.get(encoded);
    try {
      return Base64.getDecoder().decode(new String(encoded, StandardCharsets.ISO_8859_1).trim());
    }
    catch (IllegalArgumentException ex) {
      return null;
    }
  }

  private static int messageType(ByteBuffer token)
  {
    return messageType(decode(token));
  }

  private static int messageType(byte[] message)
  {
    if (message == null || message.length < 12 || !Arrays.equals(message, 0, 8, SIGNATURE, 0, 8)) {
      return 0;
    }
    return ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
  }

  /**
   * Returns the NEGOTIATE message.
   */
  static byte[] negotiateMessage()
  {
    ByteBuffer buf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
    buf.put(SIGNATURE);
    buf.putInt(NEGOTIATE);
    buf.putInt(FLAG_UNICODE | FLAG_OEM | FLAG_REQUEST_TARGET | FLAG_NTLM | FLAG_ALWAYS_SIGN | FLAG_EXTENDED_SECURITY);
    // empty domain and workstation fields
    buf.putShort((short) 0).putShort((short) 0).putInt(32);
    buf.putShort((short) 0).putShort((short) 0).putInt(32);
    return buf.array();
  }

  /**
   * Returns the AUTHENTICATE message that answers a CHALLENGE message.
   */
  static byte[] authenticateMessage(byte[] challenge, String user, String password, String domain,
                                    String workstation, byte[] client_nonce, long timestamp)
    throws AuthenticationException
  {
    if (messageType(challenge) != CHALLENGE || challenge.length < 32) {
      throw new AuthenticationException("the server's token is no NTLM challenge");
    }
    ByteBuffer in = ByteBuffer.wrap(challenge).order(ByteOrder.LITTLE_ENDIAN);
    byte[] server_challenge = Arrays.copyOfRange(challenge, 24, 32);
    byte[] target_info = new byte[0];
    if (challenge.length >= 48) {
      int info_length = in.getShort(40) & 0xffff;
      int info_offset = in.getInt(44);
      if (info_length > 0 && info_offset >= 0 && info_offset + info_length <= challenge.length) {
        target_info = Arrays.copyOfRange(challenge, info_offset, info_offset + info_length);
      }
    }
    if (domain == null) {
      domain = "";
    }
    if (workstation == null) {
      workstation = "";
    }

    byte[] nt_hash = Md4.digest(password.getBytes(StandardCharsets.UTF_16LE));
    byte[] ntowf = hmacMd5(nt_hash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));

    // NTLMv2 client blob
    ByteBuffer blob = ByteBuffer.allocate(28 + target_info.length + 4).order(ByteOrder.LITTLE_ENDIAN);
    blob.put((byte) 1).put((byte) 1).putShort((short) 0).putInt(0);
    blob.putLong((timestamp + 11644473600000L) * 10000L);
    blob.put(client_nonce);
    blob.putInt(0);
    blob.put(target_info);
    blob.putInt(0);
    byte[] blob_bytes = blob.array();

    byte[] proof = hmacMd5(ntowf, concat(server_challenge, blob_bytes));
    byte[] nt_response = concat(proof, blob_bytes);
    byte[] lm_response = concat(hmacMd5(ntowf, concat(server_challenge, client_nonce)), client_nonce);

    byte[] domain_bytes = domain.getBytes(StandardCharsets.UTF_16LE);
    byte[] user_bytes = user.getBytes(StandardCharsets.UTF_16LE);
    byte[] workstation_bytes = workstation.getBytes(StandardCharsets.UTF_16LE);

    int offset = 64;
    ByteBuffer out = ByteBuffer.allocate(offset + lm_response.length + nt_response.length + domain_bytes.length
                                         + user_bytes.length + workstation_bytes.length)
                               .order(ByteOrder.LITTLE_ENDIAN);
    out.put(SIGNATURE);
    out.putInt(AUTHENTICATE);
    offset = putField(out, lm_response.length, offset);
    offset = putField(out, nt_response.length, offset);
    offset = putField(out, domain_bytes.length, offset);
    offset = putField(out, user_bytes.length, offset);
    offset = putField(out, workstation_bytes.length, offset);
    putField(out, 0, offset); // no session key
    out.putInt(FLAG_UNICODE | FLAG_NTLM | FLAG_ALWAYS_SIGN | FLAG_EXTENDED_SECURITY);
    out.put(lm_response).put(nt_response).put(domain_bytes).put(user_bytes).put(workstation_bytes);
    return out.array();
  }

  private static int putField(ByteBuffer out, int length, int offset)
  {
    out.putShort((short) length).putShort((short) length).putInt(offset);
    return offset + length;
  }

  private static byte[] concat(byte[] a, byte[] b)
  {
    byte[] joined = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, joined, a.length, b.length);
    return joined;
  }

  private static byte[] hmacMd5(byte[] key, byte[] data)
  {
    try {
      Mac mac = Mac.getInstance("HmacMD5");
      mac.init(new SecretKeySpec(key, "HmacMD5"));
      return mac.doFinal(data);
    }
    catch (GeneralSecurityException ex) {
      throw new IllegalStateException("HmacMD5 is not available", ex);
    }
  }

  private static class NtlmStateFactory extends AuthenticationStateFactory
  {
    NtlmStateFactory(HttpAuthenticationScheme scheme, Identity id)
    {
      super(scheme, id);
    }

    @Override
    public AuthenticationTokenProvider createTokenProvider(AuthenticationInterceptor interceptor)
    {
      return new NtlmState(this);
    }
  }

  private static class NtlmState implements ConnectionAuthenticationState
  {
    NtlmState(NtlmStateFactory factory)
    {
      _factory = factory;
    }

    @Override
    public void handleResponseWithoutAuthentication(HttpResponse response)
    {
      // a response without challenge after the AUTHENTICATE message: the connection is authenticated
      if (_challenge != null) {
        _complete = true;
      }
    }

    @Override
    public RequestDataSource processToken(RequestDataSource baserequest, ByteBuffer token, DataSourceAssembler assembler)
      throws OutOfDataError, AuthenticationException
    {
      byte[] challenge = decode(token);
      if (challenge == null || messageType(challenge) != CHALLENGE) {
        throw new AuthenticationException("the server's token is no NTLM challenge");
      }
      if (_challenge != null) {
        throw new AuthenticationException("the server challenged the NTLM credentials again: they were refused");
      }
      _challenge = challenge;
      return baserequest;
    }

    @Override
    public RequestDataSource beginAuthentication(RequestDataSource baserequest, DataSourceAssembler assembler)
    {
      _challenge = null;
      _complete = false;
      return baserequest;
    }

    @Override
    public boolean isAuthenticationComplete()
    {
      return _complete;
    }

    @Override
    public ByteBuffer getNextToken(DataSourceAssembler assembler) throws OutOfDataError
    {
      byte[] message;
      if (_challenge == null) {
        message = negotiateMessage();
      }
      else {
        Identity id = _factory.getIdentity();
        byte[] nonce = new byte[8];
        RANDOM.nextBytes(nonce);
        try {
          message = authenticateMessage(_challenge, value(assembler, id, IdentityField.USERNAME),
                                        value(assembler, id, IdentityField.PASSWORD),
                                        value(assembler, id, IdentityField.DOMAIN),
                                        value(assembler, id, IdentityField.WORKSTATION),
                                        nonce, System.currentTimeMillis());
        }
        catch (AuthenticationException ex) {
          throw new OutOfDataError(ex.getMessage());
        }
      }
      return ByteBuffer.wrap(Base64.getEncoder().encode(message));
    }

    private static String value(DataSourceAssembler assembler, Identity id, IdentityField field) throws OutOfDataError
    {
      DataSource<DataSourceAssembler> source = field.getSource(id);
      if (source == null) {
        return null;
      }
      return new String(DataSourceAssembler.getValueAsByteArray(assembler, source), StandardCharsets.UTF_8);
    }

    @Override
    public HttpAuthenticationScheme getScheme()
    {
      return _factory.getScheme();
    }

    @Override
    public AuthenticationStateFactory getFactory()
    {
      return _factory;
    }

    private final NtlmStateFactory _factory;
    private byte[] _challenge;
    private boolean _complete;
  }

  private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
  private static final int NEGOTIATE = 1;
  private static final int CHALLENGE = 2;
  private static final int AUTHENTICATE = 3;

  private static final int FLAG_UNICODE = 0x00000001;
  private static final int FLAG_OEM = 0x00000002;
  private static final int FLAG_REQUEST_TARGET = 0x00000004;
  private static final int FLAG_NTLM = 0x00000200;
  private static final int FLAG_ALWAYS_SIGN = 0x00008000;
  private static final int FLAG_EXTENDED_SECURITY = 0x00080000;

  private static final SecureRandom RANDOM = new SecureRandom();
}
