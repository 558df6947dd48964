package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.UnresolvableFieldError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.ParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

/**
 * Represents an HTTP URL path and query, as it is represented in an HTTP request line. This source is most often used in
 * request lines; it should not be used within header fields, message bodies, or other locations.
 */
public class RequestLineUrlPathSource extends AbstractCompoundDataSource<Http> implements PartitionableDataSource<Http> {
    private final DataSource _url;
    private final boolean _proxify_start_line;
    private static final long serialVersionUID = -4623800740740732228L;

    /**
     * Creates a new HTTP URL path source
     * @param init The context in which this source is being created
     * @param url The URL source to use when producing the path query source
     * @param req_line The request line source to use as a template when creating the path query source
     */
    public RequestLineUrlPathSource(DataSourceInitializer init, DataSource url, RequestLine req_line) {
        // Only the proxified flag is taken from the template request line; the line itself is not
        // kept.
        this(init, url, req_line.isProxified());
    }

    /**
     * Creates a new HTTP URL path source
     * @param init The context in which this source is being created
     * @param url The URL source to use when producing the path query source
     * @param proxify Will be true if the resulting path query source should use an absolute URI format; will be false
     *                if it should use an absolute path
     */
    public RequestLineUrlPathSource(DataSourceInitializer init, DataSource url, boolean proxify) {
        super(init);
        _url = url;
        _proxify_start_line = proxify;
    }

    /**
     * Indicates whether or not this URL path source should use its absolute URI form when outputting to HTTP/1.1 POJOs
     * @return Returns true if this source should use an absolute URI form; returns false if it should use its absolute
     *         path form for HTTP/1.1 and later
     */
    public boolean isProxified() {
        return _proxify_start_line;
    }

    @Override
    public void write(Http assembler) throws OutOfDataError {
        // In proxified (absolute URI) form the whole URL is written; otherwise only the path and
        // query.
        if( _proxify_start_line )
            DataSourceAssembler.write(assembler, _url);
        else {
            // A UrlDataSource exposes its path source directly, so no parsing is needed.
            if( _url instanceof UrlDataSource )
                DataSourceAssembler.write(assembler, ((UrlDataSource)_url).getPathSource());
            else {
                try {
                    // Other sources are parsed as an HTTP URL. A missing PATHQUERY component and a
                    // parse failure both surface as UnresolvableFieldError.
                    ParsedComponentFieldData<ParsedBinaryFieldData> url = DataSourceAssembler.getParsedValue(assembler, _url, HttpUrlFieldParser.INSTANCE);
                    ParsedBinaryFieldData path = url.getComponents().get("PATHQUERY");
                    if( path == null )
                        throw new UnresolvableFieldError("PATHQUERY");
                    assembler.getAssembler().write(path.getValue());
                }
                catch( ParsingException pe ) {
                    throw new UnresolvableFieldError("PATHQUERY", pe);
                }
            }
        }
    }

    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements) {
        DataSource replacement = _url.replaceReferences(replacements);
        // Returns this when the URL child is unchanged, so unchanged trees keep sharing instances.
        // The copy keeps the proxified flag.
        if( replacement != _url )
            return new RequestLineUrlPathSource(DataSourceInitializer.createCopyContext(this), replacement, _proxify_start_line);
        else
            return this;
    }

    @Override
    public Collection<DataSource<Http>> getReferences() {
        // The URL is the only reference; the path source inside a UrlDataSource is not reported
        // separately.
        return Collections.singleton(_url);
    }

    @Override
    public int getLength() {
        // Lengths are only known for partitionable URLs. Every other case falls through to
        // estimateLength().
        if( _url instanceof PartitionableDataSource ) {
            PartitionableDataSource partitionable = (PartitionableDataSource)_url;
            
            // IF this is proxified, just use the full URL
            if( _proxify_start_line )
                return partitionable.getLength();
            else if( _url instanceof UrlDataSource ) {
                // IF this is a UrlDataSource, use the path source since it represents the path and query
                UrlDataSource urlSource = (UrlDataSource)_url;
                // If the path source is not partitionable, the full URL length is used, which
                // overstates the path length.
                DataSource<?> pathSource = urlSource.getPathSource();
                if( pathSource instanceof PartitionableDataSource )
                    return ((PartitionableDataSource)pathSource).getLength();
                else
                    return partitionable.getLength();
            }
            else {
                // Otherwise, try to extract the path query and use that length
                try {
                    // A null starting value leaves the try block without returning, so the
                    // estimate is used.
                    ConstantDataSource partitionablestart = partitionable.getStartingValue();
                    if( null != partitionablestart ) {
                        ByteBuffer buffer = partitionablestart.getValue();
                        byte[] bytes = new byte[ buffer.remaining() ];
                        buffer.get(bytes);
                        String urlString = new String(bytes);
                        HttpUrl url = new HttpUrl(urlString);
                        String pathQuery = url.getPath();
                        if( url.getQuery() != null && !url.getQuery().isEmpty() )
                            pathQuery += "?" + url.getQuery();
                        return ( pathQuery.getBytes().length );
                    }
                }
                catch( Exception e ) {
                    // Use the original length since that is the most correct value we can generate
                    return ( partitionable.getLength() );
                }
            }
        }

        // Default to use a standard estimate
        return estimateLength();
    }

    
    /**
     * Fixed guesses, used only when no length can be derived from the URL.
     */
    private int estimateLength() {
        // Standard absolute URI length is longer than standard absolute path length
        if( _proxify_start_line )
            return 256;
        else
            return 128;
    }
    
    @Override
    public DataSource<Http> getSourceAt( int position, int length ) {
        throw new UnsupportedOperationException("RequestLineUrlPathSource does not support sub-region extraction");
    }

    @Override
    public void writeRegion( DataSourceAssembler assembler, int offset, int length ) throws OutOfDataError {
        // Only the whole region can be written. Because getLength() may be an estimate, the length
        // passed must match that estimate exactly.
        if( 0 == offset && length == getLength()) {
            write(assembler);
        }
        else
            throw new UnsupportedOperationException("RequestLineUrlPathSource does not support partial region writing");
    }

    @Override
    public ConstantDataSource<Http> getStartingValue() {
        // This source has no constant starting value. Null is the same result getLength() checks
        // for on its partitionable child.
        return null;
    }

    @Override
    public PartitionableDataSource<Http> replaceRegion(int offset, int length, DataSource<Http> replacement, 
                                                    DataSourceReplacementConflictHandler conflicthandler) {
        throw new java.lang.UnsupportedOperationException("RequestLineUrlPathSource does not support region replacement");
    }

    @Override
    public PartitionableDataSource<Http> replaceRegion(int offset, int length, DataSource<Http> replacement, 
                                                    DataSourceReplacementContext<Http> context) {
        throw new java.lang.UnsupportedOperationException("RequestLineUrlPathSource does not support region replacement");
    }
    
    @Override
    public String toString() {
        return TextFactory.getText("URI");
    }
}
