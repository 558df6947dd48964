package com.dalvinia.trainer.playback.datasource2;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Writes a new random (version 4) UUID each time the value is sent, in its
 * usual text form.
 */
public class UUIDv4DataSource<Implementation> extends AbstractDataSource<Implementation>
{
    private static final long serialVersionUID = -2309178622160948873L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - UUIDv4DataSource
     * </p>
     * 
     * @param init the creation context.
     */
    public UUIDv4DataSource(DataSourceInitializer init)
    {
        super(init);
    }

    @Override
    public void write(Implementation assembler)
    {
        ((IDataSourceAssembler)assembler).getAssembler().write(
                UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
    }
}
