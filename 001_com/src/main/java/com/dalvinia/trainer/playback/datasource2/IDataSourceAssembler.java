package com.dalvinia.trainer.playback.datasource2;

/**
 * Something data sources write to: it leads to the core {@link DataSourceAssembler}.
 */
public interface IDataSourceAssembler
{
    /**
     * @return the core assembler that collects the written data.
     */
    DataSourceAssembler getAssembler();
}
