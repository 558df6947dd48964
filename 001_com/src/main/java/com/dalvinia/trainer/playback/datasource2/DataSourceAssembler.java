package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.ConnectionState;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.trainer.playback.fields.BaseBinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.parsers.BinaryParser;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles output as a list of ByteBuffers without copying bytes. Each source's output is cached
 * by identity until reset, so a source used several times runs its write only once and always
 * yields the same bytes.
 */
public class DataSourceAssembler 
    implements Http
{
    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - DataSourceAssembler
     * </p>
     * 
     * @param state
     * 
     */
    public DataSourceAssembler(UserState state)
    {
        this(new ContextualUserStateFacade(state), state);
    }
    
    /**
     * <p>
     * CTOR - DataSourceAssembler
     * </p>
     * 
     * @param state
     * @param backing_state
     * 
     */
    public DataSourceAssembler(IContextualUserState state, UserState backing_state)
    {
        // The one-argument constructor wraps UserState first, so a null state is caught only on
        // this path.
        if (state == null) throw new IllegalArgumentException("state cannot be null");
        _user_state = new ContextualUserStateFacade(state, backing_state);
    }
    
    /**
     * <p>
     * CTOR - DataSourceAssembler
     * </p>
     */
    public DataSourceAssembler(UserState state, HttpTransaction txn)
    {
        this(state);
        this.setTransaction(txn);
    }

    //------------------------------------------------------------------------------------
    @Override
    public DataSourceAssembler getAssembler()
    {
        return this;
    }

    //------------------------------------------------------------------------------------
    /**
     * Returns the value of this data structure as an String.
     * @param assembler
     * @param source
     * @return value as a String
     * @throws OutOfDataError
     */
    public static <T extends IDataSourceAssembler> String getValueAsString(
            T assembler, 
            DataSource<? super T> source)
            throws OutOfDataError
    {
        ByteBuffer[] value = getValue(assembler, source);
        if (value.length == 1)
        {
            // One buffer is decoded with the platform default charset. The buffer is a read-only
            // view from getBuffers, so decoding does not move the cached buffer's position.
            return Charset.defaultCharset().decode(value[0]).toString();
        }
        ByteArrayBuffer buf = new ByteArrayBuffer();
        buf.readBytes(value);
        return buf.toString();
    }

    /**
     * Returns the value of this data structure as a ByteArrayBuffer.
     * 
     * @param assembler
     * @param source
     * @return value as a ByteArrayBuffer
     * @throws OutOfDataError
     */
    public static <T extends IDataSourceAssembler> ByteArrayBuffer getValueAsByteArrayBuffer(
            T assembler, 
            DataSource<T> source) 
            throws OutOfDataError
    {
        ByteBuffer[] value = getValue(assembler, source);

        if (value.length == 1) 
        {
            ByteBuffer v = value[0];
            if (v.hasArray() && (v.arrayOffset() + v.position()) == 0)
            {
                return new ByteArrayBuffer(v.array(), v.remaining());
            }
        }
        ByteArrayBuffer buf = new ByteArrayBuffer();
        buf.readBytes(value);
        return buf;
    }

    /**
     * returns the value as a byte array
     * 
     * @param assembler the owning assembler
     * @param source the source to assemble
     * @return the assembleds data source value as a byte array
     * @throws OutOfDataError
     */
    public static <T extends IDataSourceAssembler> byte[] getValueAsByteArray(
            T assembler, 
            DataSource<T> source)
            throws OutOfDataError
    {
        return getValueEntry(assembler, source).toByteArray();
    }

    /**
     * Returns the value as a byte buffer
     * 
     * @param assembler the owning assembler
     * @param source the source to assemble
     * @return the assemble data source value as a byte buffer
     * @throws OutOfDataError
     */
    public static <T extends IDataSourceAssembler> ByteBuffer getValueAsByteBuffer(
            T assembler, 
            DataSource<T> source)
            throws OutOfDataError
    {
        return getValueEntry(assembler, source).toSingleByteBuffer();
    }
    
    /**
     * Returns the assembled value
     * @param assembler the owning assembler
     * @param source the source to assemble
     * @return The raw assembled value
     * @throws OutOfDataError
     */
    public static <T extends IDataSourceAssembler> ByteBuffer[] getValue(
            T assembler, 
            DataSource<? super T> source)
            throws OutOfDataError
    {
        return getValueEntry(assembler, source).getBuffers();
    }

    /**
     * Returns the assembled value parsed using the given binary parser.
     * @param assembler the owning assembler
     * @param source the source to assemble
     * @param parser the parser used to parse the assembled value
     * @return The assembled value parsed using the given binary parser.
     * @throws OutOfDataError
     * @throws ParsingException
     */
    public static <T extends IDataSourceAssembler> ParsedBinaryFieldData getParsedValue(
            T assembler,
            DataSource<T> source,
            BinaryParser parser)
            throws OutOfDataError, ParsingException
    {
        return getValueEntry(assembler, source).getParsedValue(parser);
    }
    
    /**
     * Gets a cache entry for the specified data source.
     * @param abstract_assembler
     * @param source
     * @return The entry
     * @throws OutOfDataError 
     */
    private static <T extends IDataSourceAssembler> DataSourceCacheEntry getValueEntry(
            T abstract_assembler, 
            DataSource<? super T> source)
        throws OutOfDataError
    {
        // The cache and the buffer list live on the core assembler, so every wrapper that resolves
        // to it shares them.
        DataSourceAssembler core_assembler = abstract_assembler.getAssembler();
        DataSourceCacheEntry cached = core_assembler._cache.get(source);
        if (cached == null)
        {
            // A fresh list records the source's bytes apart from the output being written. The
            // finally restores the caller's list even when the source throws, so the value is
            // returned without being added to the current output.
            ArrayList<ByteBuffer> existing_sequence = core_assembler._buffer_list;
            core_assembler._buffer_list = new ArrayList<ByteBuffer>();
            try
            {
                cached = writeToCache(abstract_assembler, source);
            }
            finally
            {
                core_assembler._buffer_list = existing_sequence;
            }
        }
        
        return cached;
    }
    
    /**
     * Writes the given data to the current assembler.
     * 
     * @param value the data to write.
     */
    public void write(byte[] value)
    {
        write(value, 0, value.length);
    }

    /**
     * Writes the given data to the current assembler.
     * 
     * @param source the data to write.
     * @param offset the offset into the data to begin at.
     * @param length the length of the data.
     */
    public void write(byte[] source, int offset, int length)
    {
        // Zero-length writes are dropped and the list is created on first use. wrap shares the
        // array, so later changes to it change the assembled bytes.
        if (length == 0) return;
        if (_buffer_list == null)
        {
            _buffer_list = new ArrayList<ByteBuffer>();
        }
        _buffer_list.add(ByteBuffer.wrap(source, offset, length));
    }

    /**
     * Writes the given data to the current assembler.
     * 
     * @param value the data to write.
     */
    public void write(ByteBuffer value)
    {
        // The buffer itself is stored, not a copy. Moving its position or changing its content
        // afterwards changes what is assembled.
        if (value.hasRemaining())
        {
            if (_buffer_list == null)
            {
                _buffer_list = new ArrayList<ByteBuffer>();
            }
            _buffer_list.add(value);
        }
    }

    private static <T extends IDataSourceAssembler> DataSourceCacheEntry writeToCache(
            T abstract_assembler, 
            DataSource<? super T> source)
        throws OutOfDataError
    {
        DataSourceAssembler core_assembler = abstract_assembler.getAssembler();
        // The entry takes the list's current size as its start, so whatever the source appends
        // after this point is its output. The list must exist here.
        DataSourceCacheEntry cache = new DataSourceCacheEntry(core_assembler._buffer_list);
        // The entry is registered before writing. If the source writes itself again through the
        // static write, it meets the incomplete entry and addBuffersTo throws
        // IllegalStateException.
        core_assembler._cache.put(source, cache);
        try
        {
            source.write(abstract_assembler);
            cache.complete();
        }
        finally
        {
            // On failure the entry is dropped, so a later request runs the source again instead of
            // reusing partial output. Buffers the source already appended stay in the list.
            if (!cache.isComplete())
            {
                // Error. Keep nothing.
                core_assembler._cache.remove(source);
            }
        }
        return cache;
    }
    
    /**
     * Writes the data to the assembler 
     * 
     * @param <T>
     * @param abstract_assembler
     * @param source
     * @throws OutOfDataError 
     */
    public static <T extends IDataSourceAssembler> void write(
            T abstract_assembler, 
            DataSource<? super T> source)
        throws OutOfDataError
    {
        DataSourceAssembler core_assembler = abstract_assembler.getAssembler();
        DataSourceCacheEntry cache = core_assembler._cache.get(source);
        if (cache == null)
        {
            // The first write records into the live list, so its output goes to the current output
            // and into the cache in one pass.
            writeToCache(abstract_assembler, source);
        }
        else 
        {
            // Replayed buffers are duplicates that share bytes but have their own positions.
            // Reading one copy does not consume another; a source written three times runs once.
            cache.addBuffersTo(core_assembler._buffer_list);
        }
    
    }
    
    //------------------------------------------------------------------------------------
    public ContextualUserStateFacade getContextualUserState()
    {
        return _user_state;
    }

    //------------------------------------------------------------------------------------
    public HttpTransaction getTransaction()
    {
        return _transaction;
    }

    //------------------------------------------------------------------------------------
    public void setTransaction(HttpTransaction txn)
    {
        _transaction = txn;
    }
    
    /**
     * Returns the authentication state for the current connection associated 
     * with the given protocol authenticator
     * 
     * @param protocol the authentication protocol context for the authentication state
     * @return the authentication data for the given protocol authentication type
     * @throws OutOfDataError
     */
    public AuthenticationTokenProvider getConnectionAuthenticationState(
            HttpAuthenticationType protocol) 
            throws OutOfDataError
    {
        // Returns null when the connection has no authenticator for the protocol. getConnection
        // throws OutOfDataError when no connection state is set.
        AuthenticationInterceptor interceptor = getConnection().getAuthenticator(protocol);
        if (interceptor == null) 
        {
            return null;
        }
        return interceptor.getAuthenticationToken();
    }

    /**
     * Returns the connection state for the current connection
     * @return the connection state for the current connection
     * @throws OutOfDataError if no connection state is available
     */
    private ConnectionState getConnection() 
            throws OutOfDataError
    {
        if (_connection_state == null) 
        {
            throw new OutOfDataError("no connection state");
        }
        return _connection_state;
    }

    /**
     * Sets the current transaction's connection state
     * @param state the current transaction's connection state
     */
    public void setConnectionState(ConnectionState state) 
    {
        _connection_state = state;
    }

    public void reset()
    {
        // Reset is refused with IllegalStateException while a buffer list is present. Otherwise
        // only the cache is cleared.
        if (_buffer_list != null) throw new IllegalStateException();
        _cache.clear();
    }

    /**
     * An entry owns no bytes. It is a window of _length buffers starting at _offset in a shared
     * list, e.g. created at list size 3 with 2 buffers then appended, it covers indexes 3 and 4. A
     * _length of -1 means not yet complete.
     */
    private static class DataSourceCacheEntry
    {

        DataSourceCacheEntry(List<ByteBuffer> buffers)
        {
            _buffers = buffers;
            _offset = buffers.size();
        }

        ByteBuffer[] getBuffers()
        {
    
            // There is no completeness check here. On an incomplete entry _length is -1, and the
            // array creation throws NegativeArraySizeException.
            ByteBuffer[] buffers = new ByteBuffer[_length];
            
            for (int idx = buffers.length-1; idx >= 0; idx--)
            {
                // Read-only views keep callers from altering cached bytes or moving the cached
                // positions.
                buffers[idx] = _buffers.get(idx+_offset).asReadOnlyBuffer();
            }
    
            return buffers;
        }
        
        int size()
        {
            int size = 0;
    
            for (int idx = _offset+_length-1; idx >= _offset; idx--)
            {
                size += _buffers.get(idx).remaining();
            }
            
            return size;
        }
        
        byte[] toByteArray()
        {
            int size = size();
            if (size == 0) return ByteArrayUtils.EMPTY_DATA;
    
            int offset = 0;
            // TODO - make this a generic byte array buffer
            byte[] result = new byte[size];
            
            int end_index = _offset + _length;
            for (int buf_index = _offset; buf_index < end_index; buf_index++)
            {
                ByteBuffer buffer = _buffers.get(buf_index);
                int buf_size = buffer.remaining();
                int buf_pos = buffer.position();
                try 
                {
                    // The bulk get advances the position. Restoring it in finally keeps the cached
                    // buffer readable for later calls.
                    buffer.get(result, offset, buf_size);
                }
                finally
                {
                    buffer.position(buf_pos);
                }
                offset += buf_size;
            }
            
            return result;
        }
        
        ByteBuffer toSingleByteBuffer()
        {
            checkComplete();
            if (_length == 1)
            {
                // A single buffer is returned as a view without copying. Several buffers are
                // merged into one new array.
                return _buffers.get(_offset).asReadOnlyBuffer();
            }
            return ByteBuffer.wrap(toByteArray());
        }
        
        BinaryValueFieldData toBinaryField()
        {
            if (_raw_field == null)
            {
                // Built once and shared by every parser used on this entry.
                _raw_field = new BaseBinaryValueFieldData(toSingleByteBuffer());
            }
            return _raw_field;
        }
        
        public ParsedBinaryFieldData getParsedValue(BinaryParser parser)
                throws ParsingException
        {
            ParsedBinaryFieldData result = _parser_cache.get(parser);
            if (result == null)
            {
                result = parser.parse(toBinaryField());
                // The map grows from empty to singletonMap to HashMap. A singletonMap cannot be
                // changed, so at the second parser it is copied into a HashMap before the put.
                switch (_parser_cache.size())
                {
                    case 0:
                        _parser_cache = Collections.singletonMap(parser, result);
                        return result;
                        
                    case 1:
                        _parser_cache = new HashMap<BinaryParser, ParsedBinaryFieldData>(_parser_cache);
                        break;
                }
                _parser_cache.put(parser, result);
            }
            return result;
        }
        
        void addBuffersTo(ArrayList<ByteBuffer> buffers)
        {
            checkComplete();
            buffers.ensureCapacity(_length + buffers.size());
            
            int end = _offset + _length;
            for (int idx = _offset; idx < end; idx++)
            {
                buffers.add(_buffers.get(idx).duplicate());
            }
        }
        
        void complete()
        {
            // An entry may be completed only once.
            if (isComplete()) throw new IllegalStateException("already completed");
            // The length is fixed to the buffers appended since creation. Later appends by other
            // sources fall outside this window.
            _length = _buffers.size() - _offset; 
        }
        
        private void checkComplete()
        {
            if (!isComplete()) throw new IllegalStateException("incomplete");
        }
        
        boolean isComplete()
        {
            return _length >= 0;
        }
        
        private Map<BinaryParser, ParsedBinaryFieldData> _parser_cache = Collections.emptyMap(); 
        private BinaryValueFieldData _raw_field;
        private final List<ByteBuffer> _buffers;
        private final int _offset;
        private int _length = -1;
        
    }
    
    /**
     * Sources are matched by reference, not by equals, so two equal sources are cached and written
     * separately. 100 is only the expected size.
     */
    private final Map<DataSource, DataSourceCacheEntry> _cache = 
            new IdentityHashMap<DataSource, DataSourceCacheEntry>(100);
    
    private ArrayList<ByteBuffer> _buffer_list;
    private final ContextualUserStateFacade _user_state;
    private HttpTransaction _transaction = null;
    private ConnectionState _connection_state = null;

}
