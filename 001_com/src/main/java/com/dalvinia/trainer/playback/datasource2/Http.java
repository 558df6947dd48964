package com.dalvinia.trainer.playback.datasource2;

/**
 * The assembler of HTTP requests: data sources of requests write to it.
 */
public interface Http extends IDataSourceAssembler
{
}
