package com.dalvinia.trainer.playback.datasource2.url;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * A data source that writes the absolute URL of a request, built from sources
 * for its parts.
 */
public interface UrlDataSource extends DataSource<Http> {
    /**
     * @return the source of the path and query (the absolute path form of the URL).
     */
    DataSource<Http> getPathSource();

    /**
     * @return the source of the host and port, as written in a Host header.
     */
    DataSource<Http> getHostAddressSource();
}
