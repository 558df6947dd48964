package com.dalvinia.net;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local addresses a load engine's users connect from (IP aliasing), as its configuration
 * file lists them ({@value #CONFIGURATION_FILE_NAME} in the preferences folder: one address a
 * line, # starts a comment). Addresses this machine does not have are left out; without the
 * file the users connect from the address the system chooses.
 */
public class NetworkAddressFactory
{
	private NetworkAddressFactory()
	{
	}

	/**
	 * Reads the configuration file again (before each test).
	 */
	public static synchronized void loadConfigurationFile()
	{
		File file = new File(SystemProperties.getPreferencesFileLocation(), CONFIGURATION_FILE_NAME);
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		if (file.isFile())
		{
			try
			{
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				{
					String address = line.replaceAll("#.*", "").trim();
					if (address.isEmpty())
						continue;
					InetAddress local = InetAddress.getByName(address);
					if (NetworkInterface.getByInetAddress(local) != null)
						addresses.add(local);
					else
						Debug.log.out("NetworkAddressFactory.loadConfigurationFile() - " + address + " is not an address of this machine");
				}
			}
			catch (IOException e)
			{
				Debug.log.out("NetworkAddressFactory.loadConfigurationFile() - unable to read " + file, e);
			}
			Debug.log.out("NetworkAddressFactory.loadConfigurationFile() - the users connect from " + addresses);
		}
		_addresses = Collections.unmodifiableList(addresses);
	}

	public static final String CONFIGURATION_FILE_NAME = "network_addresses.txt";

	private static List<InetAddress> _addresses = Collections.emptyList();
}
