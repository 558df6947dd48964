/*
 * Lists the browser kinds, each with an optional display text and a load-testing flag;
 * getDescription falls back to the constant's name when no text was given.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.TextFactory;

import java.io.Serializable;

public enum BrowserType implements Serializable
{
  InternetExplorer(false),
  Firefox(false),
          Chrome(true),
          /**
           * Only this constant sets a description, so its load-testing flag keeps the default
           * false.
           */
          PhantomJS(TextFactory.getText("Headless"));

  private String _description = null;
  private boolean _load_test = false;

  private BrowserType(String description)
  {
    _description = description;
  }

  private BrowserType(boolean load_test)
  {
    _load_test = load_test;
  }

  private BrowserType(String description, boolean load_test)
  {
    _description = description;
    _load_test = load_test;
  }

  public String getDescription()
  {
    return _description == null ? this.name() : _description;
  }

  public boolean isLoadTestingSupported()
  {
    return _load_test;
  }
}
