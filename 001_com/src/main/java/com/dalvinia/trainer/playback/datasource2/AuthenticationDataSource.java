package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

import java.nio.charset.StandardCharsets;

/**
 * Writes the authentication header line (server or proxy) that the current
 * connection's authentication exchange calls for; nothing when the connection
 * is not authenticating.
 */
public class AuthenticationDataSource extends AbstractDataSource<Http>
{
    private static final long serialVersionUID = -4567331797052617717L;

    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - AuthenticationDataSource
     * </p>
     * 
     * @param init the creation context.
     * @param type the party the header authenticates with.
     */
    public AuthenticationDataSource(DataSourceInitializer init, HttpAuthenticationType type)
    {
        super(init);
        if (type == null) throw new NullPointerException("type");
        _type = type;
    }

    @Override
    public void write(Http assembler) throws OutOfDataError
    {
        DataSourceAssembler core = assembler.getAssembler();
        AuthenticationTokenProvider provider = core.getConnectionAuthenticationState(_type);
        if (provider == null) return;
        core.write(provider.getScheme().getRequestHeaderNameAndPrefix(_type));
        core.write(provider.getNextToken(core));
        core.write(CRLF);
    }

    //------------------------------------------------------------------------------------
    public HttpAuthenticationType getAuthenticationType()
    {
        return _type;
    }

    private final HttpAuthenticationType _type;
}
