package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.Coordinates1D;

import java.io.Serializable;

/**
 * Base for data sources whose only common state is the meta data taken from the initializer.
 */
public abstract class AbstractDataSource<Implementation> implements DataSource<Implementation>, Serializable
{
    private static final long serialVersionUID = -4146619991914950193L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - AbstractDataSource
     * </p>
     * 
     */
     public AbstractDataSource(DataSourceInitializer init)
    {
        _meta = init.getMetaData();
    }
    
    /**
     * <p>
     * CTOR - AbstractDataSource
     * </p>
     * 
     */
     protected AbstractDataSource(AbstractDataSource<Implementation> copy)
    {
        // A copy shares the same meta data reference.
        _meta = copy._meta;
    }
    
    public static final <Implementation> DataSource<Implementation> replaceReference(
            DataSource<Implementation> root, 
            DataSource<Implementation> ref, 
            DataSource<Implementation> replacement)
    {
        // Compared by reference: when the root itself is the reference, the replacement is
        // returned directly with no traversal.
        if (ref == root) return replacement;
        DataSourceReplacementContext<Implementation> context = 
                new DataSourceReplacementContext<Implementation>();
        context.substitueReplacement(ref, replacement);
        // Otherwise the root is rebuilt through a context that maps ref to replacement.
        return root.replaceReferences(context);
    }

    /**
     *  Replaces all references in this object based on the given context
     */
    @Override
    public DataSource<Implementation> replaceReferences(DataSourceReplacementContext<Implementation> replacements) 
    {
        // Only this object is looked up in the context here; no child sources are visited.
        return replacements.replaceValue(this);
    }

    @Override
    public String toString()
    {
        return TextFactory.getText(this.getClass().getSimpleName());
    }
    
    //------------------------------------------------------------------------------------
    @Override
    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    private final DataSourceMetaData _meta;
    
    /**
     * Validates that a subregion (offset, length) is within the bounds of a source's actual length,
     * throwing an IllegalArgumentException if the region exceeds bounds.
     * 
     * This method also validates the requested region against [0, source.getLength()]
     * by calling validateRangeContainsRange() from {@link Coordinates1D}.
     * 
     * @param source The source to validate against
     * @param offset The offset within the source
     * @param length The length to extract from the offset position
     * @throws IllegalArgumentException if the region exceeds source bounds
     */
    protected static void validateSubRegion(PartitionableDataSource source, int offset, int length) 
    {
        // Validate that both offset and length are non-negative
        if ((offset | length) < 0) throw new IllegalArgumentException("offset: " + offset + ", length: " + length);
        
        // Get the source's actual length
        int source_length = source.getLength();
        if (source_length < 0) {
            throw new IllegalArgumentException("Invalid source length: " 
                    + source_length + " for source: " + source.getClass().getSimpleName());
        }
        
        // Ensure the requested region is entirely within bounds using endpoint check
        int end_offset = offset + length;
        // The end may equal the source length. With a source length of 8, offset 2 and length 6
        // give end 8, which is accepted. Offset 4 and length 6 give end 10, which is rejected.
        if (end_offset > source_length) {
            throw new IllegalArgumentException(
                    "Region [offset=" + offset + ", length=" + length + ", end=" + end_offset + "] " +
                    "exceeds source bounds [0, " + source_length + "] for source: " 
                    + source.getClass().getSimpleName());
        }
        
        // Use Coordinates1D to verify the requested region lies within the source bounds.
        Coordinates1D.validateRangeContainsRange(0, source_length, offset, length);
    }
}
