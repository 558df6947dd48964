package com.aldelix.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;

/**
 * Makes the certificates the recorder presents to the browser in place of the servers': one per
 * host, for the host's name (or address), signed by the root certificate of the
 * {@link CredentialsGenerator}. A browser that trusts the root accepts them.
 */
public class ServerCertificateManager
{
	private ServerCertificateManager()
	{
	}

	public static synchronized ServerCertificateManager getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new ServerCertificateManager();
		return INSTANCE;
	}

	/**
	 * @return the password of the key stores made by {@link #get(String, char[])}
	 */
	public char[] getPassword()
	{
		return PASSWORD.clone();
	}

	/**
	 * Returns a key store with the key and certificate chain (host, root) for a host, made
	 * the first time the host is asked for (and again when the root changed).
	 *
	 * @param host the host name or address
	 * @param password the password of the key store and its key
	 */
	public synchronized KeyStore get(String host, char[] password) throws GeneralSecurityException, IOException
	{
		KeyStore store = _stores.get(host);
		X509Certificate root = CredentialsGenerator.getRootCertificate();
		// a store signed by a former root (another workspace's) is made again
		if (store == null || !root.equals(store.getCertificateChain(host)[1]))
		{
			KeyPair pair = CredentialsGenerator.generateKeyPair();
			X509Certificate certificate = createHostCertificate(host, pair, root);
			store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry(host, pair.getPrivate(), password, new Certificate[] { certificate, root });
			_stores.put(host, store);
		}
		return store;
	}

	private static X509Certificate createHostCertificate(String host, KeyPair pair, X509Certificate root)
		throws GeneralSecurityException, IOException
	{
		long now = System.currentTimeMillis();
		X500Name issuer = new JcaX509CertificateHolder(root).getSubject();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, CredentialsGenerator.newSerialNumber(),
			new Date(now - CredentialsGenerator.DAY), new Date(now + 365 * CredentialsGenerator.DAY),
			new X500Name("CN=" + host.replace(",", "\\,")), pair.getPublic());
		GeneralName name = isAddress(host) ? new GeneralName(GeneralName.iPAddress, host)
			: new GeneralName(GeneralName.dNSName, host);
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(name));
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		return CredentialsGenerator.sign(builder, CredentialsGenerator.getRootKey());
	}

	private static boolean isAddress(String host)
	{
		if (host.indexOf(':') >= 0)
			return true;
		if (!host.matches("[0-9.]+"))
			return false;
		try
		{
			return InetAddress.getByName(host) != null;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private final Map<String, KeyStore> _stores = new HashMap<String, KeyStore>();
	private static ServerCertificateManager INSTANCE;
	private static final char[] PASSWORD = "recorder".toCharArray();
}
