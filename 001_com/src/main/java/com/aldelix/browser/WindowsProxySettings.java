/*
 * Reads the Windows proxy configuration from the registry and from per-connection options into a
 * BrowserProxySettings, and writes such a settings object back. Each value is kept twice: as the
 * raw registry value (or RegistryResource) and as the parsed boolean or list, so that a later
 * write can reproduce the original registry type and location. Reading first uses the
 * ProxySettingsPerUser value to pick the per-user or machine-wide key. Writing restores that scope
 * value, writes each setting to the current-user key, then, when enabled, pushes connection
 * options through InternetHandle for the default and every alternate connection. A static
 * initializer decides once which launch contexts use that connection-option API.
 */
package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.VistaSystem;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.AutoProxyCalculator;
import com.dalvinia.net.http.proxy.ProxyIgnoreList;
import com.dalvinia.net.http.proxy.WildcardHostIgnoreFilter;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.windows.inet.InternetHandle;
import com.dalvinia.windows.ras.RasEntryName;
import com.dalvinia.windows.registry.CurrentUserReference;
import com.dalvinia.windows.registry.InvalidRegistryTypeException;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RegistryRoot;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility class for reading and writing proxy settings in windows
 */
public final class WindowsProxySettings {

    /**
     * Snapshot of one registry value: the reference it was read from, the value itself and the
     * registry type it really had, so it can be written back later in exactly the same form.
     */
    static class RegistryResource implements Serializable {
    	final RegistryReference _storage_reference;
    	final Object _resource_value;
    	final int _reg_type;

		private static final long serialVersionUID = -3821745700665108610L;

    	/**
    	 * Keeps the location and registry type of an existing resource but swaps in a new value;
    	 * booleanToResource uses it to rewrite a flag in its original form.
    	 */
    	RegistryResource(final RegistryResource resource, final Object value) {
    		_storage_reference = resource._storage_reference;
    		_reg_type = resource._reg_type;
    		_resource_value = value;
    	}

    	/**
    	 * Reads the named value as the requested type. If the stored type differs, the exception
    	 * reports the actual type and the loop reads again with it. Example: asking for type 4
    	 * when the value is stored as type 3 fails once, then reads a byte array and records type
    	 * 3. A missing value leaves the value null and the type as requested.
    	 */
    	RegistryResource(final RegistryReference reference, final RegistryKey key, int type, final String name) throws IOException {
    		Object value = null;
    		do {
    			try {
        			switch(type) {
        			case 1: //REG_SZ
        				value = key.getStringValue(name);
        				break;
        			case 7: //REG_MULTI_SZ
        				final List<String> nv = key.getMultiStringValue(name);
        				value = nv.toArray(new String[nv.size()]);
        				break;
        			case 4: //REG_DWORD
        				value = key.getIntValue(name);
        				break;
        			case 11: //REG_QWORD
        				value = key.getLongValue(name);
        				break;
        			case 2: //REG_EXPAND_SZ
        				value = key.getExpandableStringValue(name);
        				break;
        			case 3: //REG_BINARY
        				value = key.getBinaryValue(name);
        				break;
        			default:
        				// This exception is not caught here, so an unknown type, including one
        				// reported by the registry, escapes from the constructor.
        				throw new IllegalArgumentException("Unsupported registry type: " + type);
        			}
    			}
    			catch(final InvalidRegistryTypeException irte) {
    				//the value has a different type than requested.
    				//Re-read type and try again
    				type = irte.TYPE;
    				// The value is still null at this point, so the while condition sends the loop
    				// round again using the newly learned type.
    				continue;
    			}
    			catch(final NoSuchElementException nsee) {
    				// A missing value ends the loop with a null value, which hasEntry reports as
    				// false.
    				break;
    			}
    		}while(value == null);
    		_storage_reference = reference;
    		_resource_value = value;
    		_reg_type = type;
    	}

    	boolean hasEntry() {
    		return _resource_value != null;
    	}

    	/**
    	 * Writes the snapshot back to where it came from with its original type; a null value
    	 * deletes it. On an access-denied error the value is read back, and the call counts as
    	 * successful if the key already holds the same value, type and location.
    	 */
    	void restore(final String name) throws IOException {
    		try {
    			final RegistryKey key = _storage_reference.openKey(2);
    			try {
    				saveValueToRegistry(key, name, _reg_type, _resource_value);
    			}
    			finally {
    				key.close();
    			}
    		}
    		catch(final CodedSystemException cse) {
    			//5: access denied
    			if(cse.ERROR_CODE != 5) {
    				// Only the access-denied code gets the read-back check; every other error code
    				// propagates unchanged.
    				throw cse;
    			}
    			//failed to write value to stored location; see if we already
    			//have the state value in this key
    			final RegistryKey rk = _storage_reference.openKey(1);
    			try {
    				if(new RegistryResource(_storage_reference, rk, _reg_type, name).equals(this)) {
    					//value was already set to what we wanted
    					return;
    				}
    			}
    			finally {
    				rk.close();
    			}
    			// The value stored there differs from the snapshot, so the original access-denied
    			// error is reported.
    			throw cse;
    		}
    	}

    	@Override
    	public boolean equals(final Object other) {
    		// Equality needs the same value, the same reference and the same registry type, so an
    		// equal value stored under another type still counts as different.
    		if(other == this) {
    			return true;
    		}
    		if(!(other instanceof RegistryResource)) {
    			return false;
    		}
    		final RegistryResource resource = (RegistryResource) other;
    		return Utils.equal(_resource_value, resource._resource_value)
    		&& Utils.equal(_storage_reference, resource._storage_reference)
    		&& _reg_type == resource._reg_type;
    	}

    	@Override
    	public int hashCode() {
    		// The registry type is left out of the hash; two resources that are equal always share
    		// a type, so this does not break the equals contract.
    		return getClass().hashCode() ^ Utils.lookupHash(_resource_value) ^ _storage_reference.hashCode();
    	}
    }

