package com.aldelix.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.WebDriver;

import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;

/**
 * The browsers of this machine, found, driven and launched for recording as the load tester
 * does, in headless Chromium (see {@link HeadlessChromium}).
 */
class RealBrowsersTest {

    @TempDir
    Path folder;

    private File chromium;
    private Server server;
    private String page;

    @BeforeEach
    void serveShop() throws Exception {
        chromium = HeadlessChromium.install(folder);
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                response.setContentType("text/html");
                response.getWriter().write("<html><head><title>Shop</title></head><body><a id=\"cart\" href=\"/cart\">Cart</a></body></html>");
                base.setHandled(true);
            }
        });
        server.start();
        page = "http://127.0.0.1:" + connector.getLocalPort() + "/shop";
    }

    @AfterEach
    void stopShop() throws Exception {
        if (server != null)
            server.stop();
    }

    private Chrome findChrome() {
        for (Browser browser : Browser.findInstalledBrowsers()) {
            if (browser instanceof Chrome)
                return (Chrome) browser;
        }
        return null;
    }

    @Test
    void installedChromiumIsFoundWithItsVersion() throws Exception {
        List<Browser> browsers = Browser.findInstalledBrowsers();
        Chrome chrome = findChrome();
        assertNotNull(chrome, browsers.toString());
        assertEquals(chromium.getCanonicalPath(), chrome.getPath());
        assertEquals(BrowserType.Chrome, chrome.getType());
        assertTrue(chrome.isRealBrowsersSupported());
        assertNotNull(BrowserVersion.parse(chrome.getVersion()), chrome.getVersion());
        String printed = new String(new ProcessBuilder(HeadlessChromium.CHROMIUM, "--version").start()
            .getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(printed.contains(chrome.getVersion()), printed);
        // the choices of recording without a browser come last
        assertTrue(browsers.get(browsers.size() - 1) instanceof NoBrowser);
        assertTrue(browsers.get(browsers.size() - 2) instanceof NoBrowser);
    }

    @Test
    void chromeIsDrivenThroughWebDriverAndItsClosingIsNoticed() throws Exception {
        Chrome chrome = findChrome();
        File profile = Files.createDirectory(folder.resolve("profile")).toFile();
        BrowserInstance instance = chrome.getBrowserInstance(new BrowserContext(ReplayMode.INTERACTIVE, profile));
        try {
            WebDriver driver = instance.getDriver();
            driver.get(page);
            assertEquals("Shop", driver.getTitle());

            CountDownLatch closed = new CountDownLatch(1);
            BrowserInstanceCloseMonitor monitor = instance.getCloseMonitor();
            monitor.addListener(closed::countDown);
            assertFalse(closed.await(1500, TimeUnit.MILLISECONDS), "reported closed while open");
            driver.close(); // as a user closing its window
            assertTrue(closed.await(15, TimeUnit.SECONDS), "closing not noticed");
        }
        finally {
            instance.close();
        }
    }

    @Test
    void browserLaunchedForRecordingGoesThroughTheRecordersProxy() throws Exception {
        LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
        try (ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            Thread proxy_thread = new Thread(() -> answerAsProxy(proxy, requests));
            proxy_thread.setDaemon(true);
            proxy_thread.start();

            Chrome chrome = findChrome();
            String address = "127.0.0.1:" + proxy.getLocalPort();
            chrome.setProxySettings(new BrowserProxySettings(true, new ArrayList<>(Arrays.asList("http=" + address, "https=" + address)),
                null, true, true, "Recorder"));
            long launched = System.currentTimeMillis();
            Process browser = chrome.displayURL("http://shop.recorded.test/start", BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW);
            try {
                String request;
                do {
                    request = requests.poll(30, TimeUnit.SECONDS);
                    assertNotNull(request, "no request reached the proxy");
                } while (!request.contains("shop.recorded.test"));
                assertEquals("GET http://shop.recorded.test/start HTTP/1.1", request);
            }
            finally {
                chrome.close(false);
                browser.waitFor(15, TimeUnit.SECONDS);
                deleteProfilesSince(launched);
            }
        }
    }

    /** Removes the profile folders Chrome was launched with for recording. */
    private static void deleteProfilesSince(long time) throws IOException {
        File[] profiles = new File(System.getProperty("java.io.tmpdir")).listFiles(
            (dir, name) -> name.startsWith("WebPerformance_Chrome_") && Long.parseLong(name.substring(22)) >= time);
        for (File profile : profiles == null ? new File[0] : profiles) {
            try (java.util.stream.Stream<Path> files = Files.walk(profile.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** A proxy that answers every request itself with a small page. */
    private static void answerAsProxy(ServerSocket proxy, LinkedBlockingQueue<String> requests) {
        while (!proxy.isClosed()) {
            try (Socket client = proxy.accept()) {
                InputStream in = client.getInputStream();
                StringBuilder line = new StringBuilder();
                for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
                    line.append((char) c);
                requests.add(line.toString().trim());
                OutputStream out = client.getOutputStream();
                String body = "<html><head><title>Recorded</title></head></html>";
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            catch (IOException e) {
                // closed, or the browser gave up on the connection
            }
        }
    }
}
