package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.MissingVariableError;
import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.userstate.IUserStateElement;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

import java.util.Objects;

/**
 * Writes the value of a user variable of the virtual user: a value extracted
 * from an earlier response, or set by a script.
 */
public class UserStateSource<Implementation> extends AbstractDataSource<Implementation>
{
    private static final long serialVersionUID = 2990640788658224165L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - UserStateSource
     * </p>
     * 
     * @param init the creation context.
     * @param variable_name the name of the user variable.
     */
    public UserStateSource(DataSourceInitializer init, String variable_name)
    {
        super(init);
        if (variable_name == null) throw new NullPointerException("variable_name");
        _variable_name = variable_name;
    }

    @Override
    public void write(Implementation assembler) throws OutOfDataError
    {
        IDataSourceAssembler core = (IDataSourceAssembler)assembler;
        IUserStateElement variable = core.getAssembler().getContextualUserState().getUserVariable(_variable_name);
        if (variable == null || variable.getValue() == null) throw new MissingVariableError(_variable_name);
        core.getAssembler().write(variable.getValue());
    }

    //------------------------------------------------------------------------------------
    public String getVariableName()
    {
        return _variable_name;
    }

    @Override
    public String toString()
    {
        return _variable_name;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(_variable_name, ((UserStateSource<?>)o)._variable_name);
    }

    @Override
    public int hashCode()
    {
        return _variable_name.hashCode();
    }

    private final String _variable_name;
}
