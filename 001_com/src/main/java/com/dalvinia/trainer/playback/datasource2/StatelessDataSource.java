package com.dalvinia.trainer.playback.datasource2;

/**
 * A data source whose output does not depend on the state of the virtual user:
 * it writes the same bytes every time.
 */
public interface StatelessDataSource<Implementation> extends DataSource<Implementation>
{
}
