package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Collection;
import java.util.Collections;

/**
 * The value of the Host header: the host address of the request URL.
 */
public class HostHeaderSource extends AbstractCompoundDataSource<Http> {
    private static final long serialVersionUID = -3071431009127045093L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - HostHeaderSource
     * </p>
     * 
     * @param init the creation context.
     * @param url the URL of the request.
     */
    public HostHeaderSource(DataSourceInitializer init, UrlDataSource url) {
        super(init);
        _url = url;
    }

    @Override
    public void write(Http assembler) throws OutOfDataError {
        DataSourceAssembler.write(assembler, _url.getHostAddressSource());
    }

    @Override
    protected DataSource<Http> wrapChildReplacements(DataSourceReplacementContext<Http> replacements) {
        DataSource<Http> replacement = _url.replaceReferences(replacements);
        if (replacement == _url || !(replacement instanceof UrlDataSource)) return this;
        return new HostHeaderSource(DataSourceInitializer.createCopyContext(this), (UrlDataSource)replacement);
    }

    @Override
    public Collection<DataSource<Http>> getReferences() {
        return Collections.<DataSource<Http>>singleton(_url);
    }

    private final UrlDataSource _url;
}
