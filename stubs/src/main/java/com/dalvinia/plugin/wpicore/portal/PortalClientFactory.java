package com.dalvinia.plugin.wpicore.portal;

import com.webperformance.portal.common.database.PortalServiceDatabase;

import java.io.IOException;

/**
 * Stand-in for the client entry point of the ePortal (the vendor's sign-in
 * and account service), which can't be had here. Its connections are
 * {@link PortalServiceDatabase} stand-ins: every account is a free, unpaid one.
 * Signing in takes any e-mail address with a password; there is no account
 * store to check the password against.
 */
public class PortalClientFactory
{
	/**
	 * Opens a connection for the calls that need no signed-in account (such as
	 * the AI quota, looked up by the hash of the account's e-mail address).
	 */
	public static PortalServiceDatabase createUnauthenticatedConnection()
	{
		return new PortalServiceDatabase();
	}

	/**
	 * Signs an account in.
	 *
	 * @param email the account's e-mail address
	 * @param password the account's password
	 * @return a connection of the signed-in account
	 * @throws IOException if the portal refuses the sign-in
	 */
	public static PortalServiceDatabase createConnection(String email, String password) throws IOException
	{
		if (email == null || email.trim().indexOf('@') <= 0)
			throw new IOException("Not an e-mail address: " + email);
		if (password == null || password.isEmpty())
			throw new IOException("A password is required");
		return new PortalServiceDatabase();
	}
}
