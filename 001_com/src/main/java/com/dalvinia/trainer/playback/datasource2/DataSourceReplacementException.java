package com.dalvinia.trainer.playback.datasource2;

/**
 * Thrown when a data source cannot be placed into a region because of the
 * regions that are already configured there.
 */
public class DataSourceReplacementException extends RuntimeException
{
    private static final long serialVersionUID = 5236186390217733364L;

    public DataSourceReplacementException(String message)
    {
        super(message);
    }
}
