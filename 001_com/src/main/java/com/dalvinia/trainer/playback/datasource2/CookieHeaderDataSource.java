package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.net.CookieJar;
import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.util.ByteArrayBuffer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;

/**
 * Writes the Cookie header line of a request from the cookies the virtual user
 * holds for the request URL; nothing when no cookie matches.
 */
public class CookieHeaderDataSource extends AbstractCompoundDataSource<Http>
{
    private static final long serialVersionUID = -2380453640004963581L;

    private static final byte[] PREFIX = (CookieJar.COOKIE1 + " ").getBytes();

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - CookieHeaderDataSource
     * </p>
     * 
     * @param init the creation context.
     * @param header the index of the recorded Cookie header.
     * @param url the URL of the request.
     */
    public CookieHeaderDataSource(DataSourceInitializer init, int header, UrlDataSource url)
    {
        super(init);
        _header = header;
        _url = url;
    }

    @Override
    public void write(Http assembler) throws OutOfDataError
    {
        DataSourceAssembler core = assembler.getAssembler();
        CookieJar jar = core.getContextualUserState().getCookieJar();
        if (jar == null) return;
        String url = DataSourceAssembler.getValueAsString(assembler, _url);
        URI uri;
        try
        {
            uri = new URI(url);
        }
        catch (URISyntaxException ex)
        {
            throw new OutOfDataError("invalid URL for cookies: " + url);
        }
        HttpTransaction txn = core.getTransaction();
        boolean secure = "https".equalsIgnoreCase(uri.getScheme()) || (txn != null && txn.isSecure());
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        ByteArrayBuffer buffer = new ByteArrayBuffer();
        if (jar.writeCookieHeader(buffer, PREFIX, 0, PREFIX.length, uri.getHost(), path, secure))
        {
            buffer.addByte(CookieJar.CR_BYTE);
            buffer.addByte(CookieJar.LF_BYTE);
            core.write(buffer.peekByteArray(), 0, buffer.getDataLength());
        }
    }

    @Override
    protected DataSource<Http> wrapChildReplacements(DataSourceReplacementContext<Http> replacements)
    {
        DataSource<Http> replacement = _url.replaceReferences(replacements);
        if (replacement == _url || !(replacement instanceof UrlDataSource)) return this;
        return new CookieHeaderDataSource(DataSourceInitializer.createCopyContext(this), _header, (UrlDataSource)replacement);
    }

    @Override
    public Collection<DataSource<Http>> getReferences()
    {
        return Collections.<DataSource<Http>>singleton(_url);
    }

    @Override
    public String toString()
    {
        return "Cookie #" + _header;
    }

    private final int _header;
    private final UrlDataSource _url;
}
