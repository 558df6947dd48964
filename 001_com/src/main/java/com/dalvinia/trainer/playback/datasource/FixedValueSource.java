package com.dalvinia.trainer.playback.datasource;

import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.charset.StandardCharsets;

/**
 * Writes a fixed text, configured by the user.
 */
public class FixedValueSource<Implementation> extends ByteArrayDataSource<Implementation>
{
    private static final long serialVersionUID = -1709339130306862440L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - FixedValueSource
     * </p>
     * 
     * @param init the creation context.
     * @param content the text to write, in UTF-8.
     */
    public FixedValueSource(DataSourceInitializer init, String content)
    {
        super(init, content.getBytes(StandardCharsets.UTF_8));
        _content = content;
    }

    /**
     * @param init the creation context.
     * @param content the text to write.
     * @param charset the name of the character set to write it in; null for UTF-8.
     */
    public FixedValueSource(DataSourceInitializer init, String content, String charset)
    {
        super(init, content.getBytes(charset == null ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(charset)));
        _content = content;
    }

    //------------------------------------------------------------------------------------
    public String getContent()
    {
        return _content;
    }

    @Override
    public String toString()
    {
        return _content;
    }

    private final String _content;
}
