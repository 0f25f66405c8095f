/*
 * Runs the update check end to end against two local HTTP servers: an ActivationServerStub and a
 * JDK HttpServer whose one /feed.xml context answers with whatever XML the static feed field
 * holds. The setup points the UPDATER_SERVER_URL preference at the ActivationServerStub. Each test
 * then sets that preference itself, calls UpdateChecker2.loadUpdates(true) and asks
 * findLatestUpdate or findLatestUpgrade about what the last load kept. The feed field and the
 * preference are shared by all tests and overwritten by each, so no test relies on what an earlier
 * one left. The last test installs a JVM-wide https handler that records the URL the automatic
 * check asks for.
 */
package bratenia.ccma.application.update;

import activationserver.ActivationServerStub;
import bratenia.ccma.application.AppVersion;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.preferences.PlatformPrefs;
import bratenia.ccma.application.prefs.Prefs;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The update check: the feed is fetched from the configured server (the stand-in's empty list, then a loopback
 * feed) and the newest minor update for this licence level and build is picked; the feed's rules reject bad entries.
 */
class UpdateCheckTest
{
    private static ActivationServerStub stub;
    private static HttpServer feedServer;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it in
     * checkAgainstFeed.
     */
    private static volatile String feed = "<updates/>";

    @BeforeAll
    static void servers() throws Exception
    {
        // Activation comes first; the tests read the licence level through
        // AppVersion.getLicenseKey().
        EvaluationActivation.ensure();
        // Port 0 lets the system pick a free port, which getPort reports for the URLs below.
        stub = new ActivationServerStub(0);
        stub.start();
        // Set as a system property before Prefs.load so the loaded preferences carry it; if Prefs
        // was already loaded in this JVM, load throws IllegalStateException and the catch sets the
        // same value directly.
        System.setProperty(PlatformPrefs.UPDATER_SERVER_URL, "http://127.0.0.1:" + stub.getPort() + "/updates.xml");
        try
        {
            Prefs.load();
        }
        catch (IllegalStateException alreadyLoaded)
        {
            Prefs.setValue(PlatformPrefs.UPDATER_SERVER_URL, System.getProperty(PlatformPrefs.UPDATER_SERVER_URL));
        }
        // Bound to the loopback address only, on a free port, with a backlog of 0, which lets the
        // JDK pick its default.
        feedServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        feedServer.createContext("/feed.xml", exchange -> {
            // The length is the UTF-8 byte count, not the string length, so the fixed
            // Content-Length matches the body sent.
            byte[] bytes = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        feedServer.start();
    }

    @AfterAll
    static void stop()
    {
        stub.stop();
        feedServer.stop(0);
        System.clearProperty(PlatformPrefs.UPDATER_SERVER_URL);
    }

    /**
     * The licence level and build number decide whether the entry is offered; the type text goes
     * in verbatim, and the tests pass "minor", "Major" and "patch".
     */
    private static String entry(UUID id, int licence, long build, String type)
    {
        return "<update><id>" + id + "</id><licenseKey>" + licence + "</licenseKey><buildNumber>" + build
               + "</buildNumber><details>notes</details><downloadUrl key=\"default\">http://127.0.0.1/get</downloadUrl>"
               + "<type>" + type + "</type></update>";
    }

    private static void checkAgainstFeed(String xml)
    {
        feed = xml;
        Prefs.setValue(PlatformPrefs.UPDATER_SERVER_URL, "http://127.0.0.1:" + feedServer.getAddress().getPort() + "/feed.xml");
        // True here means the load ran, not that an update was found: it is also true for a path
        // the server does not serve.
        assertTrue(UpdateChecker2.loadUpdates(true));
    }

    @Test
    void standInFeedHasNoUpdateAndANewerMinorUpdateIsFound()
    {
        // Reset explicitly, since another test may have left the preference pointing at the feed
        // server.
        Prefs.setValue(PlatformPrefs.UPDATER_SERVER_URL, "http://127.0.0.1:" + stub.getPort() + "/updates.xml");
        assertTrue(UpdateChecker2.loadUpdates(true));
        assertNull(UpdateChecker2.findLatestUpdate());

        int level = AppVersion.getLicenseKey().getLevel();
        UUID id = UUID.randomUUID();
        // Same level, build one newer, type minor: offered as an update, and not as an upgrade.
        checkAgainstFeed("<?xml version=\"1.0\" encoding=\"UTF-8\"?><updates>"
                         + entry(id, level, AppVersion.getBuildNumber() + 1, "minor") + "</updates>");
        UpdateInfo found = UpdateChecker2.findLatestUpdate();
        assertNotNull(found);
        assertEquals(id, found.getUuid());
        assertFalse(found.isMajor());
        assertNull(UpdateChecker2.findLatestUpgrade());
    }

    @Test
    void updatesForTheRunningBuildOrAnotherLevelAreNotOffered()
    {
        int level = AppVersion.getLicenseKey().getLevel();
        long build = AppVersion.getBuildNumber();
        // One entry for the running build itself and one for another level: neither is newer at
        // this level, so nothing is offered.
        checkAgainstFeed("<updates>" + entry(UUID.randomUUID(), level, build, "minor")
                         + entry(UUID.randomUUID(), level + 1, build + 1, "minor") + "</updates>");
        assertNull(UpdateChecker2.findLatestUpdate());
    }

    @Test
    void majorUpdateIsAnUpgradeNotAnUpdate()
    {
        int level = AppVersion.getLicenseKey().getLevel();
        UUID id = UUID.randomUUID();
        // Even with a capitalised type, the major entry at a higher level is reported only by
        // findLatestUpgrade.
        checkAgainstFeed("<updates>" + entry(id, level + 1, AppVersion.getBuildNumber() + 1, "Major") + "</updates>");
        assertNull(UpdateChecker2.findLatestUpdate());
        assertEquals(id, UpdateChecker2.findLatestUpgrade().getUuid());
    }

    @Test
    void oneInvalidEntryOrAnUnreachableServerLeavesNoUpdates()
    {
        int level = AppVersion.getLicenseKey().getLevel();
        long build = AppVersion.getBuildNumber();
        // The "patch" type makes the whole feed rejected, so the valid minor entry beside it is
        // not offered either.
        checkAgainstFeed("<updates>" + entry(UUID.randomUUID(), level, build + 1, "minor")
                         + entry(UUID.randomUUID(), level, build + 2, "patch") + "</updates>");
        assertNull(UpdateChecker2.findLatestUpdate());

        checkAgainstFeed("<updates>" + entry(UUID.randomUUID(), level, build + 1, "minor") + "</updates>");
        assertNotNull(UpdateChecker2.findLatestUpdate());
        // The feed server has no context for this path and the JDK server answers 404; the load
        // still returns true and the update found a moment ago is gone.
        Prefs.setValue(PlatformPrefs.UPDATER_SERVER_URL, "http://127.0.0.1:" + feedServer.getAddress().getPort() + "/missing.xml");
        assertTrue(UpdateChecker2.loadUpdates(true));
        assertNull(UpdateChecker2.findLatestUpdate());
    }

    /** With no server set, the automatic check (UpdateChecker) reads the evaluation edition's public feed, not the internal one. */
    @Test
    void automaticCheckReadsThePublicFeed() throws Exception
    {
        EvaluationActivation.evaluate();
        List<String> asked = new CopyOnWriteArrayList<>();
        // URL.setURLStreamHandlerFactory may be called only once per JVM; returning null for other
        // protocols keeps their built-in handlers, and the https handler records the URL and
        // throws so no network is used.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
        {
            @Override
            protected URLConnection openConnection(URL url) throws IOException
            {
                asked.add(url.toString());
                throw new IOException("offline");
            }
        });
        Prefs.setValue(PlatformPrefs.UPDATER_SERVER_URL, null);   // the hardcoded default
        // run is called on this thread, so the list is filled when it returns.
        new UpdateChecker(null).run();
        // Exactly one request, to the evaluation edition's public feed.
        assertEquals(List.of("https://www.vendor.example/downloads/nmrsuite/updates-unlicensed.xml"), asked);
    }
}
