package com.aldelix.browser;

/**
 * One per-connection option of WinInet's proxy settings (INTERNET_PER_CONN_OPTION): its
 * option code and its value, written before a set and filled by a query.
 */
public class ConnectionOption<T>
{
	private ConnectionOption(int option_code)
	{
		_option_code = option_code;
	}

	/** INTERNET_PER_CONN_FLAGS: 1 direct, 2 proxy, 4 auto proxy url, 8 auto detect. */
	public static ConnectionOption<Integer> optionProxyTypeFlags()
	{
		return new ConnectionOption<Integer>(1);
	}

	/** INTERNET_PER_CONN_PROXY_SERVER */
	public static ConnectionOption<String> optionProxyServer()
	{
		return new ConnectionOption<String>(2);
	}

	/** INTERNET_PER_CONN_PROXY_BYPASS */
	public static ConnectionOption<String> optionProxyBypass()
	{
		return new ConnectionOption<String>(3);
	}

	/** INTERNET_PER_CONN_AUTOCONFIG_URL */
	public static ConnectionOption<String> optionProxyAutoconfigUrl()
	{
		return new ConnectionOption<String>(4);
	}

	/** INTERNET_PER_CONN_AUTODISCOVERY_FLAGS */
	public static ConnectionOption<Integer> optionProxyAutoDiscoveryFlags()
	{
		return new ConnectionOption<Integer>(5);
	}

	@Override
	public String toString()
	{
		return _option_code + "=" + _value;
	}

	public final int _option_code;
	public T _value;
}
