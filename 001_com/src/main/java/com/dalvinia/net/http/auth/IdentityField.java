package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * The fields of an {@link Identity}.
 */
public enum IdentityField
{
  USERNAME,
  PASSWORD,
  DOMAIN,
  WORKSTATION;

  /**
   * @return the source of this field in the identity, or <code>null</code>
   *   when there is no identity or it lacks the field
   */
  public DataSource<DataSourceAssembler> getSource(Identity id)
  {
    return id == null ? null : id.getSource(this);
  }
}