	/**
     * Reads the original proxy settings from the registry.  Registry settings
     * are usually found in HKEY_CURRENT_USER\Software\Microsoft\Windows\
     * CurrentVersion\Internet Settings
     */
    public static BrowserProxySettings readOriginalWindowsSystemwideProxySettings() throws IOException {
    	// Starts from the policy key's ProxySettingsPerUser value; it stays null when the policy
    	// key does not exist.
    	InternetExplorer.RegistryResource cfg_scope;
    	try {
        	final RegistryReference policy_ref = new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE,
        			"Software\\Policies\\Microsoft\\Windows\\CurrentVersion\\Internet Settings");
        	final RegistryKey policy_key = policy_ref.openKey(1);
        	try {
            	cfg_scope = new InternetExplorer.RegistryResource(policy_ref, policy_key, 4, PROXY_SETTINGS_PER_USER);
        	}
        	finally {
        		policy_key.close();
        	}
    	}
    	catch(final NoSuchElementException nsee) {
    		// Without a policy key there is no policy value, and the machine-wide key below is
    		// tried instead.
    		cfg_scope = null;
    	}

    	RegistryReference system_config_ref = new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE,
    			"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings");
    	RegistryKey system_config_key;
		try {
			system_config_key = system_config_ref.openKey(1);
		}
		catch(final NoSuchElementException nsee) {
			// A missing machine-wide key is allowed. Every later use of system_config_key must
			// therefore check for null.
			system_config_key = null;
		}


		try {
	    	// Falls back to the machine-wide value when the policy key lacks it. If neither key
	    	// holds the value, cfg_scope ends up null or empty.
	    	if(!hasValue(cfg_scope)) {
	    		if(system_config_key != null) {
		    		cfg_scope = new InternetExplorer.RegistryResource(system_config_ref, system_config_key,
		    				4, PROXY_SETTINGS_PER_USER);
		    		if(!cfg_scope.hasEntry()) {
		    			cfg_scope = null;
		    		}
	    		}
	    	}

			final BrowserProxySettings new_settings = new BrowserProxySettings();

			// An absent or zero ProxySettingsPerUser value means per-user scope; a nonzero value
			// such as 1 means the machine-wide key supplies the proxy values.
			final boolean user_scope = cfg_scope == null
			                           || !registryValueToBoolean(cfg_scope._resource_value);
			// The scope resource is kept so that a later save can write this value back to the
			// same key with the same type.
			new_settings.setUserConfigurationScope(cfg_scope, user_scope);
			final RegistryReference user_config_ref = new SubKeyReference(new CurrentUserReference(),
					"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings");
	    	final RegistryKey user_config_key = user_config_ref.openKey(1);
	    	try {
				// In per-user scope the machine key is closed and replaced by the user key, so
				// every read below comes from the current-user hive.
				if(user_scope) {
					if(system_config_key != null) {
						system_config_key.close();
					}
					system_config_key = user_config_key;
					system_config_ref = user_config_ref;
				}
				assert system_config_key != null;

				// ProxyEnable is requested as a DWORD, but RegistryResource adapts to whatever
				// type is stored; the raw value is kept next to its boolean meaning.
				final Object use_proxy = new InternetExplorer.RegistryResource(system_config_ref, system_config_key,
						4, PROXY_ENABLED)._resource_value;
				new_settings.setUseProxy(use_proxy, registryValueToBoolean(use_proxy));

				// loadListResource fills the list and returns the raw String or String array.
				// normalizeProxyServerList may then turn a single bare address into two entries.
				final ArrayList<String> proxy_server_list = new ArrayList<String>(3);
				final Object proxy_servers = loadListResource(system_config_key, PROXY_SERVER_LIST, proxy_server_list);
				new_settings.setProxyProtocols(proxy_servers, normalizeProxyServerList(proxy_server_list));

				final List<String> proxy_override_list= new LinkedList<String>();
				final Object proxy_override = loadListResource(system_config_key, PROXY_OVERRIDE_LIST, proxy_override_list);
				// parseIgnoredSites also sets the bypass-local flag on new_settings as a side
				// effect.
				new_settings.setProxyIgnoreCalculator(proxy_override, parseIgnoredSites(new_settings, proxy_override_list));

				String proxy_auto_config;
				try {
					// AutoConfigURL is read only as a string. A missing value becomes null, and
					// auto proxy counts as in use only for a non-empty URL.
					proxy_auto_config = system_config_key.getStringValue(AUTO_CONFIGURE_URL);
				}
				catch(final NoSuchElementException nsee) {
					proxy_auto_config = null;
				}
				new_settings.setAutoProxy(proxy_auto_config);
				new_settings.setUseAutoProxy(proxy_auto_config != null && proxy_auto_config.length() > 0);

				// The HTTP 1.1 and refresh values are always read from the user key, whichever
				// scope supplied the proxy values.
				final Object use_http11 = new InternetExplorer.RegistryResource(user_config_ref, user_config_key, 4, HTTP_11_THROUGH_PROXY)._resource_value;
				new_settings.setProxyHttpVersion11(use_http11, registryValueToBoolean(use_http11));

				final Object can_http11 = new InternetExplorer.RegistryResource(user_config_ref, user_config_key, 4, HTTP_11_ENABLED)._resource_value;
				new_settings.setHttpVersion11(can_http11, registryValueToBoolean(can_http11));

				final Number page_refresh = (Number) new InternetExplorer.RegistryResource(user_config_ref, user_config_key, 4, REFRESH_FROM_SERVER)._resource_value;
				// Refresh counts as on only when the value equals REFRESH_ALWAYS (3); a stored 2,
				// or no value at all, means off.
				new_settings.setPageRefresh(page_refresh, page_refresh != null && page_refresh.intValue() == REFRESH_ALWAYS);

				// When the connection-option API is enabled for any context, the default
				// connection is queried and folded in with clearresources false. Only the
				// auto-detect flag and the auto-config URL then override the registry-derived
				// values.
				if(isPerConAPIEnabled()) {
					final List<ConnectionOption<?>> connect_options = createDefaultConnectionOptions(null, new_settings, true);
					InternetHandle.GLOBAL_HANDLE.queryConnectionOptions(null, connect_options.toArray(new ConnectionOption<?>[connect_options.size()]));
					applyConnectionOptionsToProxySettings(connect_options, new_settings, false);
					RasEntryName[] connection_names;
					try {
						// Any failure while listing dial-up entries is logged, and only the
						// default connection is used.
						connection_names = ((WindowsSystem) SystemFactory.getInstance().getSystem()).getRasSupport().getDefaultEntryNames();
					}
					catch(final Exception ex) {
						Debug.log.out("Error quering RAS:", ex);
						connection_names = new RasEntryName[0];
					}
					// LinkedHashMap keeps the alternate connections in entry order. A connection
					// that fails to read is logged and left out of the map, not treated as fatal.
					final Map<String, BrowserProxySettings> alt_setting_map = new LinkedHashMap<String, BrowserProxySettings>();
					for(final RasEntryName ren: connection_names) {
						final String name = ren.getName();
						try {
							final BrowserProxySettings alt_settings = readConnectionSettings(name);
							alt_setting_map.put(name, alt_settings);
						}
						catch(final IOException ex) {
							Debug.log.out("WindowsProxySettings - error querying connection: " + name, ex);
						}
					}
					new_settings.setAlternateConnectionSettings(alt_setting_map);
				}

				return new_settings;
	    	}
	    	finally {
	    		user_config_key.close();
	    	}
		}
		finally {
			// In per-user scope this variable holds the user key at this point.
			if(system_config_key != null) {
				system_config_key.close();
			}
		}
    }

	/**
	 * Folds queried connection options into settings. Order matters: the type-flags option must
	 * come before the server option, because the proxy flag it sets decides whether server entries
	 * are kept. When clearresources is false, only the auto-detect flag and the auto-config URL
	 * are applied.
	 */
	private static void applyConnectionOptionsToProxySettings(List<ConnectionOption<?>> options, BrowserProxySettings settings,
			boolean clearresources) {
		Boolean use_proxy = null;
		for(final ConnectionOption<?> co: options) {
			try {
				switch(co._option_code) {
				case 1: //proxy type flags
					final int value = (Integer) co._value;
					// Auto-detect needs the mask bit. Example: flags 6 means proxy and auto-config
					// URL are on, but 6 & 8 is 0, so auto-detect is off.
					settings.setSettingsAutoDetected((value & AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK) == AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK);
					//2: use proxy, 4: use auto proxy url
					use_proxy = (value & 2) == 2;
					if(clearresources) {
						settings.setUseAutoProxy((value & 4) == 4);
						settings.setUseProxy(use_proxy.booleanValue());
					}
					break;
				case 2: //proxy server
					if(clearresources) {
						final String server = (String) co._value;
						final ArrayList<String> servers = new ArrayList<String>();
						// use_proxy is still null when no flags option was processed first, and
						// Boolean.FALSE.equals(null) is false, so the servers are then kept.
						if(!Boolean.FALSE.equals(use_proxy)) {
							if(server != null) {
								// A single bare address such as "host:8080" becomes
								// "http=host:8080" and "https=host:8080" after normalization.
								Collections.addAll(servers, server.split(";"));
							}
							normalizeProxyServerList(servers);
						}
						// The raw semicolon string is stored as the resource so it can be written
						// back unchanged.
						settings.setProxyProtocols(server, servers);
					}
					break;
				case 3: //proxy bypass
					if(clearresources) {
						final String bypasslist = (String) co._value;
						final List<String> proxy_override_list= new ArrayList<String>();
						if(bypasslist != null) {
							Collections.addAll(proxy_override_list, bypasslist.split(";"));
						}
						settings.setProxyIgnoreCalculator(bypasslist, parseIgnoredSites(settings, proxy_override_list));
					}
					break;
				case 4: //autoconfig url
					final String url = (String) co._value;
					settings.setAutoProxy(url);
					break;
				}
			}
			catch(final ClassCastException cce) {
				// A value of an unexpected type skips only this option; the loop continues with
				// the rest.
				Debug.log.out("Unrecognized value for PER_CONN_FLAGS", cce);
			}
		}
		// The whole option list is kept so that storeConnectionOptions can reuse it as is.
		settings.setConnectionOptionsResource(options);
	}

    /**
     * Saves the current proxy configuration in registry, prepares for proxy
     * session startup.  Registry settings are usually found in HKEY_CURRENT_USER\Software\
     * Microsoft\Windows\CurrentVersion\ Internet Settings.
     * @param browser the Browser whose settings are stored in the HKEY_CURRENT_USER registry
     * @param launch_context controls whether the PERCON API is called.  If null
     *        then the api will be called if enabled for any context.  Otherwise
     *        the launch context controls whether or not the PERCON api will be called for
     * the configuration
     */
    public static void saveCurrentWindowsSystemwideProxySettings(final Browser browser,
    		final BrowserLaunchContext launch_context) throws Exception {
    	// With no launch context, any context enabling the connection-option API is enough;
    	// otherwise only the given context decides.
    	boolean usepercon;
    	if(launch_context == null) {
    		usepercon = isPerConAPIEnabled();
    	}
    	else {
    		usepercon = ENABLE_PERCON_API_FOR_CONTEXT.contains(launch_context);
    	}
		final RegistryKey proxy_key = RegistryRoot.openRegistryCurrentUserSubKey(PROXY_KEY, 2);
		if(browser._settings != null) {
			try {
				// When there is no scope resource yet, one is built from the original snapshot's
				// location and type, carrying is_user as its value. If the original had no
				// snapshot, booleanToResource returns null and nothing is written.
				InternetExplorer.RegistryResource resource_scope = (InternetExplorer.RegistryResource) browser._settings.getConfigurationScopeResource();
				boolean is_user = browser._settings.isUserConfigurationScope();
				if(resource_scope == null) {
					final Object original_resource_scope = browser._settingsOriginal.getConfigurationScopeResource();
					resource_scope = (InternetExplorer.RegistryResource)
							booleanToResource(is_user, original_resource_scope);
					if(resource_scope != null) {
						browser._settings.setUserConfigurationScope(resource_scope, is_user);
					}
					else {
						if(!is_user) {
							Debug.log.out("InternetExplorer - unable to set system wide proxy configuration for workstation not previously configured for system wide proxy");
						}
					}
				}

				if(resource_scope != null) {
					// Writes the scope value back to its original key, which may be the policy or
					// machine-wide key. restore tolerates access denied when the value is already
					// correct.
					resource_scope.restore(PROXY_SETTINGS_PER_USER);
				}
				else {
					if(!is_user) {
						Debug.log.out("Error - attempted to switch to system wide configuration but parameter storage is unknown");
					}
				}

				// Reuses the raw value that was read. Otherwise the boolean is converted into the
				// original value's form, and a null original yields null, which deletes
				// ProxyEnable.
				Object prox_enable = browser._settings.getUseProxyResource();
				if(prox_enable == null) {
					prox_enable = booleanToResource(browser._settings.useProxy(),
							browser._settingsOriginal.getUseProxyResource());
					browser._settings.setUseProxy(prox_enable, browser._settings.useProxy());
				}
				// In machine-wide scope saveSetting deletes the value from the user key, so the
				// machine-wide configuration applies.
				saveSetting(PROXY_ENABLED, proxy_key, prox_enable, is_user);

				String auto_proxy;
				// A disabled auto proxy passes null here, which deletes AutoConfigURL instead of
				// leaving a stale URL behind.
				if(browser._settings.useAutoProxy()) {
					auto_proxy = browser._settings.getAutoProxy();
				}
				else {
					auto_proxy = null;
				}
				saveSetting(AUTO_CONFIGURE_URL, proxy_key, auto_proxy, is_user);

				Object protocols = browser._settings.getProxyProtocolsResource();
				if(protocols == null) {
					// Passing Object.class makes the resource copy the class of the original raw
					// value, for example a semicolon-joined String when the original was a REG_SZ.
					protocols = createProxyProtocolsResource(browser, browser._settings, Object.class);
				}
				saveSetting(PROXY_SERVER_LIST, proxy_key, protocols, is_user);

				Object exceptions = browser._settings.getProxyExceptionsResource();
				if(exceptions == null) {
					exceptions = createProxyExceptionsResource(browser, browser._settings, Object.class);
				}

				saveSetting(PROXY_OVERRIDE_LIST, proxy_key, exceptions, is_user);
				// Non-proxy settings are written with is_user true inside that method, so they are
				// stored even in machine-wide scope.
				saveNonProxyConfigurationSettings(browser, proxy_key);
			}
			finally {
				proxy_key.close();
			}
		}
		// Connection options are set after the registry writes: first the default connection,
		// named null, then each alternate. A failure on an alternate is logged and the loop
		// continues; a failure on the default propagates.
		if(usepercon) {
			final BrowserProxySettings bps = browser.getProxySettings();
			storeConnectionOptions(null, browser, bps);
			for(Map.Entry<String, BrowserProxySettings> me: bps.getAlternateConnections().entrySet()) {
				final String connection = me.getKey();
				try {
					storeConnectionOptions(connection, browser, me.getValue());
				}
				catch(final IOException ex) {
					Debug.log.out("WindowsProxySettings - error changing proxy settings for alternate connection: " + connection, ex);
				}
			}
		}
    }

	/**
	 * Reuses the options captured at read time, or builds them from settings. When auto-detect is
	 * on, one extra option is appended, so four options become an array of five.
	 */
	private static void storeConnectionOptions(final String connection, final Browser browser, final BrowserProxySettings settings)
			throws IOException {
		List<ConnectionOption<?>> connection_options = settings.getConnectionOptionsResource();
		if(connection_options == null) {
			connection_options = createDefaultConnectionOptions(browser, settings, false);
		}
		ConnectionOption<Integer> decache_autoproxy = null;
		if(settings.getSettingsAutoDetected()) {
			decache_autoproxy = ConnectionOption.optionProxyAutoDiscoveryFlags();
			decache_autoproxy._value = 1; //Clear any cached autodetect values
		}
		int set_opt_size = connection_options.size();
		if(decache_autoproxy != null) {
			set_opt_size++;
		}

		// Because the target array is longer than the list, toArray puts null in the slot after
		// the last copied element; the next step fills that slot.
		final ConnectionOption<?>[] set_options = connection_options.toArray(new ConnectionOption<?>[set_opt_size]);
		if(decache_autoproxy != null) {
			set_options[set_options.length - 1] = decache_autoproxy;
		}

		storeOptions(connection, set_options);
	}

	private static void storeOptions(final String connection, final ConnectionOption<?>[] options) throws IOException {
		Debug.log.out("InternetExplorer.saveCurrentProxySettings() - setting ConnectionOptions for connection " + connection + ": " + Arrays.asList(options));
		// A null connection name addresses the default connection.
		InternetHandle.GLOBAL_HANDLE.setConnectionOptions(connection, options);
	}

    /**
     * Save non-proxy configuration settings.
     * @param browser Settings to be saved
     */
    public static void saveNonProxyConfigurationSettings(final Browser browser) throws IOException {
    	// Opens the current-user proxy key for this one call and always closes it, even when a
    	// write fails.
    	final RegistryKey proxy_key = RegistryRoot.openRegistryCurrentUserSubKey(PROXY_KEY, 2);
		try {
			saveNonProxyConfigurationSettings(browser, proxy_key);
		}
		finally {
			proxy_key.close();
		}
    }

	/**
	 * Writes the HTTP 1.1, proxy HTTP 1.1 and refresh values to the user key, whatever the proxy
	 * scope. Missing raw values are rebuilt in the original's form. A null original gives null,
	 * which saveSetting turns into a delete.
	 */
	private static void saveNonProxyConfigurationSettings(final Browser browser, final RegistryKey proxy_key)
			throws IOException {
		Object http_version = browser._settings.getHttpVersion11();
		if(http_version == null) {
			final boolean ok11 = browser._settings.willUseHttpVersion11();
			http_version = booleanToResource(ok11, browser._settingsOriginal.getHttpVersion11());
			browser._settings.setHttpVersion11(http_version, ok11);
		}
		saveSetting(HTTP_11_ENABLED, proxy_key, http_version, true);

		Object proxy_version = browser._settings.getProxyHttpVersion11();
		if(proxy_version == null) {
			final boolean ok11 = browser._settings.willUseProxyHttpVersion11();
			proxy_version = booleanToResource(ok11, browser._settingsOriginal.getProxyHttpVersion11());
			browser._settings.setProxyHttpVersion11(proxy_version, ok11);
		}
		saveSetting(HTTP_11_THROUGH_PROXY, proxy_key, proxy_version, true);

		Object page_refresh = browser._settings.getPageRefreshResource();
		if(page_refresh == null) {
			if(browser._settings.willRefresh()) {
				// No original form is consulted here: the refresh value is always written as an
				// Integer, 3 or 2, which saveSetting stores as a DWORD.
				page_refresh = REFRESH_ALWAYS;
			}
			else {
				page_refresh = REFRESH_ON_START;
			}
		}
		saveSetting(REFRESH_FROM_SERVER, proxy_key, page_refresh, true);
	}

    private static boolean hasValue(final InternetExplorer.RegistryResource rr) {
    	// True only for a resource that exists and actually found its registry value.
    	return rr != null && rr.hasEntry();
    }

    /**
     * A null value counts as false, a Number counts as true when nonzero, and a byte array as true
     * when its first byte is nonzero; for example {0,1} is false. Strings and other types throw.
     */
    static boolean registryValueToBoolean(final Object o) {
    	if(o == null) {
    		return false;
    	}
    	else if(o instanceof Number) {
    		return ((Number) o).intValue() != 0;
    	}
    	else if(o instanceof byte[]) {
    		final byte[] bts = (byte[]) o;
    		return bts.length > 0 && bts[0] != 0;
    	}
    	else {
    		throw new IllegalArgumentException("Unsupported type: " + o.getClass());
    	}
    }

	/**
	 * Tries REG_SZ first and switches to the type reported by the exception. A REG_SZ is split on
	 * ';', and StringTokenizer drops empty tokens, so "a;;b" adds a and b. A missing value, or any
	 * type other than REG_SZ or REG_MULTI_SZ, returns null. The return value is the raw String or
	 * String array.
	 */
	private static Object loadListResource(final RegistryKey key, final String name, final List<? super String> values) throws IOException {
		for(int type = 1; ; ) {
			try {
				switch(type) {
				case 1: //REG_SZ
					final String value = key.getStringValue(name);
					final StringTokenizer tokenizer = new StringTokenizer(value, ";");
					while(tokenizer.hasMoreTokens()) {
						values.add(tokenizer.nextToken());
					}
					return value;
				case 7: //REG_MULTI_SZ
					final List<String> results = key.getMultiStringValue(name);
					values.addAll(results);
					return results.toArray(new String[results.size()]);
				default:
					Debug.log.out("InternetExplorer.loadListResource - value " + name +
					        " unparsable as list - instead was of type: " + type);
					return null;
				}
			}
			catch(final NoSuchElementException nsee) {
				return null;
			}
			catch(final InvalidRegistryTypeException irte) {
				//we should have gotten a REG_SZ type, but did not.
				//Re-read type and try again
				type = irte.TYPE;
				// Retries the same value with the type the registry actually holds.
				continue;
			}
		}
	}

	/**
	 * Changes the list in place and also returns it. Only a list of exactly one entry without '='
	 * is expanded: ["p:80"] becomes ["http=p:80","https=p:80"]. An entry like "http=a", an empty
	 * list and lists of two or more are left unchanged.
	 */
	private static ArrayList<String> normalizeProxyServerList(final ArrayList<String> addresses) {
		if(addresses.size() == 1) {
			final String address = addresses.remove(0);
			if(address.indexOf('=') < 0) {
				//address does not have an = sign, therefore it is a single
				//address.  Make it an http=addr and an https=addr entry
				addresses.add("http=" + address);
				addresses.add("https=" + address);
			}
			else {
				addresses.add(address);
			}
		}
		return addresses;
	}

	/**
	 * Parse an entry from an .INS file
	 * @param ignore_list parse a property consisting of a list of addresses or address
	 * patterns to be ignored, separated by a semicolon.
	 */
	public static void parseIgnoreList(final BrowserProxySettings settings, final String ignore_list) {
        // Empty tokens are dropped here; the untouched string is kept as the resource next to the
        // parsed calculator.
        final List<String> sites = new LinkedList<String>();
        for(final StringTokenizer tokenizer = new StringTokenizer(ignore_list, ";"); tokenizer.hasMoreTokens(); ) {
            sites.add(tokenizer.nextToken());
        }
		settings.setProxyIgnoreCalculator(ignore_list, parseIgnoredSites(settings, sites));
	}

	/**
	 * Clears the bypass-local flag first, so a flag left from earlier settings does not survive.
	 * An empty list gives a null calculator. Each token is trimmed: "<local>" adds the
	 * local-address calculator and sets the flag; any other token becomes a wildcard filter.
	 * Example: "*.corp; <local>" gives a wildcard filter plus the local one.
	 */
	private static iProxyIgnoreCalculator parseIgnoredSites(final BrowserProxySettings settings, final Collection<String> ignore_list) {
		settings.setBypassLocalAddresses(false);
		if(ignore_list.isEmpty()) {
			return null;
		}

		final Iterator<String> it = ignore_list.iterator();
		final ProxyIgnoreList pil = new ProxyIgnoreList();
		while(it.hasNext()) {
			final String token = it.next().trim();
			final iProxyIgnoreCalculator filter;
			if(IGNORE_LOCAL.equals(token)) {
				settings.setBypassLocalAddresses(true);
				filter = IELocalBypassCalculator.INSTANCE;
			}
			else {
				filter = new WildcardHostIgnoreFilter(token, Boolean.TRUE);
			}
			pil.addFilter(filter);
		}
		return pil;
	}

	/**
	 * Declared before the static block below, so it is already set when enablePerconFlag reads it
	 * during class initialization.
	 */
	public static boolean DEBUG_WIN_INET_AUTO_ENABLE = DebugProperties.getDebugState("InternetExplorer.WinInetExtensionsAutoEnable");

	/**
	 * Launch contexts for which connection options are written; an empty set means the API is off
	 * everywhere.
	 */
	private static final Set<BrowserLaunchContext> ENABLE_PERCON_API_FOR_CONTEXT;
	static {
		final Set<BrowserLaunchContext> flags = EnumSet.noneOf(BrowserLaunchContext.class);
		final iSystem system = SystemFactory.getInstance().getSystem();

    	final SystemProperties sysprops = SystemProperties.getInstance();

    	boolean recommend_percon_enable = false;
    	// The recommendation comes from the user's DefaultConnectionSettings blob. Any failure,
    	// such as a missing key or value, leaves it false.
    	if(system.isWindows()) {
			try {
				final RegistryKey connections = RegistryRoot.openRegistryCurrentUserSubKey(
						"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Connections", 1);
				try {
					final byte[] default_properties = connections.getBinaryValue("DefaultConnectionSettings");
					recommend_percon_enable = isAutoDetectProxySet(default_properties);
				}
				finally {
					connections.close();
				}
			}
			catch(final Exception ex) {
				recommend_percon_enable = false;
			}
    	}
    	// An explicit system property wins. Otherwise the external window uses the API when
    	// auto-detect is set or the system is a VistaSystem.
    	enablePerconFlag(flags, BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW,
    			sysprops.willUseWinInetExtensions(), recommend_percon_enable
    			|| system instanceof VistaSystem);
    	// The embedded control has only the auto-detect recommendation as its default.
    	enablePerconFlag(flags, BrowserLaunchContext.EMBEDDED_CONTROL,
    			sysprops.willUseWinInetExtensionsEmbedded(),
    			recommend_percon_enable);
		ENABLE_PERCON_API_FOR_CONTEXT = Collections.unmodifiableSet(flags);
	}

	/**
	 * A blob shorter than 9 bytes counts as not auto-detecting; otherwise the ninth byte is tested
	 * against the mask.
	 */
	private static boolean isAutoDetectProxySet(final byte[] registry_connection_settings) {
		return registry_connection_settings.length >= 9
				&& (registry_connection_settings[8] & AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK) > 0;
	}

	/**
	 * A non-null property overrides the recommendation. Example: prop FALSE with value true leaves
	 * the context out of the set.
	 */
	private static void enablePerconFlag(final Set<BrowserLaunchContext> flags, final BrowserLaunchContext ctxt, final Boolean prop, boolean value) {
		if(prop != null) {
			value = prop;
		}
		if(value) {
			flags.add(ctxt);
		}
		if(DEBUG_WIN_INET_AUTO_ENABLE) {
			Debug.log.out("InternetExplorer: PERCON API for context " + ctxt +
					" enabled=" + value);
		}
	}

	/**
	 * Encodes b in the same form as example. A RegistryResource is copied with its inner value
	 * converted. A byte array becomes a zeroed array of the same length whose first byte is 1 for
	 * true, so true with byte[4] gives {1,0,0,0}. Integer and Long become 1 or 0 of the same
	 * class. Anything else, including null, is returned unchanged.
	 */
	static Object booleanToResource(final boolean b, Object example) {
		if(example instanceof InternetExplorer.RegistryResource) {
			final InternetExplorer.RegistryResource rr = (InternetExplorer.RegistryResource) example;
			return new InternetExplorer.RegistryResource(rr, booleanToResource(b, rr._resource_value));
		}
		if(example instanceof byte[]) {
			final byte[] hold = new byte[((byte[]) example).length];
			if(b) {
				hold[0] = 1;
			}
			example = hold;
		}
		else if(example instanceof Number) {
			final int value = b ? 1 : 0;
			if(example instanceof Integer) {
				example = value;
			}
			else if(example instanceof Long) {
				example = (long) value;
			}
		}
		return example;
	}

    public static boolean isPerConAPIEnabled() {
		// True when at least one launch context enabled the connection-option API in the static
		// block.
		return !ENABLE_PERCON_API_FOR_CONTEXT.isEmpty();
	}

    /**
     * A blank settings object yields a template of four options: type 1 and null strings. The
     * query fills them, and clearresources true then applies every field to the new settings.
     */
    public static BrowserProxySettings readConnectionSettings(final String connection) throws IOException {
		final BrowserProxySettings settings = new BrowserProxySettings();
		final List<ConnectionOption<?>> options = createDefaultConnectionOptions(null, settings, true);
		InternetHandle.GLOBAL_HANDLE.queryConnectionOptions(connection, options.toArray(new ConnectionOption<?>[options.size()]));
		applyConnectionOptionsToProxySettings(options, settings, true);
		Debug.log.out("InternetExplorer.readConnectionSettings() - retrieved ConnectionOptions for connection " + connection + ": " + options);
		return settings;
	}

	/**
	 * Always builds four options in this order: type flags, server, bypass, auto-config URL.
	 * applyConnectionOptionsToProxySettings depends on the flags coming first. When will_query is
	 * true, the server and bypass strings are left null for the query to fill.
	 */
	private static List<ConnectionOption<?>> createDefaultConnectionOptions(final Browser browser,
	        final BrowserProxySettings source, final boolean will_query) {

		final List<ConnectionOption<?>> options = new ArrayList<ConnectionOption<?>>(4);
		final ConnectionOption<Integer> co_type = ConnectionOption.optionProxyTypeFlags();
		//proxy type flags: 1 direct, 2 proxy, 4 auto proxy url, 8 auto detect
		int type = 0;
		// Flags combine as bits. Proxy plus auto-detect gives 2|8 = 10, and with no bit set the
		// value falls back to 1, meaning direct.
		if(source.useProxy()) {
			type |= 2;
		}
		if(source.useAutoProxy()) {
			type |= 4;
		}
		if(source.getSettingsAutoDetected()) {
			type |= AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK;
		}
		if(type == 0) {
			type = 1;
		}
		co_type._value = type;
		options.add(co_type);

		final ConnectionOption<String> co_server = ConnectionOption.optionProxyServer();
		final Object prot_saved = source.getProxyProtocolsResource();
		// Only a String raw value can be reused. A String array read from REG_MULTI_SZ is ignored,
		// and the string is rebuilt from the list when a browser is given.
		if(prot_saved instanceof String) {
			co_server._value = (String) prot_saved;
		}

		if(co_server._value == null && browser != null && !will_query) {
			co_server._value = createProxyProtocolsResource(browser, source, String.class);
		}
		options.add(co_server);

		final ConnectionOption<String> co_proxy_bypass = ConnectionOption.optionProxyBypass();
		final Object bypass_saved = source.getProxyExceptionsResource();
		if(bypass_saved instanceof String) {
			co_proxy_bypass._value = (String) bypass_saved;
		}

		if(co_proxy_bypass._value == null && browser != null && !will_query) {
			co_proxy_bypass._value = createProxyExceptionsResource(browser, source, String.class);
		}
		options.add(co_proxy_bypass);

		final ConnectionOption<String> co_proxy_autoconfig = ConnectionOption.optionProxyAutoconfigUrl();
		co_proxy_autoconfig._value = source.getAutoProxy();
		options.add(co_proxy_autoconfig);
		return options;
	}

	/**
	 * A null list is treated as empty. An empty list with no target type gives null; with entries
	 * and no type, a String is built.
	 */
	private static <T> T createProxyResource(List<String> protos, Class<T> type) {
		if(protos == null) {
			protos = Collections.emptyList();
		}

		if(protos.isEmpty() && type == null) {
			return null;
		}

		if(type == null) {
			type = (Class<T>) String.class;
		}

		return toResource(protos, ";", type);
	}

	private static <T> T createProxyProtocolsResource(final Browser browser, final BrowserProxySettings settings,
			Class<T> resource_type) {
		if(resource_type == null || resource_type == Object.class) {
			// Object.class or null means "same class as the original raw value"; for example, an
			// original String array gives a String array here.
			resource_type = Utils.lookupClass(browser._settingsOriginal.getProxyProtocolsResource());
		}
		return createProxyResource(settings.getProxyProtocols(), resource_type);
	}

	private static <T> T createProxyExceptionsResource(final Browser browser, final BrowserProxySettings settings,
			Class<T> resource_type) {

		if(resource_type == null || resource_type == Object.class) {
			resource_type = Utils.lookupClass(browser._settingsOriginal.getProxyExceptionsResource());
		}

		return createProxyResource(settings.getProxyExceptions(), resource_type);
	}

	/**
	 * Processes proxy configuration returned by ins auto proxy config (client.ins file),
	 * sets the underlying proxy to the retrieved setting (if any) and disables
	 * auto proxy configuration if found.
	 * @param settings proxy settings to be processed
	 */
	public static void processWindowsINSAutoProxyConfiguration(final BrowserProxySettings settings) {

		// Only a configured auto-proxy URL can point to an .INS file.
		if(!settings.useAutoProxy()) {
			return;
		}

		final URL autoproxy_url;
		try {
			autoproxy_url = settings.getAutoProxyUrl();
		}
		catch(final MalformedURLException mue) {
			// An unparsable URL is logged, and the settings keep auto proxy on.
			Debug.log.out("InternetExplorer.processInsAutoProxyConfiguration() - invalid autoproxy url detected", mue);
			return;
		}

		// Only URLs whose path ends in ".ins", in any case, are fetched, and always without a
		// proxy, since the proxy is not yet known.
		if(autoproxy_url != null && autoproxy_url.getPath().toLowerCase().endsWith(".ins")) {
			try {
				final URLConnection con =  autoproxy_url.openConnection(Proxy.NO_PROXY);
				// When the debug trap is set, the whole file is collected and logged in one entry
				// after parsing.
				final StringBuilder loaded = AutoProxyCalculator._debug_autoconfig_trap ?
				        new StringBuilder(10420) : null;
				if(loaded != null) {
					loaded.append("InternetExplorer.processInsAutoProxyConfiguration() - processed file ");
					loaded.append(autoproxy_url);
					loaded.append(Utils.EOL);
				}
				final BufferedReader in = new BufferedReader(StreamUtils.openTextStream(con));
				String line;
				boolean in_proxy = false;
				while((line = in.readLine()) != null) {
					if(loaded != null) {
						loaded.append(line);
						loaded.append(Utils.EOL);
					}

					// A section header switches parsing on only for exactly "[Proxy]"; any other
					// header switches it off again.
					if(line.startsWith("[") && line.endsWith("]")) {
						in_proxy = "[Proxy]".equals(line);
						continue;
					}
					if(!in_proxy) {
						continue;
					}
					// Lines without '=' are skipped, and the split is at the first '='. Example:
					// "HTTP_Proxy_Server=h:80" gives protocol "http" and value "h:80".
					final int key_sep = line.indexOf('=');
					if(key_sep < 0) {
						continue;
					}
					final String key = line.substring(0, key_sep);
					final String value = line.substring(key_sep + 1);

					if(key.endsWith("_Proxy_Server")) {
						final String protocol;
						// Secure_Proxy_Server maps to https; every other *_Proxy_Server key uses
						// its lowercased text before the first underscore.
						if("Secure_Proxy_Server".equals(key)) {
							protocol = "https";
						}
						else {
							protocol = key.substring(0, key.indexOf('_')).toLowerCase();
						}
						settings.setProxy(protocol, value);
					}
					else if("Proxy_Enable".equals(key)) {
						try {
							// Any nonzero integer enables the proxy; text that is not a number is
							// logged, and the setting is left as it was.
							settings.setUseProxy(Integer.parseInt(value) != 0);
						}
						catch (final NumberFormatException nfe) {
							Debug.log.out("Error parsing Proxy_Enable in autoconfig script", nfe);
						}
					}
					else if("Proxy_Override".equals(key)) {
						parseIgnoreList(settings, value);
					}
				}
				in.close();
				// Auto proxy is turned off only after the whole file has been read. Any exception
				// before this point leaves it on.
				settings.setUseAutoProxy(false);
				if(loaded != null) {
					Debug.log.out(loaded.toString());
				}
			}
			catch(final Exception e) {
				Debug.log.out("InternetExplorer.processInsAutoProxyConfiguration() - error processing proxy configuration from " + autoproxy_url, e);
			}
		}
	}

    /**
     * Based on the original proxy settings, attempt to determine proper windows proxy
     * configuration for recording
     * @return the proxy settings to use for recording
     */
    public static BrowserProxySettings loadWindowsSystemwideSettingsForRecording(final Browser browser) {
    	// Works on a clone, so the original settings stay unchanged for the later restore.
    	final BrowserProxySettings settings = browser.getOriginalProxySettings().getClone();
    	if(settings.getSettingsAutoDetected()) {
			try {
				settings.setAutoProxy(InternetExplorer.detectAutoProxyUrl(AUTO_PROXY_URL_DEFAULT_BUFFER_SIZE, 3));
				Debug.log.out("InternetExplorer.loadSettingsForRecording() - detected autoproxy url: " + settings.getAutoProxy());
				// A detection that finds no URL turns auto proxy off; an IOException is logged,
				// and the cloned values remain.
				settings.setUseAutoProxy(settings.getAutoProxy() != null);
			}
			catch(final IOException pce) {
				Debug.log.out("InternetExplorer.loadSettingsForRecording() - error during proxy configuration autodetect:", pce);
			}
		}

		// Runs after detection, so a detected .INS URL is also expanded into explicit proxy
		// settings.
		processWindowsINSAutoProxyConfiguration(settings);
		return settings;
    }

	private static <T> T toResource(final List<String> l, final String sep, final Class<T> target_type) {
		// The String check comes first, so an Object target also gets the joined String; for
		// example ["a","b"] with ";" gives one string. Only a String[] target, or one assignable
		// from it, gets the array.
		if(target_type.isAssignableFrom(String.class)) {
			return target_type.cast(StringUtils.writeWithSeparator(l, sep));
		}
		if(target_type.isAssignableFrom(String[].class)) {
			return target_type.cast(l.toArray(new String[l.size()]));
		}
		throw new UnsupportedOperationException("unsupported resource type: " + target_type);

	}

	/**
	 * Writes a value back as the registry type it was read as, or deletes it if there was none.
	 */
	private static void saveValueToRegistry(final RegistryKey key, final String name, final int type,
			final Object value) throws IOException {
		// A null value means there was none originally, so it is removed instead of written.
		if(value == null) {
			key.deleteValue(name);
			return;
		}
		switch(type) {
		case 1: //REG_SZ
			key.setStringValue(name, (String) value);
			break;
		case 2: //REG_EXPAND_SZ
			key.setExpandableStringValue(name, (String) value);
			break;
		case 7: //REG_MULTI_SZ
			key.setMultiStringValue(name, (String[]) value);
			break;
		case 4: //REG_DWORD
			key.setIntValue(name, ((Number) value).intValue());
			break;
		case 11: //REG_QWORD
			key.setLongValue(name, ((Number) value).longValue());
			break;
		case 3: //REG_BINARY
			key.setBinaryValue(name, (byte[]) value);
			break;
		default:
			throw new IllegalArgumentException("Unsupported registry type: " + type);
		}
	}

	private static void saveSetting(final String param, final RegistryKey user_key,
			final Object value, final boolean is_user) throws IOException {
		// Any value is deleted from the user key in machine-wide scope, and a null value is
		// deleted in either scope. Otherwise the runtime class picks the registry type: an Integer
		// 3 is written as a DWORD, a String array as a multi-string. Other classes, Boolean among
		// them, throw.
		if(!is_user || value == null) {
			user_key.deleteValue(param);
		}
		else if(value instanceof String) {
			user_key.setStringValue(param, (String) value);
		}
		else if(value instanceof String[]) {
			user_key.setMultiStringValue(param, (String[]) value);
		}
		else if(value instanceof Iterable<?>) {
			user_key.setMultiStringValue(param, (Iterable<String>) value);
		}
		else if(value instanceof Integer) {
			user_key.setIntValue(param, (Integer) value);
		}
		else if(value instanceof Long) {
			user_key.setLongValue(param, (Long) value);
		}
		else if(value instanceof byte[]) {
			user_key.setBinaryValue(param, (byte[]) value);
		}
		else {
			throw new IllegalArgumentException("Unsupported value type: " + value.getClass());
		}
	}

    /**
     * Ignore calculator combining local address bypass with IE style wildcard patterns
     */
    private static class CompositeIgnoreCalculator implements iProxyIgnoreCalculator, Serializable {
        private final ArrayList<String> patterns;
        private final boolean hasLocalBypass;
        private RegistryResource base;

        private static final long serialVersionUID = 1L;
        public CompositeIgnoreCalculator(ArrayList<String> patterns, boolean hasLocalBypass, RegistryResource base) {
            this.patterns = patterns;
            this.hasLocalBypass = hasLocalBypass;
            this.base = base;
        }

        /**
         * A null host is never ignored. The local-address check runs first, then the host is
         * ignored if any pattern matches.
         */
        public boolean ignore(String host) {
            if(host == null) {
                return false;
            }

            if(hasLocalBypass && IELocalBypassCalculator.INSTANCE.ignore(host)) {
                //return true if bypass local has been set and this url is local
                return true;
            }

            if(patterns != null) {
                for(String pattern : patterns) {
                    if(matchesIEPattern(host, pattern)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean matchesIEPattern(String host, String pattern) {
            // "." is escaped before "*" becomes ".*"; done the other way round, the dots of ".*"
            // would be escaped too. Example: "*.corp" becomes ".*\.corp" and matches "a.corp".
            // Matching is case sensitive, and a pattern whose other characters form an invalid
            // regex simply fails to match.
            String regex = pattern.replace(".", "\\.").replace("*", ".*").replace("?", ".");
            try {
                return host.matches(regex);
            }
            catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * iProxyIgnoreCalculator to be used to implement "bypass local addresses"
     */
    private static class IELocalBypassCalculator implements iProxyIgnoreCalculator, Serializable {

        /**
         * Shared single instance, used by parseIgnoredSites for every "<local>" token.
         */
        static final IELocalBypassCalculator INSTANCE = new IELocalBypassCalculator();
        private static final long serialVersionUID = 1L;

        /**
         * A host without a dot, such as "intranet", is always local. Otherwise it must be a
         * loopback name, end in ".local", or resolve to a private address.
         */
        public boolean ignore(final String host) {
            if(host == null) {
                return false;
            }

            //hosts without dots are considered bypass-able
            if(!host.contains(".")) {
                return true;
            }

            return host.equals("127.0.0.1")
            || host.equals("::1")
            || host.equalsIgnoreCase("localhost")
            || host.endsWith(".local")
            || isPrivateIP(host);
        }

		private boolean isPrivateIP(String host) {
			try {
				// For a name this may perform a DNS lookup. Loopback, site-local (10/8, 172.16/12,
				// 192.168/16) and link-local addresses count as local, and any failure counts as
				// not local.
				InetAddress addr = InetAddress.getByName(host);
				return addr.isLoopbackAddress()
				|| addr.isSiteLocalAddress()
				|| addr.isLinkLocalAddress();
			}
			catch (Exception e) {
				return false;
			}
		}
    }

    /**
     * Path relative to the current-user root; both save methods open it for the registry writes.
     */
    public static final String PROXY_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    private static final String PROXY_SETTINGS_PER_USER = "ProxySettingsPerUser";
    private static final String PROXY_ENABLED = "ProxyEnable";
    private static final String PROXY_SERVER_LIST = "ProxyServer";
    private static final String PROXY_OVERRIDE_LIST = "ProxyOverride";
    private static final String AUTO_CONFIGURE_URL = "AutoConfigURL";
    public static final String REFRESH_FROM_SERVER = "SyncMode5";
    public static final String HTTP_11_ENABLED = "EnableHttp1_1";
    public static final String HTTP_11_THROUGH_PROXY = "ProxyHttp1.1";
	/**
	 * Token in a bypass list that stands for all local addresses instead of a host pattern.
	 */
	private static final String IGNORE_LOCAL = "<local>";
    /**
     * Values of SyncMode5 written by saveNonProxyConfigurationSettings; only 3 counts as
     * refresh-on when reading.
     */
    public static final int REFRESH_ALWAYS = 3;
    public static final int REFRESH_ON_START = 2;

	/**
	 * The auto-detect bit of the proxy type flags; isAutoDetectProxySet also tests it against the
	 * stored connection blob.
	 */
	private static final byte AUTO_DETECT_PROXY_CONNECTION_OPTION_MASK = 8;

    /**
     * Buffer size passed to auto-proxy URL detection in loadWindowsSystemwideSettingsForRecording.
     */
    private static final int AUTO_PROXY_URL_DEFAULT_BUFFER_SIZE = 4096;
    private static final int PROXY_AUTO_DETECT_TYPE_DHCP = 1;
    private static final int PROXY_AUTO_DETECT_TYPE_DNS_A = 2;
}
