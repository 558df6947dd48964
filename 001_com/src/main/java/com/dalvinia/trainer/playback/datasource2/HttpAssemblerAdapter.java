package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.SimpleAssembler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes requests through a {@link DataSourceAssembler}: the bytes sent for a transaction are
 * the value of its {@link HttpTransaction#getRequestDataSource() request data source}, with the
 * values the user's state gives its data sources.
 */
public class HttpAssemblerAdapter implements HttpAssembler<HttpRequest>
{
    public HttpAssemblerAdapter(DataSourceAssembler assembler)
    {
        _assembler = assembler;
    }

    public DataSourceAssembler getDataSourceAssembler()
    {
        return _assembler;
    }

    @Override
    public void setMessage(HttpRequest message, HttpTransaction txn)
    {
        _written.clear();
        startMessage(message, txn);
    }

    /**
     * Writes a message for the current transaction again (restarted), keeping the messages
     * written for it so far; the new message becomes the base message.
     */
    public void startMessage(HttpRequest message, HttpTransaction txn)
    {
        _txn = txn;
        _assembler.setTransaction(txn);
        _assembler.reset();
        _error = null;
        byte[] bytes;
        try {
            bytes = DataSourceAssembler.getValueAsByteArray(_assembler, txn.getRequestDataSource());
        }
        catch (OutOfDataError e) {
            Debug.log.out("HttpAssemblerAdapter.startMessage() - unable to assemble the request " + message.getRequestLine(), e);
            _error = e;
            bytes = new byte[0];
        }
        _output = ByteBuffer.wrap(bytes);
        // a request that could not be assembled is kept as recorded
        _written.add(_error == null ? bytes : SimpleAssembler.getBytes(message));
    }

    /**
     * @return the failure to assemble the last message, or null if it was assembled
     */
    public OutOfDataError getAssemblyError()
    {
        return _error;
    }

    @Override
    public HttpTransaction getTransaction()
    {
        return _txn;
    }

    @Override
    public boolean hasOutputPending()
    {
        return _output != null && _output.hasRemaining();
    }

    @Override
    public void fillOutputBuffer(ByteBuffer output)
    {
        if (_output == null) {
            return;
        }
        int count = Math.min(output.remaining(), _output.remaining());
        ByteBuffer slice = _output.duplicate();
        slice.limit(slice.position() + count);
        output.put(slice);
        _output.position(_output.position() + count);
    }

    @Override
    public int countHeldMessages()
    {
        return _written.size();
    }

    @Override
    public HttpRequest captureWrittenMessage(int index)
    {
        return HttpRequestFactory.parseRequest(_written.get(index));
    }

    @Override
    public int captureIndexOfBaseMessage()
    {
        return _written.size() - 1;
    }

    private final DataSourceAssembler _assembler;
    private final List<byte[]> _written = new ArrayList<byte[]>();
    private HttpTransaction _txn;
    private ByteBuffer _output;
    private OutOfDataError _error;
}
