package com.dalvinia.trainer.playback.datasource2;

import java.nio.charset.StandardCharsets;

/**
 * Writes the current time when the value is sent: milliseconds since the Unix
 * epoch, in decimal.
 */
public class CurrentUnixTimeDataSource<Implementation> extends AbstractDataSource<Implementation>
{
    private static final long serialVersionUID = 7457017722581353011L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - CurrentUnixTimeDataSource
     * </p>
     * 
     * @param init the creation context.
     */
    public CurrentUnixTimeDataSource(DataSourceInitializer init)
    {
        super(init);
    }

    @Override
    public void write(Implementation assembler)
    {
        ((IDataSourceAssembler)assembler).getAssembler().write(
                Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
    }
}
