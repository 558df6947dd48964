package com.dalvinia.trainer.playback.datasource2;

/**
 * The assembler of the text a real browser types: data sources of browser steps write to it.
 */
public interface RealBrowser extends IDataSourceAssembler
{
}
