package com.dalvinia.trainer.playback.datasource2;

/**
 * The automatic steps of the load tester that configure data sources.
 */
public enum AutomatedDataSourceAuthor implements DataSourceAuthor
{
    /** default structure built around the recorded content */
    Automatic(false),
    /** the recorded content itself */
    Recorded(false),
    /** sources configured for every transaction (content length, cookies, host, ...) */
    Preconfigured(false),
    /** authentication headers */
    Authenticator(false),
    /** proxified start lines and proxy headers */
    Proxifier(false),
    /** automatic state management */
    ASM(true);

    private AutomatedDataSourceAuthor(boolean pro)
    {
        _pro = pro;
    }

    @Override
    public boolean isPro()
    {
        return _pro;
    }

    private final boolean _pro;
}
