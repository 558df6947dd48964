package com.dalvinia.trainer.playback.datasource2;

import java.util.Objects;

/**
 * A data source configured by a person, through the user interface or a tool.
 */
public class HumanDataSourceAuthor implements DataSourceAuthor
{
    private static final long serialVersionUID = 4021933851760913712L;

    /**
     * <p>
     * CTOR - HumanDataSourceAuthor
     * </p>
     * 
     * @param user the name of the user.
     */
    public HumanDataSourceAuthor(String user)
    {
        _user = user;
    }

    @Override
    public boolean isPro()
    {
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof HumanDataSourceAuthor) && Objects.equals(_user, ((HumanDataSourceAuthor)o)._user);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(_user);
    }

    @Override
    public String toString()
    {
        return String.valueOf(_user);
    }

    private final String _user;
}
