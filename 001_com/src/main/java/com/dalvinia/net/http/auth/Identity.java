package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * The credentials a virtual user authenticates with. Each field is given by a
 * data source, so that it can come from a dataset as well as a fixed value.
 */
public interface Identity
{
  /**
   * @return the source of the given field, or <code>null</code> when this
   *   identity has none
   */
  public DataSource<DataSourceAssembler> getSource(IdentityField field);
}
