package com.aldelix.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the browser classes check: the versions they read, and the proxy argument a
 * browser launched for recording gets.
 */
class BrowserRulesTest {

    @Test
    void versionsAreReadFromWhatBrowsersPrintAndFromChromesVersionFolders() {
        Browser.ExtractedVersion chromium = Browser.extractVersion("Chromium 156.0.8078.129 built on Debian GNU/Linux 12");
        assertEquals(156, chromium._major);
        assertEquals(8078, chromium._patch);
        assertTrue(chromium.atLeast(156, 0, 8078));
        assertFalse(chromium.atLeast(156, 1, 0));
        Browser.ExtractedVersion firefox = Browser.extractVersion("Mozilla Firefox 3.6");
        assertEquals(0, firefox._patch);
        assertTrue(firefox.atLeast(3, 5, 9));
        assertNull(Browser.extractVersion("unknown"));

        BrowserVersion newer = BrowserVersion.parse("156.0.8078.129");
        BrowserVersion older = BrowserVersion.parse("156.0.8078.73");
        assertTrue(newer.atLeast(older));
        assertFalse(older.atLeast(newer));
        assertTrue(BrowserVersion.parse("156.0").atLeast(BrowserVersion.parse("156.0.0.0")));
        assertEquals("156.0.8078.129", newer.toString());
        assertNull(BrowserVersion.parse("Default"));
        assertNull(BrowserVersion.parse("156"));

        // real browser replays are offered for the Chrome versions the recording extension knows
        assertTrue(new Chrome("Chrome", "38.0.2125.104", new File("chrome")).isRealBrowsersVersionCompatible());
        assertTrue(new Chrome("Chrome", "156.0.8078.129", new File("chrome")).needsSoftwareUpdate());
    }

    @Test
    void onlyABrowserLaunchedForRecordingGetsTheRecordersProxy() {
        Chrome chrome = new Chrome("Chrome", "156.0", new File("/usr/bin/chromium"));
        chrome.setProxySettings(new BrowserProxySettings(true,
            new ArrayList<>(Arrays.asList("http=127.0.0.1:40101", "https=127.0.0.1:40102")), null, true, true, "Recorder"));

        List<String> recording = chrome.getExecutionArguments(true, "http://shop.test/", BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW);
        assertEquals(new File("/usr/bin/chromium").getAbsolutePath(), recording.get(0));
        assertTrue(recording.contains("--proxy-server=http=127.0.0.1:40101;https=127.0.0.1:40102"), recording.toString());
        assertEquals("http://shop.test/", recording.get(recording.size() - 1));
        assertTrue(recording.contains("--incognito"), recording.toString());
        assertTrue(recording.stream().anyMatch(a -> a.startsWith("--user-data-dir=" + new File(System.getProperty("java.io.tmpdir"), "WebPerformance_Chrome_"))),
            recording.toString());

        List<String> embedded = chrome.getExecutionArguments(true, "http://shop.test/", BrowserLaunchContext.EMBEDDED_CONTROL);
        assertFalse(embedded.stream().anyMatch(a -> a.startsWith("--proxy-server")), embedded.toString());
        assertFalse(chrome.getExecutionArguments(true, null, null).stream().anyMatch(a -> a.startsWith("--proxy-server")));
    }
}
