package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

/**
 * The URL of a request as three sources: the scheme, the host address
 * (host and port) and the path with its query.
 */
public class BaseUrlDataSource extends AbstractCompoundDataSource<Http> implements UrlDataSource {
    private static final long serialVersionUID = 5410339745437893712L;

    private static final byte[] SCHEME_SEPARATOR = "://".getBytes(StandardCharsets.US_ASCII);

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - BaseUrlDataSource
     * </p>
     * 
     * @param init the creation context of this source.
     * @param recorded_init the creation context of the sources of the recorded parts.
     * @param request the recorded request.
     */
    public BaseUrlDataSource(DataSourceInitializer init, DataSourceInitializer recorded_init, HttpRequest request) {
        super(init);
        String url = request.getFullURL(false);
        int scheme_end = url.indexOf("://");
        int host_start = scheme_end < 0 ? 0 : scheme_end + 3;
        int path_start = host_start;
        while (path_start < url.length() && url.charAt(path_start) != '/' && url.charAt(path_start) != '?') {
            path_start++;
        }
        String scheme = scheme_end < 0 ? "http" : url.substring(0, scheme_end);
        String path = path_start < url.length() ? url.substring(path_start) : "/";
        _scheme = new ByteArrayDataSource<Http>(recorded_init, scheme.getBytes(StandardCharsets.ISO_8859_1));
        _host = new ByteArrayDataSource<Http>(recorded_init, url.substring(host_start, path_start).getBytes(StandardCharsets.ISO_8859_1));
        _path = new ByteArrayDataSource<Http>(recorded_init, path.getBytes(StandardCharsets.ISO_8859_1));
    }

    private BaseUrlDataSource(DataSourceInitializer init, DataSource<Http> scheme, DataSource<Http> host, DataSource<Http> path) {
        super(init);
        _scheme = scheme;
        _host = host;
        _path = path;
    }

    //------------------------------------------------------------------------------------
    @Override
    public void write(Http assembler) throws OutOfDataError {
        DataSourceAssembler.write(assembler, _scheme);
        assembler.getAssembler().write(SCHEME_SEPARATOR);
        DataSourceAssembler.write(assembler, _host);
        DataSourceAssembler.write(assembler, _path);
    }

    @Override
    public DataSource<Http> getPathSource() {
        return _path;
    }

    @Override
    public DataSource<Http> getHostAddressSource() {
        return _host;
    }

    @Override
    protected DataSource<Http> wrapChildReplacements(DataSourceReplacementContext<Http> replacements) {
        DataSource<Http> scheme = _scheme.replaceReferences(replacements);
        DataSource<Http> host = _host.replaceReferences(replacements);
        DataSource<Http> path = _path.replaceReferences(replacements);
        if (scheme == _scheme && host == _host && path == _path) return this;
        // a removed part goes back to the recorded one
        return new BaseUrlDataSource(DataSourceInitializer.createCopyContext(this),
                scheme == null ? _scheme : scheme, host == null ? _host : host, path == null ? _path : path);
    }

    @Override
    public Collection<DataSource<Http>> getReferences() {
        return Arrays.asList(_scheme, _host, _path);
    }

    private final DataSource<Http> _scheme;
    private final DataSource<Http> _host;
    private final DataSource<Http> _path;
}
