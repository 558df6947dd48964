package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Writes constant content in which regions are written by other data sources.
 * Regions are addressed in the coordinates of the constant content; a region
 * whose source is removed writes the constant content again.
 */
public class ConstantRegionReplacerDataSource<Implementation> extends AbstractCompoundDataSource<Implementation>
    implements PartitionableDataSource<Implementation>
{
    private static final long serialVersionUID = -6048150734226427861L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - ConstantRegionReplacerDataSource
     * </p>
     * 
     * @param init the creation context.
     * @param base the constant content.
     */
    public ConstantRegionReplacerDataSource(DataSourceInitializer init, ConstantDataSource<Implementation> base)
    {
        this(init, base, Collections.<Region<Implementation>>emptyList());
    }

    private ConstantRegionReplacerDataSource(DataSourceInitializer init, ConstantDataSource<Implementation> base,
            List<Region<Implementation>> regions)
    {
        super(init);
        _base = base;
        _regions = regions;
    }

    //------------------------------------------------------------------------------------
    @Override
    public void write(Implementation assembler) throws OutOfDataError
    {
        DataSourceAssembler core = ((IDataSourceAssembler)assembler).getAssembler();
        ByteBuffer base = _base.getValue();
        int start = base.position();
        int position = 0;
        for (Region<Implementation> region : _regions)
        {
            writeBase(core, base, start, position, region._offset);
            DataSourceAssembler.write((IDataSourceAssembler)assembler, (DataSource)region._source);
            position = region._offset + region._length;
        }
        writeBase(core, base, start, position, _base.getLength());
    }

    private static void writeBase(DataSourceAssembler core, ByteBuffer base, int start, int from, int to)
    {
        if (to <= from) return;
        ByteBuffer slice = base.duplicate();
        slice.limit(start + to).position(start + from);
        core.write(slice);
    }

    @Override
    public int getLength()
    {
        return _base.getLength();
    }

    @Override
    public DataSource<Implementation> getSourceAt(int offset, int length)
    {
        validateSubRegion(this, offset, length);
        if (offset == 0 && length == getLength()) return this;
        List<Region<Implementation>> inside = new ArrayList<Region<Implementation>>();
        for (Region<Implementation> region : _regions)
        {
            if (region._offset == offset && region._length == length && length > 0) return region._source;
            if (region.overlaps(offset, length))
            {
                // a part of one region (the value of a Cookie header line) is written by the region's source
                if (region._offset <= offset && offset + length <= region._offset + region._length)
                {
                    if (region._source instanceof PartitionableDataSource)
                        return ((PartitionableDataSource<Implementation>)region._source).getSourceAt(offset - region._offset, length);
                    return region._source;
                }
                if (region._offset < offset || region._offset + region._length > offset + length)
                    throw new IllegalArgumentException("region [" + offset + ":" + length + "] splits the source of ["
                            + region._offset + ":" + region._length + "]");
            }
            if (region._offset >= offset && region._offset + region._length <= offset + length
                    && !(region._length == 0 && (region._offset == offset || region._offset == offset + length)))
            {
                inside.add(new Region<Implementation>(region._offset - offset, region._length, region._source));
            }
        }
        ConstantDataSource<Implementation> base = _base.getSourceAt(offset, length);
        if (inside.isEmpty()) return base;
        return new ConstantRegionReplacerDataSource<Implementation>(DataSourceInitializer.createCopyContext(this), base, inside);
    }

    @Override
    public void writeRegion(DataSourceAssembler assembler, int offset, int length) throws OutOfDataError
    {
        DataSourceAssembler.write(assembler, (DataSource)getSourceAt(offset, length));
    }

    @Override
    public ConstantDataSource<Implementation> getStartingValue()
    {
        return _base;
    }

    @Override
    public PartitionableDataSource<Implementation> replaceRegion(int offset, int length,
            DataSource<Implementation> replacement, DataSourceReplacementConflictHandler conflicthandler)
    {
        validateSubRegion(this, offset, length);
        List<Region<Implementation>> regions = new ArrayList<Region<Implementation>>(_regions.size() + 1);
        int insert_at = -1;
        for (Region<Implementation> region : _regions)
        {
            boolean same = region._offset == offset && region._length == length;
            boolean covered = region._offset >= offset && region._offset + region._length <= offset + length;
            if (same || region.overlaps(offset, length))
            {
                if (removes(conflicthandler, same, covered)) continue;
                // insertions at the same point may share it; anything else conflicts
                if (!same || length > 0)
                {
                    throw new DataSourceReplacementException("region [" + offset + ":" + length + "] conflicts with the configured region ["
                            + region._offset + ":" + region._length + "] (" + conflicthandler + ")");
                }
            }
            if (insert_at < 0 && precedes(offset, length, region, conflicthandler)) insert_at = regions.size();
            regions.add(region);
        }
        if (replacement != null)
        {
            Region<Implementation> added = new Region<Implementation>(offset, length, replacement);
            if (insert_at < 0) regions.add(added);
            else regions.add(insert_at, added);
        }
        return new ConstantRegionReplacerDataSource<Implementation>(DataSourceInitializer.createCopyContext(this), _base, regions);
    }

    /** Returns true if the handler removes an existing region met by a new one */
    private static boolean removes(DataSourceReplacementConflictHandler handler, boolean same, boolean covered)
    {
        switch (handler)
        {
            case REPLACE_ALL:
                return true;
            case REPLACE_COMPLETELY_OVERLAPPED:
                return covered;
            case REPLACE_EXACT_MATCH:
                return same;
            default:
                return false;
        }
    }

    /** Returns true if a new region goes before the given existing one */
    private static boolean precedes(int offset, int length, Region<?> region, DataSourceReplacementConflictHandler handler)
    {
        if (offset != region._offset) return offset < region._offset;
        if ((length == 0) != (region._length == 0)) return length == 0;
        return handler == DataSourceReplacementConflictHandler.INSERT_BEFORE;
    }

    @Override
    public PartitionableDataSource<Implementation> replaceRegion(int offset, int length,
            DataSource<Implementation> replacement, DataSourceReplacementContext<Implementation> context)
    {
        return replaceRegion(offset, length, replacement, context.getConflictHandler());
    }

    @Override
    protected DataSource<Implementation> wrapChildReplacements(DataSourceReplacementContext<Implementation> replacements)
    {
        List<Region<Implementation>> regions = new ArrayList<Region<Implementation>>(_regions.size());
        boolean changed = false;
        for (Region<Implementation> region : _regions)
        {
            DataSource<Implementation> source = region._source.replaceReferences(replacements);
            if (source != region._source) changed = true;
            // a removed source leaves the constant content in place
            if (source != null) regions.add(new Region<Implementation>(region._offset, region._length, source));
        }
        if (!changed) return this;
        return new ConstantRegionReplacerDataSource<Implementation>(DataSourceInitializer.createCopyContext(this), _base, regions);
    }

    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        List<DataSource<Implementation>> references = new ArrayList<DataSource<Implementation>>(_regions.size());
        for (Region<Implementation> region : _regions)
        {
            references.add(region._source);
        }
        return references;
    }

    private static final class Region<Implementation> implements Serializable
    {
        private static final long serialVersionUID = 7169127620745522810L;

        Region(int offset, int length, DataSource<Implementation> source)
        {
            _offset = offset;
            _length = length;
            _source = source;
        }

        /** true if the region shares content with [offset:length], or a point insertion falls strictly inside the other */
        boolean overlaps(int offset, int length)
        {
            int end = offset + length;
            int region_end = _offset + _length;
            if (length == 0) return _offset < offset && offset < region_end;
            if (_length == 0) return offset < _offset && _offset < end;
            return _offset < end && offset < region_end;
        }

        final int _offset;
        final int _length;
        final DataSource<Implementation> _source;
    }

    private final ConstantDataSource<Implementation> _base;
    private final List<Region<Implementation>> _regions;
}
