package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.javascript.ScriptException;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

import java.nio.charset.StandardCharsets;

/**
 * Writes the value returned by the {@code getValue(userState)} function of a
 * script, in UTF-8.
 */
public class ScriptedFieldSource<Implementation> extends AbstractDataSource<Implementation>
{
    private static final long serialVersionUID = 5028714338162009416L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - ScriptedFieldSource
     * </p>
     * 
     * @param init the creation context.
     * @param script the script that supplies the value.
     */
    public ScriptedFieldSource(DataSourceInitializer init, DatasourceScript script)
    {
        super(init);
        if (script == null) throw new NullPointerException("script");
        _script = script;
    }

    @Override
    public void write(Implementation assembler) throws OutOfDataError
    {
        IDataSourceAssembler core = (IDataSourceAssembler)assembler;
        final Object value;
        try
        {
            value = _script.getValue(core.getAssembler().getContextualUserState());
        }
        catch (ScriptException ex)
        {
            throw new OutOfDataError("script " + _script + " failed: " + ex.getMessage(), ex);
        }
        if (value == null) throw new OutOfDataError("script " + _script + " returned no value");
        core.getAssembler().write(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString()
    {
        return _script.toString();
    }

    private final DatasourceScript _script;
}
