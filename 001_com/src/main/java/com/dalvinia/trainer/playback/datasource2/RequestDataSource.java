package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.util.Arrays;
import java.util.Collection;

/**
 * The data source of a whole HTTP request: its start line, its headers and its
 * body, and the URL they are built around.
 */
public class RequestDataSource extends AbstractCompoundDataSource<Http>
{
    private static final long serialVersionUID = 8620316021358717412L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - RequestDataSource
     * </p>
     * 
     * @param init the creation context.
     * @param url the URL of the request.
     * @param start_line the request line, with its line terminator.
     * @param headers the header lines, up to and including the empty line that ends them.
     * @param body the message body.
     */
    public RequestDataSource(DataSourceInitializer init, UrlDataSource url,
            DataSource<Http> start_line, DataSource<Http> headers, DataSource<Http> body)
    {
        super(init);
        _url = url;
        _start_line = start_line;
        _headers = headers;
        _body = body;
    }

    //------------------------------------------------------------------------------------
    @Override
    public void write(Http assembler) throws OutOfDataError
    {
        DataSourceAssembler.write(assembler, _start_line);
        DataSourceAssembler.write(assembler, _headers);
        DataSourceAssembler.write(assembler, _body);
    }

    //------------------------------------------------------------------------------------
    public UrlDataSource getUrlSource()
    {
        return _url;
    }

    //------------------------------------------------------------------------------------
    public DataSource<Http> getStartLineSource()
    {
        return _start_line;
    }

    //------------------------------------------------------------------------------------
    public DataSource<Http> getHeadersSource()
    {
        return _headers;
    }

    /**
     * The same as {@link #getHeadersSource()}, the name the connection handlers use.
     */
    public DataSource<Http> getHeaderSource()
    {
        return _headers;
    }

    //------------------------------------------------------------------------------------
    public DataSource<Http> getBodySource()
    {
        return _body;
    }

    @Override
    protected DataSource<Http> wrapChildReplacements(DataSourceReplacementContext<Http> replacements)
    {
        DataSource<Http> url = _url.replaceReferences(replacements);
        DataSource<Http> start_line = _start_line.replaceReferences(replacements);
        DataSource<Http> headers = _headers.replaceReferences(replacements);
        DataSource<Http> body = _body.replaceReferences(replacements);
        if (url == _url && start_line == _start_line && headers == _headers && body == _body) return this;
        return new RequestDataSource(DataSourceInitializer.createCopyContext(this),
                url instanceof UrlDataSource ? (UrlDataSource)url : _url,
                start_line == null ? _start_line : start_line,
                headers == null ? _headers : headers,
                body == null ? _body : body);
    }

    @Override
    public Collection<DataSource<Http>> getReferences()
    {
        return Arrays.asList(_url, _start_line, _headers, _body);
    }

    private final UrlDataSource _url;
    private final DataSource<Http> _start_line;
    private final DataSource<Http> _headers;
    private final DataSource<Http> _body;
}
