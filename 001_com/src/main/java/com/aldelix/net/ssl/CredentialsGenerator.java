package com.aldelix.net.ssl;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the recorder's root certificate authority: a key pair and a self-signed CA certificate,
 * kept in the workspace so that a browser that trusts it once keeps trusting it. The recorder
 * serves the certificate (DER and PEM encoded) for browsers to download and install; the
 * {@link ServerCertificateManager} signs the certificates of the recorded hosts with its key.
 */
public class CredentialsGenerator
{
	private CredentialsGenerator()
	{
	}

	/**
	 * @return the root certificate, DER encoded, made first if needed
	 */
	public static File getRootcaCerFile()
	{
		ensureRootCredentials();
		return new File(getDirectory(), "rootca.cer");
	}

	/**
	 * @return the root certificate, PEM encoded, made first if needed
	 */
	public static File getRootcaPemFile()
	{
		ensureRootCredentials();
		return new File(getDirectory(), "rootca.pem");
	}

	/**
	 * @return the root certificate, made first if needed
	 */
	static synchronized X509Certificate getRootCertificate() throws GeneralSecurityException, IOException
	{
		loadRootCredentials();
		return _root_certificate;
	}

	/**
	 * @return the key of the root certificate, with which host certificates are signed
	 */
	static synchronized PrivateKey getRootKey() throws GeneralSecurityException, IOException
	{
		loadRootCredentials();
		return _root_key;
	}

	/**
	 * Signs a certificate built by the builder with the key.
	 */
	static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws GeneralSecurityException
	{
		try
		{
			ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(key);
			return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
		}
		catch (OperatorCreationException e)
		{
			throw new GeneralSecurityException(e);
		}
	}

	/**
	 * @return a new RSA key pair
	 */
	static KeyPair generateKeyPair() throws GeneralSecurityException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, _random);
		return generator.generateKeyPair();
	}

	/**
	 * @return a new random serial number for a certificate
	 */
	static BigInteger newSerialNumber()
	{
		return new BigInteger(64, _random).abs().add(BigInteger.ONE);
	}

	private static void ensureRootCredentials()
	{
		try
		{
			getRootCertificate();
		}
		catch (Exception e)
		{
			Debug.log.out("CredentialsGenerator - unable to make the root certificate in " + getDirectory(), e);
		}
	}

	private static void loadRootCredentials() throws GeneralSecurityException, IOException
	{
		File directory = getDirectory();
		if (_root_certificate != null && directory.equals(_root_directory))
			return;
		File store_file = new File(directory, "rootca.p12");
		KeyStore store = KeyStore.getInstance("PKCS12");
		if (store_file.exists())
		{
			try (InputStream in = new FileInputStream(store_file))
			{
				store.load(in, STORE_PASSWORD);
			}
		}
		else
		{
			KeyPair pair = generateKeyPair();
			X509Certificate root = createRootCertificate(pair);
			store.load(null, null);
			store.setKeyEntry(ALIAS, pair.getPrivate(), STORE_PASSWORD, new Certificate[] { root });
			directory.mkdirs();
			try (OutputStream out = new FileOutputStream(store_file))
			{
				store.store(out, STORE_PASSWORD);
			}
			writeCertificateFiles(directory, root);
			Debug.log.out("CredentialsGenerator - made the root certificate " + root.getSubjectX500Principal() + " in " + directory);
		}
		_root_certificate = (X509Certificate)store.getCertificate(ALIAS);
		_root_key = (PrivateKey)store.getKey(ALIAS, STORE_PASSWORD);
		_root_directory = directory;
	}

	private static X509Certificate createRootCertificate(KeyPair pair) throws GeneralSecurityException
	{
		X500Name name = new X500Name(ROOT_NAME);
		long now = System.currentTimeMillis();
		PublicKey key = pair.getPublic();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, newSerialNumber(),
			new Date(now - DAY), new Date(now + 10L * 365 * DAY), name, key);
		try
		{
			JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
			builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
		}
		catch (IOException e)
		{
			throw new GeneralSecurityException(e);
		}
		return sign(builder, pair.getPrivate());
	}

	private static void writeCertificateFiles(File directory, X509Certificate root) throws GeneralSecurityException, IOException
	{
		byte[] der = root.getEncoded();
		try (OutputStream out = new FileOutputStream(new File(directory, "rootca.cer")))
		{
			out.write(der);
		}
		String pem = "-----BEGIN CERTIFICATE-----\n"
			+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
			+ "\n-----END CERTIFICATE-----\n";
		try (OutputStream out = new FileOutputStream(new File(directory, "rootca.pem")))
		{
			out.write(pem.getBytes(StandardCharsets.US_ASCII));
		}
	}

	private static File getDirectory()
	{
		return new File(SystemProperties.getWorkspaceLocation(), "certificates");
	}

	private static X509Certificate _root_certificate;
	private static PrivateKey _root_key;
	private static File _root_directory;
	private static final SecureRandom _random = new SecureRandom();

	private static final String ALIAS = "rootca";
	private static final char[] STORE_PASSWORD = "rootca".toCharArray();
	private static final String ROOT_NAME = "CN=Load Tester Recorder Root CA, O=Recording Proxy";
	static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	static final long DAY = 24L * 60 * 60 * 1000;
}
