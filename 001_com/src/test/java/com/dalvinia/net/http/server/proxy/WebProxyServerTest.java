package com.dalvinia.net.http.server.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldelix.net.WebPage;
import com.aldelix.net.ssl.CredentialsGenerator;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.InterceptList;
import com.aldelix.trainer.recorder.Recorder;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.repository.Repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The recording proxy as a browser uses it: an HTTP client pointed at the proxy's ports, a
 * small shop on 127.0.0.1 over HTTP and HTTPS behind it.
 */
class WebProxyServerTest
{
	@TempDir
	Path folder;

	private Server shop;
	private int shopHttp;
	private int shopHttps;
	private WebProxyServer httpProxy;
	private WebProxyServer sslProxy;
	private final List<HttpTransaction> passedOn = new CopyOnWriteArrayList<>();

	@BeforeEach
	void start() throws Exception
	{
		SystemProperties.setWorkspaceLocation(folder.toString());
		File keystore = folder.resolve("shop.p12").toFile();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "shop", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
			"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "shop-pass", "-keypass", "shop-pass")
			.redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		shop = new Server();
		ServerConnector http = new ServerConnector(shop);
		http.setHost("127.0.0.1");
		shop.addConnector(http);
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keystore.getPath());
		ssl.setKeyStorePassword("shop-pass");
		ssl.setKeyStoreType("PKCS12");
		HttpConfiguration config = new HttpConfiguration();
		config.addCustomizer(new SecureRequestCustomizer(false));
		ServerConnector https = new ServerConnector(shop, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(config));
		https.setHost("127.0.0.1");
		shop.addConnector(https);
		shop.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException
			{
				base.setHandled(true);
				response.setContentType(target.endsWith(".html") ? "text/html; charset=UTF-8" : "text/plain");
				response.getWriter().print("<html><head><title>Shop</title></head><body>" + target + " over " + request.getScheme() + "</body></html>");
			}
		});
		shop.start();
		shopHttp = http.getLocalPort();
		shopHttps = https.getLocalPort();

		NetworkContext context = new NetworkContext();
		InterceptList intercepts = new InterceptList();
		intercepts.registerIntercept(new FileDownloadIntercept("recorder.test/rootca.cer", CredentialsGenerator.getRootcaCerFile(), Integer.MAX_VALUE, true));
		WebProxyListener listener = new WebProxyListener() {
			public void beginTransaction(HttpTransaction txn) { passedOn.add(txn); }
			public void createdConnection(HttpTransaction txn) { }
		};
		httpProxy = new WebProxyServer("Recorder", context, intercepts);
		sslProxy = new WebProxyServer("Recorder SSL", context, intercepts);
		sslProxy.setSecure(true);
		httpProxy.addWebProxyListener(listener);
		sslProxy.addWebProxyListener(listener);
		httpProxy.start();
		sslProxy.start();
	}

	@AfterEach
	void stop() throws Exception
	{
		httpProxy.stop();
		sslProxy.stop();
		shop.stop();
	}

	private HttpClient client(SSLContext ssl)
	{
		return client(ssl, httpProxy.getPort(), sslProxy.getPort());
	}

	private static HttpClient client(SSLContext ssl, int httpPort, int sslPort)
	{
		ProxySelector selector = new ProxySelector() {
			public List<Proxy> select(URI uri)
			{
				int port = "https".equals(uri.getScheme()) ? sslPort : httpPort;
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
		};
		HttpClient.Builder builder = HttpClient.newBuilder().proxy(selector).version(HttpClient.Version.HTTP_1_1);
		if (ssl != null)
			builder.sslContext(ssl);
		return builder.build();
	}

	private static HttpResponse<String> get(HttpClient client, String url) throws Exception
	{
		return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The browser downloads the recorder's root certificate and trusts it alone.
	 */
	private static SSLContext trustDownloadedRoot(HttpClient plain, String url) throws Exception
	{
		HttpResponse<byte[]> root = plain.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, root.statusCode());
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("recorder", CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(root.body())));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		return ssl;
	}

	@Test
	void passesHttpAndHttpsPagesOnOnceTheDownloadedRootIsTrusted() throws Exception
	{
		HttpClient plain = client(null);
		HttpResponse<String> page = get(plain, "http://127.0.0.1:" + shopHttp + "/shop/index.html");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("/shop/index.html over http"), page.body());
		assertEquals(200, get(plain, "http://127.0.0.1:" + shopHttp + "/shop/style.css").statusCode());
		assertEquals(2, passedOn.size());
		assertEquals("GET /shop/index.html HTTP/1.1", passedOn.get(0).getRequest().getRequestLine().toString().trim());

		HttpClient browser = client(trustDownloadedRoot(plain, "http://recorder.test/rootca.cer"));
		HttpResponse<String> secure = get(browser, "https://127.0.0.1:" + shopHttps + "/shop/account.html");
		assertEquals(200, secure.statusCode());
		assertTrue(secure.body().contains("/shop/account.html over https"), secure.body());
		assertEquals(200, get(browser, "https://127.0.0.1:" + shopHttps + "/shop/logo.png").statusCode());
		HttpTransaction last = passedOn.get(passedOn.size() - 1);
		assertTrue(last.isSecure());
		assertEquals("https://127.0.0.1:" + shopHttps + "/shop/logo.png", last.getRequest().getFullURL(true));
	}

	@Test
	void answersFailuresWithTheRecordersErrorPage() throws Exception
	{
		// an unreachable host
		int closed;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		HttpResponse<String> unreachable = get(client(null), "http://127.0.0.1:" + closed + "/nothing");
		assertEquals(502, unreachable.statusCode());
		assertTrue(unreachable.body().contains("Recorder could not complete the request"), unreachable.body());

		// a server that closes the connection before answering
		try (ServerSocket early = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			Thread closer = new Thread(() -> {
				try (Socket s = early.accept())
				{
					s.getInputStream().read(new byte[1000]);
				}
				catch (IOException e)
				{
				}
			});
			closer.start();
			HttpResponse<String> cut = get(client(null), "http://127.0.0.1:" + early.getLocalPort() + "/cut");
			assertEquals(502, cut.statusCode());
			closer.join();
		}

		// a request that is no HTTP
		try (Socket socket = new Socket("127.0.0.1", httpProxy.getPort()))
		{
			OutputStream out = socket.getOutputStream();
			out.write("GET /x HTTP/1.1\r\nHost: a\r\nContent-Length: nonsense\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = socket.getInputStream();
			String answer = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(answer.startsWith("HTTP/1.1 400 "), answer);
		}

		// a port in use
		WebProxyServer second = new WebProxyServer("Recorder 2", new NetworkContext(), new InterceptList());
		second.setPort(httpProxy.getPort());
		assertThrows(IOException.class, second::start);
	}

	@Test
	void recordsPagesOverHttpAndHttpsThatReplay() throws Exception
	{
		HTTPTestCase recording = new HTTPTestCase("Shop visit");
		Repository repository = new Repository(folder.resolve("shop.wpt").toString());
		Recorder recorder = startRecording(recording, repository);
		try
		{
			HttpClient plain = client(null, recorder.getHttpPort(), recorder.getHttpsPort());
			assertEquals(200, get(plain, "http://127.0.0.1:" + shopHttp + "/shop/index.html").statusCode());
			assertEquals(200, get(plain, "http://127.0.0.1:" + shopHttp + "/shop/style.css").statusCode());
			assertEquals(200, get(plain, "http://127.0.0.1:" + shopHttp + "/shop/logo.png").statusCode());
			SSLContext ssl = trustDownloadedRoot(plain, "http://" + SystemProperties.getInstance().getRootcaCerHPQ());
			HttpClient browser = client(ssl, recorder.getHttpPort(), recorder.getHttpsPort());
			assertEquals(200, get(browser, "https://127.0.0.1:" + shopHttps + "/shop/account.html").statusCode());
		}
		finally
		{
			stopRecording(recorder, recording, 2);
		}

		// the page with its resources, the root certificate's download not among them, then the secure page
		assertEquals(2, recording.getNumberPages());
		WebPage page = recording.getPage(0);
		assertEquals(3, page.getTransactions().size());
		assertEquals("http://127.0.0.1:" + shopHttp + "/shop/index.html", page.getURL());
		assertEquals("https://127.0.0.1:" + shopHttps + "/shop/account.html", recording.getPage(1).getURL());

		// the recorded test case replays against the shop
		HTTPTestCase replayed = replay(recording, repository);
		assertEquals(2, replayed.getNumberPages());
		assertEquals(200, replayed.getPage(1).getTransaction(0).getResponse().getStatusLine().getStatusCode());
	}

	/**
	 * An HTTP/1.0 server (as python3 -m http.server) answers and closes each connection; a
	 * response without its length ends with the connection.
	 */
	@Test
	void recordsAndReplaysPagesOfAServerThatClosesItsConnections() throws Exception
	{
		try (ServerSocket old = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> {
				while (true)
					try (Socket s = old.accept())
					{
						StringBuilder head = new StringBuilder();
						for (int c; head.indexOf("\r\n\r\n") < 0 && (c = s.getInputStream().read()) >= 0; head.append((char) c));
						String body = "<html><head><title>Old</title></head><body>old</body></html>";
						String length = head.indexOf("GET /about") == 0 ? "Content-Length: " + body.length() + "\r\n" : "";
						s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n" + length + "\r\n" + body)
							.getBytes(StandardCharsets.ISO_8859_1));
					}
					catch (IOException e)
					{
						return;
					}
			}).start();
			HTTPTestCase recording = new HTTPTestCase("Old site");
			Repository repository = new Repository(folder.resolve("old.wpt").toString());
			Recorder recorder = startRecording(recording, repository);
			try
			{
				HttpClient plain = client(null, recorder.getHttpPort(), recorder.getHttpsPort());
				assertEquals(200, get(plain, "http://127.0.0.1:" + old.getLocalPort() + "/").statusCode());
				assertEquals(200, get(plain, "http://127.0.0.1:" + old.getLocalPort() + "/about.html").statusCode());
			}
			finally
			{
				stopRecording(recorder, recording, 2);
			}
			assertEquals(2, recording.getNumberPages());

			HTTPTestCase replayed = replay(recording, repository);
			assertEquals(2, replayed.getNumberPages());
			for (WebPage page : replayed.getWebPages())
				assertEquals(200, page.getTransaction(0).getResponse().getStatusLine().getStatusCode());
		}
	}

	/**
	 * Starts recording into the test case what goes through the recorder's proxies.
	 */
	private static Recorder startRecording(HTTPTestCase recording, Repository repository) throws Exception
	{
		Recorder.initialize();
		Recorder recorder = Recorder.getInstance();
		recorder.setTestcase(recording);
		recorder.setRepository(repository);
		recorder.setRecording(true);
		return recorder;
	}

	/**
	 * Stops the recorder once it has recorded the pages, or a few seconds passed.
	 */
	private static void stopRecording(Recorder recorder, HTTPTestCase recording, int pages) throws Exception
	{
		recorder.setRecording(false);
		recorder.stop();
		for (int i = 0; i < 100 && recording.getNumberPages() < pages; i++)
			Thread.sleep(50);
	}

	/**
	 * Replays the recorded test case, added to its repository, and waits for the replay.
	 */
	private static HTTPTestCase replay(HTTPTestCase recording, Repository repository) throws Exception
	{
		repository.addTestcase(recording);
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(repository, recording);
		replayer.setFastMode(true);
		replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
		replayer.play();
		for (int i = 0; i < 200 && (recording.getNumberReplays() == 0 || replayer.isPlaying()); i++)
			Thread.sleep(50);
		assertFalse(replayer.isPlaying());
		return recording.getReplayTestcase(0);
	}
}
