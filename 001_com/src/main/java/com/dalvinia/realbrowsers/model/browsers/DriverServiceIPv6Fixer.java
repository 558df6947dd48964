package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.Debug;

import java.lang.reflect.Field;
import java.net.URL;

import org.openqa.selenium.remote.service.DriverService;

/**
 * A driver service is reached at "localhost", which some systems resolve to the IPv6 address
 * ::1 first, where the driver may not listen: this points the service at 127.0.0.1 instead.
 */
public final class DriverServiceIPv6Fixer
{
	private DriverServiceIPv6Fixer()
	{
	}

	public static void fixForIPv6Localhost(DriverService service)
	{
		try
		{
			URL url = service.getUrl();
			if (!"localhost".equals(url.getHost()))
				return;
			Field field = DriverService.class.getDeclaredField("url");
			field.setAccessible(true);
			field.set(service, new URL(url.getProtocol(), "127.0.0.1", url.getPort(), url.getFile()));
		}
		catch (Exception e)
		{
			Debug.log.out("DriverServiceIPv6Fixer.fixForIPv6Localhost() - keeping " + service.getUrl(), e);
		}
	}
}
