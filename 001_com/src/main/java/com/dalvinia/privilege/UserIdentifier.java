package com.dalvinia.privilege;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.XPSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.usage.UsageLoggingManager;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Stores a unique ID for a user, associating client software licenses with
 * a specific person (as opposed to a specific machine based on the ID loaded
 * from the virtual IID file).  This is done by writing a COM class ID in the
 * Windows registry.  The CLSID is the same for every installation of this
 * application, but for each user it gets a value.  The value is used when
 * writing, copying, and validating privileges for this software, in order
 * to make sure every privilege file is in fact valid only for the current
 * user and not for other users on the same computer.
 * <p/>
 * If the AppClassId is not found in a WPI COM class for which this application
 * provides the server, then the first instance of the application that finds
 * the App ID will create and initialize it with a random UUID value.
 */
public abstract class UserIdentifier
{
	/**
	 * Returns the id; in most cases this is just a getter, but if the id
	 * has not yet been looked up then this method will look up the current id
	 * in the registry or create one.
	 *
	 * @return Full id value to use to uniquely identify the user.
	 * @throws IdentifierLookupException
	 */
	public static synchronized UUID getUserLicenseId() throws IdentifierLookupException
	{
		// A failed lookup leaves the cache null, so the next call tries the lookup again.
		if(_user_id == null)
		{
			_user_id = lookupUserLicenseId();
		}
		return _user_id;
	}

	/**
	 * If an identifier already exists, it is replaced.  This should be used
	 * when starting with a clean environment.
	 */
	public static synchronized UUID wipeId() throws IdentifierLookupException
	{
		// Cleared first so that if replacement fails, the next getUserLicenseId() call looks the
		// id up again instead of returning the old one.
		_user_id = null;
		try
		{
			if(SystemFactory.getInstance().getSystem().isWindows())
			{
				_user_id = wipeWindowsId();
			}
			else
			{
				_user_id = UUID.fromString(UsageLoggingManager.getInstance().resetIID());
			}
		}
		catch(UnsatisfiedLinkError ule)
		{
			// If libs not found, then not in official build
			_user_id = UUID.fromString(UsageLoggingManager.getInstance().resetIID());
		}
		return _user_id;
	}

	/**
	 * Returns true if the privilege is user-locked and the user id recorded
	 * in the privilege does not match this user's (machine's) id
	 */
	public static boolean isActivatedOnDifferentWorkstation(PrivilegeSet priv) throws IdentifierLookupException
	{
		UUID id = priv.getUserIdentifier();
		// A null id means the privilege is not user-locked, so this returns false without looking
		// up the local id.
		return id != null && !getUserLicenseId().equals(id);
	}

	private static UUID lookupUserLicenseId() throws IdentifierLookupException
	{
		UUID id;
		try
		{
			if(SystemFactory.getInstance().getSystem().isWindows())
			{
				id = getWindowsUserLicenseId();
			}
			else
			{
				// UUID.fromString rejects a malformed IID with an unchecked
				// IllegalArgumentException, which is not wrapped in IdentifierLookupException.
				id = UUID.fromString(UsageLoggingManager.getInstance().getIID());
			}
		}
		catch(UnsatisfiedLinkError ule)
		{
			// If libs not found, then not in official build
			id = UUID.fromString(UsageLoggingManager.getInstance().getIID());
		}
		return id;
	}

	private static UUID getWindowsUserLicenseId() throws IdentifierLookupException {
		UUID value = null;
		try
		{
			RegistryKey key = createWindowsKeyAccess();
			try {
				value = UUID.fromString(key.getStringValue(ID_VALUE_NAME));
			}
			catch (NoSuchElementException nsee)
			{
				// Only a missing value is replaced; a stored value that is not a UUID is reported
				// as an error and left in place.
				value = createReplacementWindowsId(key);
			}
			catch(IllegalArgumentException iae)
			{
				throw new IdentifierLookupException(iae);
			}
			finally
			{
				key.close();
			}
		}
		catch(IOException ex)
		{
			throw new IdentifierLookupException(ex);
		}
		return value;
	}

	private static RegistryKey createWindowsKeyAccess() throws IOException
	{
		String keyname = getWindowsIdentifierKeyName();
		int acc_rights = getRegAccessMask();
		RegistryKey hkcu = RegistryRoot.openRegistryCurrentUser(4|acc_rights);
		RegistryKey winkey;
		try
		{
			winkey = hkcu.createAndGetSubKey(keyname, false,
							 7|acc_rights);
		}
		finally
		{
			// The root handle is only needed to reach the subkey; the returned key stays open and
			// the caller must close it.
			hkcu.close();
		}
		try
		{
			// A failure here is only logged; the id value is still read from and written to the
			// returned key.
			winkey.createAndGetSubKey("DefaultIcon", false, 1|acc_rights).close();
		}
		catch(IOException ex)
		{
			logException("createWindowsKeyAccess() - error creating DefaultIcon field", ex);
			// No further action warranted; continue operating without failing
		}
		return winkey;
	}

