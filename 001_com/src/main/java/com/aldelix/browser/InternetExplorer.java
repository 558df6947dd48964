package com.aldelix.browser;

import com.dalvinia.windows.inet.InternetHandle;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryReference;

import java.io.IOException;

/**
 * Internet Explorer's settings, which are Windows' system-wide proxy settings (WinInet's).
 */
public final class InternetExplorer
{
	private InternetExplorer()
	{
	}

	/**
	 * A value of Internet Explorer's settings in the registry, as read, with where it is kept.
	 */
	static class RegistryResource extends WindowsProxySettings.RegistryResource
	{
		private static final long serialVersionUID = 1L;

		RegistryResource(RegistryResource resource, Object value)
		{
			super(resource, value);
		}

		RegistryResource(RegistryReference reference, RegistryKey key, int type, String name) throws IOException
		{
			super(reference, key, type, name);
		}
	}

	/**
	 * Asks Windows for the automatic proxy configuration URL of the network (WPAD).
	 *
	 * @param detect_flags 1: through DHCP, 2: through a DNS lookup
	 * @return the URL found, or null
	 */
	public static String detectAutoProxyUrl(int buffer_size, int detect_flags) throws IOException
	{
		return InternetHandle.GLOBAL_HANDLE.detectAutoProxyUrl(buffer_size, detect_flags);
	}
}
