package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A constant data source: writes a fixed run of bytes.
 */
public class ByteArrayDataSource<Implementation> extends AbstractDataSource<Implementation>
    implements ConstantDataSource<Implementation>
{
    private static final long serialVersionUID = 2853146270744019524L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - ByteArrayDataSource
     * </p>
     * 
     * @param init the creation context.
     * @param data the bytes to write; the source keeps the array.
     */
    public ByteArrayDataSource(DataSourceInitializer init, byte[] data)
    {
        super(init);
        if (data == null) throw new NullPointerException("data");
        _data = data;
    }

    /**
     * Creates a source that writes a copy of a region of the given bytes.
     * 
     * @param init the creation context.
     * @param data the bytes.
     * @param offset the start of the region.
     * @param length the length of the region.
     * @return the source.
     */
    public static <Implementation> ByteArrayDataSource<Implementation> createFromByteArray(
            DataSourceInitializer init, byte[] data, int offset, int length)
    {
        return new ByteArrayDataSource<Implementation>(init, Arrays.copyOfRange(data, offset, offset + length));
    }

    //------------------------------------------------------------------------------------
    @Override
    public void write(Implementation assembler)
    {
        ((IDataSourceAssembler)assembler).getAssembler().write(_data);
    }

    @Override
    public ByteBuffer getValue()
    {
        return ByteBuffer.wrap(_data).asReadOnlyBuffer();
    }

    @Override
    public int getLength()
    {
        return _data.length;
    }

    @Override
    public ConstantDataSource<Implementation> getSourceAt(int offset, int length)
    {
        validateSubRegion(this, offset, length);
        if (offset == 0 && length == _data.length) return this;
        return createFromByteArray(DataSourceInitializer.createCopyContext(this), _data, offset, length);
    }

    @Override
    public void writeRegion(DataSourceAssembler assembler, int offset, int length)
    {
        validateSubRegion(this, offset, length);
        assembler.write(_data, offset, length);
    }

    @Override
    public ConstantDataSource<Implementation> getStartingValue()
    {
        return this;
    }

    @Override
    public PartitionableDataSource<Implementation> replaceRegion(int offset, int length,
            DataSource<Implementation> replacement, DataSourceReplacementConflictHandler conflicthandler)
    {
        return new ConstantRegionReplacerDataSource<Implementation>(DataSourceInitializer.createCopyContext(this), this)
                .replaceRegion(offset, length, replacement, conflicthandler);
    }

    @Override
    public PartitionableDataSource<Implementation> replaceRegion(int offset, int length,
            DataSource<Implementation> replacement, DataSourceReplacementContext<Implementation> context)
    {
        return replaceRegion(offset, length, replacement, context.getConflictHandler());
    }

    /**
     * @return the bytes, read as text.
     */
    @Override
    public String toString()
    {
        return new String(_data, StandardCharsets.ISO_8859_1);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Arrays.equals(_data, ((ByteArrayDataSource<?>)o)._data);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(_data);
    }

    private final byte[] _data;
}
