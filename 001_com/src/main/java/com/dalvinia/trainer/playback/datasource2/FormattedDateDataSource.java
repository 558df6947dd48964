package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a time, read from another data source as milliseconds since the Unix
 * epoch (e.g. a {@link CurrentUnixTimeDataSource}), in a chosen format: Unix
 * seconds, Unix milliseconds, or a date pattern.
 */
public class FormattedDateDataSource<Implementation> extends AbstractCompoundDataSource<Implementation>
{
    private static final long serialVersionUID = -5238950237016716745L;

    /**
     * How a time is written.
     */
    public interface TimeFormat extends Serializable
    {
        /**
         * @param millis the time, in milliseconds since the Unix epoch.
         * @return the time as text.
         */
        String format(long millis);
    }

    /**
     * A time written as a number since the Unix epoch.
     */
    public enum UnixTime implements TimeFormat
    {
        SECONDS(1000L), MILLISECONDS(1L);

        private UnixTime(long divisor)
        {
            _divisor = divisor;
        }

        @Override
        public String format(long millis)
        {
            return Long.toString(millis / _divisor);
        }

        private final long _divisor;
    }

    /**
     * A time written with a {@link SimpleDateFormat} pattern.
     */
    public static class FormattedTime implements TimeFormat
    {
        private static final long serialVersionUID = 2811207735694003118L;

        /**
         * @param pattern the {@link SimpleDateFormat} pattern.
         * @param locale the locale of month and day names.
         * @throws IllegalArgumentException if the pattern is not valid.
         */
        public FormattedTime(String pattern, Locale locale)
        {
            if (pattern == null) throw new NullPointerException("pattern");
            new SimpleDateFormat(pattern, locale);
            _pattern = pattern;
            _locale = locale;
        }

        @Override
        public String format(long millis)
        {
            return new SimpleDateFormat(_pattern, _locale).format(new Date(millis));
        }

        @Override
        public String toString()
        {
            return _pattern;
        }

        private final String _pattern;
        private final Locale _locale;
    }

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - FormattedDateDataSource
     * </p>
     * 
     * @param init the creation context.
     * @param time the source of the time, in milliseconds since the Unix epoch.
     * @param format how the time is written.
     */
    public FormattedDateDataSource(DataSourceInitializer init, DataSource<Implementation> time, TimeFormat format)
    {
        super(init);
        if (time == null) throw new NullPointerException("time");
        if (format == null) throw new NullPointerException("format");
        _time = time;
        _format = format;
    }

    @Override
    public void write(Implementation assembler) throws OutOfDataError
    {
        IDataSourceAssembler core = (IDataSourceAssembler)assembler;
        String text = DataSourceAssembler.getValueAsString(core, (DataSource)_time).trim();
        final long millis;
        try
        {
            millis = Long.parseLong(text);
        }
        catch (NumberFormatException ex)
        {
            throw new OutOfDataError("not a time in milliseconds: " + text, ex);
        }
        core.getAssembler().write(_format.format(millis).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected DataSource<Implementation> wrapChildReplacements(DataSourceReplacementContext<Implementation> replacements)
    {
        DataSource<Implementation> replacement = _time.replaceReferences(replacements);
        if (replacement == _time) return this;
        if (replacement == null) return null;
        return new FormattedDateDataSource<Implementation>(DataSourceInitializer.createCopyContext(this), replacement, _format);
    }

    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        return Collections.singleton(_time);
    }

    @Override
    public String toString()
    {
        return _format + "(" + _time + ")";
    }

    private final DataSource<Implementation> _time;
    private final TimeFormat _format;
}