	private static UUID wipeWindowsId() throws IdentifierLookupException {
		try
		{
			RegistryKey key = createWindowsKeyAccess();
			try {
				return createReplacementWindowsId(key);
			} finally {
				key.close();
			}
		}
		catch(IOException ex)
		{
			throw new IdentifierLookupException(ex);
		}
	}

	private static UUID createReplacementWindowsId(RegistryKey key) throws IOException
	{
		UUID replacement_value = UUID.randomUUID();
		key.setStringValue(ID_VALUE_NAME, replacement_value.toString());

		try
		{
			// The value is already set, so a flush failure is only logged and the new id is still
			// returned.
			key.flush();
		}
		catch(IOException ex)
		{
			logException("createWindowsId - error flushing updated id to registry", ex);
			// No further action warranted; continue operating without failing
		}
		return replacement_value;
	}

	private static String getWindowsIdentifierKeyName()
	{
		// The capacity is the prefix plus the 38-character braced GUID, 23 + 38 = 61, so the
		// builder never has to grow.
		StringBuilder builder = new StringBuilder(
		                "Software\\Classes\\CLSID\\".length() + "{00000000-0000-0000-0000-000000000000}".length());
		builder.append("Software\\Classes\\CLSID\\");
		appendGuid(builder, WIN_ID);
		return builder.toString();
	}

	private static void writeHex(StringBuilder builder, int value, int bytes)
	{
		String str = Integer.toHexString(value).toUpperCase();
		// Pads on the left to two hex digits per byte; for example, 0x1A with bytes 2 gives
		// "001A".
		int nibbles = bytes << 1;
		while(nibbles-- > str.length())
		{
			builder.append('0');
		}
		builder.append(str);
	}

	private static void appendGuid(StringBuilder regkey, byte[] guid)
	{
		ByteBuffer buffer = ByteBuffer.wrap(guid);
		// The int and three shorts are read little-endian, so bytes 01 02 03 04 give "04030201";
		// the remaining bytes follow in array order. Needs at least 10 bytes.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		regkey.append('{');
		writeHex(regkey, buffer.getInt(), 4);
		int ct;
		for(ct = 3; ct > 0; ct--)
		{
			regkey.append('-');
			writeHex(regkey, buffer.getShort() & 0xFFFF, 2);
		}
		regkey.append('-');
		while(buffer.hasRemaining())
		{
			writeHex(regkey, buffer.get() & 0xFF, 1);
		}
		regkey.append('}');
	}

	private static void logException(String message, Exception ex)
	{
		// Without the detail flag, only the message is logged, not the stack trace.
		if(!DEBUG_DETAIL)
		{
			ex = null;
		}
		Debug.log.out(message, ex);
	}

	private static byte[] WIN_ID = {
			(byte) 0xab, (byte) 0x7d, (byte) 0x5e, (byte) 0x1f,
			(byte) 0xab, (byte) 0xae, (byte) 0x48, (byte) 0x4e,
			(byte) 0x2c, (byte) 0x87, (byte) 0x65, (byte)0x42,
			(byte) 0xdd, (byte) 0x52, (byte) 0x27, (byte) 0xb7
	};

	private static final String ID_VALUE_NAME = "ActiveId";

	private static UUID _user_id = null;

  private static volatile int REG_ACCESS_MASK = -1;

  private static synchronized int getRegAccessMask()
  {
    // -1 means the mask has not been computed yet; it is worked out once and then reused.
    if (REG_ACCESS_MASK == -1) {
      try {
        if (SystemFactory.getInstance().getSystem() instanceof XPSystem) {
          REG_ACCESS_MASK = 512;
        } else {
          REG_ACCESS_MASK = 0;
        }
      } catch (UnsatisfiedLinkError ule) {
        // If libs not found, then not in official build.
        // just use default access
        Debug.log.out("UserIdentifier: Native libraries not available, using default registry access", ule);
        REG_ACCESS_MASK = 0;
      }
    }
    return REG_ACCESS_MASK;
  }

  public static final boolean DEBUG_DETAIL = DebugProperties.getDebugState("UserIdentifier.detail_exceptions");
}
