package com.aldelix.browser;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Debian's Chromium, started headless (this machine has no display, and runs as root): a
 * script passing the flags to /usr/bin/chromium stands for the browser, and the
 * ChromeLocation setting points the load tester at it (the load tester gives each launch a
 * fresh profile folder of its own). Tests using it are skipped where
 * Chromium and its driver are not installed.
 */
final class HeadlessChromium {

    static final String CHROMIUM = "/usr/bin/chromium";
    static final String CHROMEDRIVER = "/usr/bin/chromedriver";

    private HeadlessChromium() {
    }

    /**
     * @return the script that starts Chromium headless, now the ChromeLocation setting
     */
    static File install(Path folder) throws IOException {
        assumeTrue(new File(CHROMIUM).canExecute() && new File(CHROMEDRIVER).canExecute(),
            "Chromium and chromedriver are not installed");
        Path script = folder.resolve("chromium-headless");
        Files.writeString(script, "#!/bin/sh\nexec " + CHROMIUM + " --headless --no-sandbox --disable-gpu"
            + " --disable-background-networking --disable-component-update --disable-sync --no-first-run"
            + " \"$@\"\n");
        assumeTrue(script.toFile().setExecutable(true));
        System.setProperty("ChromeLocation", script.toString());
        System.setProperty("ChromeDriverLocation", CHROMEDRIVER);
        return script.toFile();
    }
}
