package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.io.Serializable;

/**
 * An {@link Identity} whose fields are constant strings.  A field that is
 * <code>null</code> is absent.
 */
public class FixedIdentity implements Identity, Serializable
{
  public FixedIdentity(String username, String password, String domain, String workstation)
  {
    _username = username;
    _password = password;
    _domain = domain;
    _workstation = workstation;
  }

  public String getUsername()
  {
    return _username;
  }

  public String getPassword()
  {
    return _password;
  }

  public String getDomain()
  {
    return _domain;
  }

  public String getWorkstation()
  {
    return _workstation;
  }

  @Override
  public DataSource<DataSourceAssembler> getSource(IdentityField field)
  {
    String value;
    switch (field) {
      case USERNAME:    value = _username; break;
      case PASSWORD:    value = _password; break;
      case DOMAIN:      value = _domain; break;
      case WORKSTATION: value = _workstation; break;
      default:          value = null;
    }
    if (value == null) {
      return null;
    }
    return new FixedValueSource<DataSourceAssembler>(DataSourceInitializer.createAutomaticContext(), value);
  }

  @Override
  public String toString()
  {
    return _domain == null ? String.valueOf(_username) : _domain + "\\" + _username;
  }

  private final String _username;
  private final String _password;
  private final String _domain;
  private final String _workstation;

  private static final long serialVersionUID = 1L;
}
