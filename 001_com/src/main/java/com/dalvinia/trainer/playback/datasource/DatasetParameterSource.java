package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.param.ParameterProvider;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

import java.util.Objects;

/**
 * Writes the value of a dataset column, from the row the virtual user holds.
 */
public class DatasetParameterSource<Implementation> extends AbstractDataSource<Implementation>
{
    private static final long serialVersionUID = -6420858466391460011L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - DatasetParameterSource
     * </p>
     * 
     * @param init the creation context.
     * @param param the dataset and column.
     */
    public DatasetParameterSource(DataSourceInitializer init, ParamID param)
    {
        super(init);
        if (param == null) throw new NullPointerException("param");
        _param = param;
    }

    @Override
    public void write(Implementation assembler) throws OutOfDataError
    {
        DataSourceAssembler core = ((IDataSourceAssembler)assembler).getAssembler();
        ParameterProvider provider = core.getContextualUserState().getParameterProvider();
        if (provider == null) throw new OutOfDataError("no dataset available for " + _param);
        core.write(provider.getValue(_param));
    }

    //------------------------------------------------------------------------------------
    public ParamID getParamID()
    {
        return _param;
    }

    @Override
    public String toString()
    {
        return String.valueOf(_param);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(_param, ((DatasetParameterSource<?>)o)._param);
    }

    @Override
    public int hashCode()
    {
        return _param.hashCode();
    }

    private final ParamID _param;
}
