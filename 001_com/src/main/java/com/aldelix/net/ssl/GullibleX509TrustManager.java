package com.aldelix.net.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts every certificate.  A load tester plays against test
 * servers, which often have self-signed or otherwise unverifiable certificates; checking
 * them is not its job.
 */
public class GullibleX509TrustManager implements X509TrustManager
{
	public void checkClientTrusted(X509Certificate[] chain, String auth_type)
	{
	}

	public void checkServerTrusted(X509Certificate[] chain, String auth_type)
	{
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}
}
