package com.aldelix.browser;

import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The proxy configuration of a browser (or of the system): whether a proxy is used, the proxy
 * of each protocol (entries "http=host:port", "https=host:port", "socks=host:port", the form
 * of Windows' ProxyServer setting and of Chrome's --proxy-server argument), the hosts reached
 * directly, and the automatic configuration (PAC) URL.
 *
 * Settings read from Windows' registry also keep each value in the form it was read (its
 * "resource"), so that the original can be written back exactly when recording ends.
 *
 * Only what the browsers need of it; the recorder reads the same settings to reach the
 * network through the user's own proxy.
 */
public class BrowserProxySettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	public BrowserProxySettings()
	{
	}

	/**
	 * @param proxies    the proxy of each protocol ("http=host:port"), or null for none
	 * @param exceptions the hosts reached directly, or null for none
	 */
	public BrowserProxySettings(boolean use_proxy, ArrayList<String> proxies, ArrayList<String> exceptions,
	                            boolean http11, boolean proxy_http11, String name)
	{
		_use_proxy = use_proxy;
		_proxies = proxies == null ? new ArrayList<String>() : proxies;
		_exceptions = exceptions == null ? new ArrayList<String>() : exceptions;
		_http11 = http11;
		_proxy_http11 = proxy_http11;
		_name = name;
	}

	/**
	 * @return settings that follow the system-wide proxy configuration
	 */
	public static BrowserProxySettings newUsingSystemSettings(String name)
	{
		BrowserProxySettings settings = new BrowserProxySettings(false, null, null, true, true, name);
		settings._use_system_settings = true;
		return settings;
	}

	public BrowserProxySettings getClone()
	{
		BrowserProxySettings clone = new BrowserProxySettings(_use_proxy, new ArrayList<String>(_proxies),
		                                                      new ArrayList<String>(_exceptions),
		                                                      _http11, _proxy_http11, _name);
		clone._use_system_settings = _use_system_settings;
		clone._use_auto_proxy = _use_auto_proxy;
		clone._auto_proxy = _auto_proxy;
		clone._auto_detected = _auto_detected;
		clone._bypass_local = _bypass_local;
		clone._refresh = _refresh;
		clone._user_scope = _user_scope;
		clone._ignore_calculator = _ignore_calculator;
		clone._preferences = new HashMap<String, Serializable>(_preferences);
		for (Map.Entry<String, BrowserProxySettings> entry : _alternates.entrySet())
			clone._alternates.put(entry.getKey(), entry.getValue().getClone());
		// the resources stay with the original: the clone is changed to be written
		return clone;
	}

	public String getName()
	{
		return _name;
	}

	public boolean getUseSystemSettings()
	{
		return _use_system_settings;
	}

	public boolean useProxy()
	{
		return _use_proxy;
	}

	public void setUseProxy(boolean use_proxy)
	{
		_use_proxy = use_proxy;
		_use_proxy_resource = null;
	}

	/**
	 * @param resource the value as read from the registry, or null
	 */
	public void setUseProxy(Object resource, boolean use_proxy)
	{
		_use_proxy = use_proxy;
		_use_proxy_resource = resource;
	}

	public Object getUseProxyResource()
	{
		return _use_proxy_resource;
	}

	/**
	 * @return the proxy of each protocol: "http=host:port", "https=host:port"...
	 */
	public ArrayList<String> getProxyProtocols()
	{
		return _proxies;
	}

	public void setProxyProtocols(Object resource, ArrayList<String> proxies)
	{
		_proxies = proxies;
		_proxies_resource = resource;
	}

	public Object getProxyProtocolsResource()
	{
		return _proxies_resource;
	}

	/**
	 * Sets the proxy of a protocol, replacing the one it had.
	 */
	public void setProxy(String protocol, String address)
	{
		String prefix = protocol + "=";
		for (int i = _proxies.size() - 1; i >= 0; i--)
		{
			if (_proxies.get(i).startsWith(prefix))
				_proxies.remove(i);
		}
		_proxies.add(prefix + address);
		_proxies_resource = null;
	}

	/**
	 * @return the host of the HTTP proxy, or null if there is none
	 */
	public String getHttpProxyHost()
	{
		return getProxyHost("http");
	}

	/**
	 * @return the port of the HTTP proxy (80 if it names none), or -1 if there is none
	 */
	public int getHttpProxyPort()
	{
		return getProxyPort("http");
	}

	/**
	 * @return the host of the HTTPS proxy, or null if there is none
	 */
	public String getHttpsProxyHost()
	{
		return getProxyHost("https");
	}

	/**
	 * @return the port of the HTTPS proxy (80 if it names none), or -1 if there is none
	 */
	public int getHttpsProxyPort()
	{
		return getProxyPort("https");
	}

	/**
	 * @return the "host[:port]" of a protocol's proxy: its own entry, else an entry without
	 *         protocol (one proxy for all); null if there is none
	 */
	private String getProxyAddress(String protocol)
	{
		String all = null;
		for (String proxy : _proxies)
		{
			int equals = proxy.indexOf('=');
			if (equals < 0)
				all = proxy.trim();
			else if (proxy.substring(0, equals).trim().equalsIgnoreCase(protocol))
				return proxy.substring(equals + 1).trim();
		}
		return all;
	}

	private String getProxyHost(String protocol)
	{
		String address = getProxyAddress(protocol);
		if (address == null || address.isEmpty())
			return null;
		int colon = address.lastIndexOf(':');
		return colon < 0 ? address : address.substring(0, colon);
	}

	private int getProxyPort(String protocol)
	{
		String address = getProxyAddress(protocol);
		if (address == null || address.isEmpty())
			return -1;
		int colon = address.lastIndexOf(':');
		try
		{
			return colon < 0 ? 80 : Integer.parseInt(address.substring(colon + 1).trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public ArrayList<String> getProxyExceptions()
	{
		return _exceptions;
	}

	public Object getProxyExceptionsResource()
	{
		return _exceptions_resource;
	}

	/**
	 * Sets the hosts reached directly.
	 *
	 * @param resource the exception list as read (a String of entries separated by ';', or a
	 *                 String[]), or null
	 * @param calculator the calculator of those hosts, or null for none
	 */
	public void setProxyIgnoreCalculator(Object resource, iProxyIgnoreCalculator calculator)
	{
		_exceptions_resource = resource;
		_ignore_calculator = calculator;
		_exceptions = new ArrayList<String>();
		if (resource instanceof String)
			Collections.addAll(_exceptions, ((String)resource).split(";"));
		else if (resource instanceof String[])
			Collections.addAll(_exceptions, (String[])resource);
	}

	public iProxyIgnoreCalculator getProxyIgnoreCalculator()
	{
		return _ignore_calculator;
	}

	public void setBypassLocalAddresses(boolean bypass)
	{
		_bypass_local = bypass;
	}

	public boolean useAutoProxy()
	{
		return _use_auto_proxy;
	}

	public void setUseAutoProxy(boolean use_auto_proxy)
	{
		_use_auto_proxy = use_auto_proxy;
	}

	/**
	 * @return the URL of the automatic configuration script, or null
	 */
	public String getAutoProxy()
	{
		return _auto_proxy;
	}

	public void setAutoProxy(String url)
	{
		_auto_proxy = url;
	}

	/**
	 * @return the URL of the automatic configuration script, or null if there is none
	 */
	public URL getAutoProxyUrl() throws MalformedURLException
	{
		return _auto_proxy == null || _auto_proxy.isEmpty() ? null : new URL(_auto_proxy);
	}

	/**
	 * @return true if the system detects the automatic configuration itself (WPAD)
	 */
	public boolean getSettingsAutoDetected()
	{
		return _auto_detected;
	}

	public void setSettingsAutoDetected(boolean detected)
	{
		_auto_detected = detected;
	}

	/**
	 * @param resource the ProxySettingsPerUser value as read (a registry resource), or null
	 * @param user_scope true if the settings are the user's own, false if they are the machine's
	 */
	public void setUserConfigurationScope(Object resource, boolean user_scope)
	{
		_scope_resource = resource;
		_user_scope = user_scope;
	}

	public Object getConfigurationScopeResource()
	{
		return _scope_resource;
	}

	public boolean isUserConfigurationScope()
	{
		return _user_scope;
	}

	public void setHttpVersion11(Object resource, boolean http11)
	{
		_http11_resource = resource;
		_http11 = http11;
	}

	public Object getHttpVersion11()
	{
		return _http11_resource;
	}

	public boolean willUseHttpVersion11()
	{
		return _http11;
	}

	public void setProxyHttpVersion11(Object resource, boolean proxy_http11)
	{
		_proxy_http11_resource = resource;
		_proxy_http11 = proxy_http11;
	}

	public Object getProxyHttpVersion11()
	{
		return _proxy_http11_resource;
	}

	public boolean willUseProxyHttpVersion11()
	{
		return _proxy_http11;
	}

	/**
	 * @param resource the page refresh mode as read, or null
	 * @param refresh true if pages are checked for newer versions on every visit
	 */
	public void setPageRefresh(Object resource, boolean refresh)
	{
		_refresh_resource = resource;
		_refresh = refresh;
	}

	public Object getPageRefreshResource()
	{
		return _refresh_resource;
	}

	public boolean willRefresh()
	{
		return _refresh;
	}

	/**
	 * @param settings the settings of each dial-up connection, by its name
	 */
	public void setAlternateConnectionSettings(Map<String, BrowserProxySettings> settings)
	{
		_alternates = new LinkedHashMap<String, BrowserProxySettings>(settings);
	}

	public Map<String, BrowserProxySettings> getAlternateConnections()
	{
		return _alternates;
	}

	/**
	 * @param options the WinInet connection options read (ConnectionOption), kept to be restored
	 */
	public void setConnectionOptionsResource(List<ConnectionOption<?>> options)
	{
		_connection_options = options;
	}

	public List<ConnectionOption<?>> getConnectionOptionsResource()
	{
		return _connection_options;
	}

	/**
	 * @return the browser's own preferences (beyond the proxy) to write back with the settings
	 */
	public Map<String, Serializable> getBrowserUserPreferences()
	{
		return _preferences;
	}

	public void setBrowserUserPreferences(Map<String, Serializable> preferences)
	{
		_preferences = new HashMap<String, Serializable>(preferences);
	}

	@Override
	public String toString()
	{
		if (_use_system_settings)
			return " [system settings]";
		StringBuilder text = new StringBuilder(" [");
		text.append(_use_proxy ? "proxy " + _proxies : "no proxy");
		if (!_exceptions.isEmpty())
			text.append(", except ").append(_exceptions);
		if (_auto_proxy != null)
			text.append(_use_auto_proxy ? ", auto " : ", auto (off) ").append(_auto_proxy);
		return text.append(']').toString();
	}

	private String _name;
	private boolean _use_system_settings;
	private boolean _use_proxy;
	private Object _use_proxy_resource;
	private ArrayList<String> _proxies = new ArrayList<String>();
	private Object _proxies_resource;
	private ArrayList<String> _exceptions = new ArrayList<String>();
	private Object _exceptions_resource;
	private iProxyIgnoreCalculator _ignore_calculator;
	private boolean _bypass_local;
	private boolean _use_auto_proxy;
	private String _auto_proxy;
	private boolean _auto_detected;
	private Object _scope_resource;
	private boolean _user_scope = true;
	private boolean _http11 = true;
	private Object _http11_resource;
	private boolean _proxy_http11 = true;
	private Object _proxy_http11_resource;
	private boolean _refresh;
	private Object _refresh_resource;
	private Map<String, BrowserProxySettings> _alternates = new LinkedHashMap<String, BrowserProxySettings>();
	private transient List<ConnectionOption<?>> _connection_options;
	private Map<String, Serializable> _preferences = new HashMap<String, Serializable>();
}
