package com.dalvinia.trainer.playback.fields;

import java.net.URL;

/**
 * Rules by which a value may be carried from one transaction to another.
 */
public final class FieldConfigurationRules {

	private FieldConfigurationRules() {
	}

	/**
	 * @return true if both URLs have the same protocol, host and port.
	 */
	public static boolean sameBasis(URL a, URL b) {
		if (a == null || b == null) {
			return false;
		}
		return a.getProtocol().equalsIgnoreCase(b.getProtocol())
				&& a.getHost().equalsIgnoreCase(b.getHost())
				&& port(a) == port(b);
	}

	/**
	 * @return true if both URLs have the same basis and path.
	 */
	public static boolean sameFile(URL a, URL b) {
		return sameBasis(a, b) && a.getPath().equals(b.getPath());
	}

	private static int port(URL url) {
		return url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
	}
}
